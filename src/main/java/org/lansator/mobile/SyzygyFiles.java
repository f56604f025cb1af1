/*
 * Checks and installs tablebase files. A name must match a piece-list pattern, a size must obey a
 * 64-byte remainder rule, and the first four bytes must match the signature for the suffix. copy
 * streams data into a temporary file beside the target, hashing and counting bytes as it goes,
 * then re-checks the result with looksValid before moving it into place.
 */
package org.lansator.mobile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

public final class SyzygyFiles {
    public static boolean validName(String n) {
        // The stem must also hold 3 to 7 piece letters. indexOf('.') is the stem length, and
        // subtracting 1 drops the single 'v', so KQvK.rtbw (dot at 4) gives 3 and passes while
        // KvK.rtbw gives 2 and fails.
        return n != null && n.matches("K[QRBNP]*vK[QRBNP]*\\.rtb[wz]") &&
                n.indexOf('.') - 1 >= 3 && n.indexOf('.') - 1 <= 7;
    }

    // Magic bytes of WDL (.rtbw) and DTZ (.rtbz) tables
    public static boolean validHeader(String n, byte[] h) {
        if (!validName(n) || h.length < 4) return false;
        int[] m = n.endsWith(".rtbw") ? new int[]{0x71, 0xe8, 0x23, 0x5d}
                : new int[]{0xd7, 0x66, 0x0c, 0xa5};
        // Masking with 255 lets signed Java bytes compare against the unsigned values in m.
        for (int i = 0; i < 4; i++) if ((h[i] & 255) != m[i]) return false;
        return true;
    }

    public static String sha(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[1 << 17];
            int n;
            while ((n = in.read(b)) != -1) {
                md.update(b, 0, n);
            }
        }
        return hex(md.digest());
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte v : d) {
            s.append(String.format(Locale.ROOT, "%02x", v & 255));
        }
        return s.toString();
    }

    public static boolean validSize(long n) {
        // Only lengths 16 more than a multiple of 64 pass: 80 and 144 do, 64 and 96 don't. The n
        // >= 16 test also rules out negatives such as -48, whose low six bits are 16.
        return n >= 16 && (n & 63) == 16;
    }

    public static boolean looksValid(File f, String n, long expected) throws IOException {
        if (!f.isFile() || !validSize(f.length()) || (expected >= 0 && f.length() != expected)) {
            return false;
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] h = new byte[4];
            // read may return fewer bytes than asked, so it loops until all four arrive; end of
            // file first means the file is too short.
            for (int o = 0; o < 4; ) {
                int count = in.read(h, o, 4 - o);
                if (count < 0) return false;
                o += count;
            }
            return validHeader(n, h);
        }
    }

    public static long copy(InputStream in, File dst, long expected, String sha, boolean replace)
            throws Exception {
        String n = dst.getName();
        if (!validName(n)) throw new IOException("Invalid tablebase name");
        File dir = dst.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create tablebase folder");
        if (!replace && dst.exists()) throw new IOException("Destination exists");
        // A known size must pass validSize and still leave a 16 MiB (16L << 20) margin; an unknown
        // size (-1) relies on the per-chunk free-space test below.
        if (expected >= 0 && (!validSize(expected) ||
                expected > dir.getUsableSpace() - (16L << 20))) {
            throw new IOException("Invalid size or insufficient free storage");
        }
        // The temporary file sits in the destination folder so the final move stays on one file
        // system, which ATOMIC_MOVE needs.
        File tmp = File.createTempFile("syzygy-", ".partial", dir);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long total = 0;
        int count;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            byte[] b = new byte[1 << 17];
            while ((count = in.read(b)) != -1) {
                // Checked per chunk so a cancelled thread stops the copy, with a distinct
                // exception type that callers can tell apart from other failures.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Cancelled");
                }
                total += count;
                if (expected >= 0 && total > expected) throw new IOException("Size exceeds expected");
                if (dir.getUsableSpace() < (16L << 20)) {
                    throw new IOException("Insufficient free storage");
                }
                md.update(b, 0, count);
                out.write(b, 0, count);
            }
            // Closed explicitly so buffered bytes reach the file before looksValid reads its
            // length and header.
            out.close();
            if (!looksValid(tmp, n, expected)) throw new IOException("Invalid header or size");
            // hex yields lowercase, so sha must be lowercase to match; a null sha skips the hash
            // check.
            if (sha != null && !hex(md.digest()).equals(sha)) {
                throw new IOException("SHA-256 mismatch");
            }
            if (replace) {
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(tmp.toPath(), dst.toPath());
            }
        } finally {
            // After a successful move tmp no longer exists and this does nothing; on any failure
            // it removes the partial file.
            tmp.delete();
        }
        return total;
    }
}
