/*
 * Reads opening-book moves for a chess position from a set of three book files and ranks them by
 * weight. lookup opens a Reader over the page, index and slot files and builds a Key, which is a
 * bit-packed encoding of the board as seen by the side to move. It hashes the key to probe slots
 * for a page number, then scans that page for a matching record. Each move code in the record is
 * decoded against the Key's board and matched to a legal move. The resulting position is then
 * looked up again so that its game counts and recommendation byte can set the weight. Results are
 * merged per move text, keeping the largest weight, and sorted by descending weight and then by
 * move text.
 */
package org.lansator.mobile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// CTG opening books: 4 KB pages in the .ctg file, index bounds in the .ctb file, hash slots holding page numbers in the .cto file.
public final class CtgBook {
    /**
     * Page n of the .ctg file starts at PAGE * (n + 1), so the first page is never read as data;
     * this is why Reader requires at least two whole pages. Bits also sizes its buffer from this
     * value, at 4096 / 64 = 64 bytes.
     */
    static final int PAGE = 4096;
    /**
     * Number of bytes that follow the move list in every record. find counts them into the
     * record's end, and lookup reads game counts at offsets 6 and 9 and a recommendation byte at
     * offset 30 inside this block.
     */
    static final int STATS = 33;
    /**
     * Indexed only as p & 63 in hash, so all 64 entries are reachable.
     */
    static final int[] HASH = {
        822137535,823714782,883626866,671590471,372503910,558084953,651519112,1000238937,
        930436694,814336635,417934725,215017944,446577492,1051365423,228326062,791852123,
        837640450,1027376024,342253795,260918134,46627423,342656921,474477855,614436662,
        611786819,532422221,512144378,937375398,384643300,46339214,560879913,104248142,
        830447446,368090480,319825659,952599729,699151109,726162885,1006935516,900332493,
        836056891,723806105,170468307,145321629,805509791,150283701,862002182,604625816,
        212139698,268482334,810970674,960789809,424556370,136526485,255393334,700960087,
        259734073,848202262,511513480,263878901,659324540,512484956,799060155,515294065
    };
    // Move code -> {piece letter, index of that piece on the board, file step, rank step}
    static final int[][] MOVES = new int[256][];
    static {
        // A null entry marks a code that decode rejects. The piece index counts matches in
        // decode's scan order, zero-based, and both steps are added modulo 8.
        MOVES[0] = new int[] {'P',4,1,1}; MOVES[1] = new int[] {'N',1,-2,-1}; MOVES[3] = new int[] {'Q',1,2,0}; MOVES[4] = new int[] {'P',1,0,1};
        MOVES[5] = new int[] {'Q',0,0,1}; MOVES[6] = new int[] {'P',3,-1,1}; MOVES[8] = new int[] {'Q',1,4,0}; MOVES[9] = new int[] {'B',1,6,6};
        MOVES[10] = new int[] {'K',0,0,-1}; MOVES[12] = new int[] {'P',0,-1,1}; MOVES[13] = new int[] {'B',0,3,3}; MOVES[14] = new int[] {'R',1,3,0};
        MOVES[15] = new int[] {'N',0,-2,-1}; MOVES[18] = new int[] {'B',0,7,7}; MOVES[19] = new int[] {'K',0,0,1}; MOVES[20] = new int[] {'P',7,1,1};
        MOVES[21] = new int[] {'B',0,5,5}; MOVES[24] = new int[] {'P',6,0,1}; MOVES[26] = new int[] {'Q',1,0,6}; MOVES[27] = new int[] {'B',0,-1,1};
        MOVES[29] = new int[] {'B',1,7,7}; MOVES[33] = new int[] {'R',1,7,0}; MOVES[34] = new int[] {'B',1,-2,2}; MOVES[35] = new int[] {'Q',1,6,6};
        MOVES[36] = new int[] {'P',7,-1,1}; MOVES[38] = new int[] {'B',0,-7,7}; MOVES[39] = new int[] {'P',2,-1,1}; MOVES[40] = new int[] {'Q',0,5,5};
        MOVES[41] = new int[] {'Q',0,6,0}; MOVES[42] = new int[] {'N',1,1,-2}; MOVES[45] = new int[] {'P',5,1,1}; MOVES[46] = new int[] {'B',0,1,1};
        MOVES[47] = new int[] {'Q',0,1,0}; MOVES[48] = new int[] {'N',1,-1,-2}; MOVES[49] = new int[] {'Q',0,3,0}; MOVES[50] = new int[] {'B',1,5,5};
        MOVES[52] = new int[] {'N',0,1,2}; MOVES[54] = new int[] {'N',0,2,1}; MOVES[55] = new int[] {'Q',0,0,4}; MOVES[56] = new int[] {'Q',1,-4,4};
        MOVES[57] = new int[] {'Q',0,5,0}; MOVES[58] = new int[] {'B',0,6,6}; MOVES[59] = new int[] {'Q',1,-5,5}; MOVES[60] = new int[] {'B',0,-5,5};
        MOVES[65] = new int[] {'Q',1,5,5}; MOVES[66] = new int[] {'Q',0,-7,7}; MOVES[68] = new int[] {'K',0,1,-1}; MOVES[69] = new int[] {'Q',0,3,3};
        MOVES[74] = new int[] {'P',7,0,2}; MOVES[75] = new int[] {'Q',0,-5,5}; MOVES[76] = new int[] {'N',1,1,2}; MOVES[77] = new int[] {'Q',1,0,1};
        MOVES[80] = new int[] {'R',0,0,6}; MOVES[82] = new int[] {'R',0,6,0}; MOVES[84] = new int[] {'B',1,-1,1}; MOVES[85] = new int[] {'P',2,0,1};
        MOVES[92] = new int[] {'P',6,1,1}; MOVES[95] = new int[] {'P',4,0,2}; MOVES[97] = new int[] {'Q',0,6,6}; MOVES[98] = new int[] {'P',1,0,2};
        MOVES[99] = new int[] {'Q',1,-7,7}; MOVES[102] = new int[] {'B',0,-3,3}; MOVES[103] = new int[] {'K',0,1,1}; MOVES[105] = new int[] {'R',1,0,7};
        MOVES[106] = new int[] {'B',0,4,4}; MOVES[107] = new int[] {'K',0,2,0}; MOVES[110] = new int[] {'R',0,5,0}; MOVES[111] = new int[] {'Q',1,7,7};
        MOVES[114] = new int[] {'B',1,-7,7}; MOVES[116] = new int[] {'Q',0,2,0}; MOVES[121] = new int[] {'B',1,-6,6}; MOVES[122] = new int[] {'R',0,0,3};
        MOVES[123] = new int[] {'R',1,0,6}; MOVES[124] = new int[] {'P',2,1,1}; MOVES[125] = new int[] {'R',1,0,1}; MOVES[126] = new int[] {'Q',0,-3,3};
        MOVES[127] = new int[] {'R',0,1,0}; MOVES[128] = new int[] {'Q',0,-6,6}; MOVES[129] = new int[] {'R',0,0,1}; MOVES[130] = new int[] {'P',5,-1,1};
        MOVES[133] = new int[] {'N',0,-1,2}; MOVES[134] = new int[] {'R',0,7,0}; MOVES[135] = new int[] {'R',0,0,5}; MOVES[138] = new int[] {'N',0,1,-2};
        MOVES[139] = new int[] {'P',0,1,1}; MOVES[140] = new int[] {'K',0,-1,-1}; MOVES[142] = new int[] {'Q',1,-2,2}; MOVES[143] = new int[] {'Q',0,7,0};
        MOVES[146] = new int[] {'Q',1,1,1}; MOVES[148] = new int[] {'Q',0,0,3}; MOVES[150] = new int[] {'P',1,1,1}; MOVES[151] = new int[] {'K',0,-1,0};
        MOVES[152] = new int[] {'R',0,3,0}; MOVES[153] = new int[] {'R',0,0,4}; MOVES[154] = new int[] {'Q',0,0,6}; MOVES[155] = new int[] {'P',2,0,2};
        MOVES[157] = new int[] {'Q',0,0,2}; MOVES[159] = new int[] {'B',1,-4,4}; MOVES[160] = new int[] {'Q',1,0,3}; MOVES[162] = new int[] {'Q',0,2,2};
        MOVES[163] = new int[] {'P',7,0,1}; MOVES[165] = new int[] {'R',1,0,5}; MOVES[169] = new int[] {'R',1,2,0}; MOVES[171] = new int[] {'Q',1,-6,6};
        MOVES[173] = new int[] {'R',1,4,0}; MOVES[174] = new int[] {'Q',1,3,3}; MOVES[176] = new int[] {'Q',1,0,4}; MOVES[177] = new int[] {'P',5,0,2};
        MOVES[178] = new int[] {'B',0,-6,6}; MOVES[181] = new int[] {'R',1,5,0}; MOVES[183] = new int[] {'Q',0,0,5}; MOVES[185] = new int[] {'B',1,3,3};
        MOVES[187] = new int[] {'P',4,0,1}; MOVES[188] = new int[] {'Q',1,5,0}; MOVES[189] = new int[] {'Q',1,0,2}; MOVES[190] = new int[] {'K',0,1,0};
        MOVES[193] = new int[] {'B',0,2,2}; MOVES[194] = new int[] {'B',1,2,2}; MOVES[195] = new int[] {'B',0,-2,2}; MOVES[196] = new int[] {'R',1,1,0};
        MOVES[197] = new int[] {'R',1,0,4}; MOVES[198] = new int[] {'Q',1,0,5}; MOVES[199] = new int[] {'P',6,-1,1}; MOVES[200] = new int[] {'P',6,0,2};
        MOVES[201] = new int[] {'Q',1,0,7}; MOVES[202] = new int[] {'B',1,-3,3}; MOVES[203] = new int[] {'P',5,0,1}; MOVES[204] = new int[] {'B',1,-5,5};
        MOVES[205] = new int[] {'R',0,2,0}; MOVES[207] = new int[] {'P',3,0,1}; MOVES[209] = new int[] {'P',1,-1,1}; MOVES[210] = new int[] {'N',1,2,1};
        MOVES[211] = new int[] {'N',1,-2,1}; MOVES[215] = new int[] {'Q',0,-1,1}; MOVES[216] = new int[] {'R',1,6,0}; MOVES[217] = new int[] {'Q',0,-2,2};
        MOVES[218] = new int[] {'N',0,-1,-2}; MOVES[219] = new int[] {'P',0,0,2}; MOVES[222] = new int[] {'P',4,-1,1}; MOVES[223] = new int[] {'K',0,-1,1};
        MOVES[224] = new int[] {'N',1,2,-1}; MOVES[225] = new int[] {'R',0,0,7}; MOVES[227] = new int[] {'R',1,0,3}; MOVES[229] = new int[] {'Q',0,4,0};
        MOVES[230] = new int[] {'P',3,0,2}; MOVES[231] = new int[] {'Q',0,4,4}; MOVES[232] = new int[] {'R',0,0,2}; MOVES[233] = new int[] {'N',0,2,-1};
        MOVES[235] = new int[] {'P',3,1,1}; MOVES[236] = new int[] {'P',0,0,1}; MOVES[237] = new int[] {'Q',0,7,7}; MOVES[238] = new int[] {'Q',1,-1,1};
        MOVES[239] = new int[] {'R',0,4,0}; MOVES[240] = new int[] {'Q',1,7,0}; MOVES[241] = new int[] {'Q',0,1,1}; MOVES[243] = new int[] {'N',1,-1,2};
        MOVES[244] = new int[] {'R',1,0,2}; MOVES[245] = new int[] {'B',1,1,1}; MOVES[246] = new int[] {'K',0,-2,0}; MOVES[247] = new int[] {'N',0,-2,1};
        MOVES[248] = new int[] {'Q',1,1,0}; MOVES[249] = new int[] {'Q',1,0,6}; MOVES[250] = new int[] {'Q',1,3,0}; MOVES[251] = new int[] {'Q',1,2,2};
        MOVES[253] = new int[] {'Q',0,0,7}; MOVES[254] = new int[] {'Q',1,-3,3};
    }

    /**
     * The class has only static members and nested types, so it is never instantiated.
     */
    private CtgBook() {
    }

    /**
     * Big-endian unsigned read of n bytes; for example, bytes 0x01 0x02 give 258. With n = 4 and
     * the top bit set, the result is negative, which Reader and get check for.
     */
    static int uint(byte[] b, int o, int n) {
        int r = 0;
        for (int i = 0; i < n; i++) {
            r = (r << 8) | (b[o + i] & 0xff);
        }
        return r;
    }

    /**
     * Rejects any read that would start before the file or run past its end, so a corrupt page or
     * slot number surfaces as an IOException rather than a short read.
     */
    static byte[] read(RandomAccessFile f, long off, int n) throws IOException {
        if (off < 0 || off > f.length() - n) {
            throw new IOException("CTG index outside file");
        }
        byte[] r = new byte[n];
        f.seek(off);
        f.readFully(r);
        return r;
    }

    /**
     * Replaces the last three characters of the name, so "book.ctg" becomes "book.ctb" in the same
     * directory. A name shorter than three characters makes substring throw.
     */
    static File companion(File root, String ext) {
        String n = root.getName();
        return new File(root.getParentFile(), n.substring(0, n.length() - 3) + ext);
    }

    /**
     * Checks only that all three files exist as regular files; their contents are checked later,
     * by Reader.
     */
    static boolean complete(File file) {
        return file.isFile() && companion(file, "ctb").isFile() && companion(file, "cto").isFile();
    }

    // Each byte adds two table entries, stepping a running index by its low and high nibble.
    static int hash(byte[] b) {
        int r = 0;
        int p = 0;
        for (byte v : b) {
            // Shift binds looser than minus, so a zero byte adds (15 << 2) + 1 = 61, giving index
            // 61; then (240 >> 2) + 1 = 61 more gives 122 & 63 = 58. The sum wraps on int
            // overflow.
            p += (15 - (v & 15) << 2) + 1;
            r += HASH[p & 63];
            p += (240 - (v & 240) >> 2) + 1;
            r += HASH[p & 63];
        }
        return r;
    }

    // Scans one page for the record whose position key equals the given key.
    static byte[] find(byte[] page, byte[] key) throws IOException {
        // Header fields are big-endian 16-bit values. A record needs at least 35 bytes (one key
        // byte, one move-length byte and STATS), which bounds how many records can fit in the used
        // space.
        int count = uint(page, 0, 2), used = uint(page, 2, 2), pos = 4;
        if (used < 4 || used > PAGE || count > (used - 4) / 35) {
            throw new IOException("Invalid CTG page header");
        }
        for (int i = 0; i < count; i++) {
            if (pos >= used) {
                throw new IOException("Truncated CTG position");
            }
            // The low five bits of a record's first byte give the key length, counting that byte
            // itself, which matches the header byte written by Key. The move-length byte right
            // after the key must still lie inside the used area.
            int len = page[pos] & 31;
            if (len < 1 || pos + len >= used) {
                throw new IOException("Invalid CTG position length");
            }
            // The move length counts its own byte plus two bytes per move, so a valid value is
            // odd; for example, 5 means two moves.
            int moveLen = page[pos + len] & 255, end = pos + len + moveLen + STATS;
            if (moveLen < 1 || (moveLen & 1) == 0 || end > used) {
                throw new IOException("Invalid CTG move record");
            }
            // The comparison includes the flag-carrying first byte, so positions that differ only
            // in en-passant or castling flags never match.
            boolean same = len == key.length;
            for (int j = 0; same && j < len; j++) {
                same = page[pos + j] == key[j];
            }
            if (same) {
                // The copy starts at the key, so every offset lookup uses is relative to the
                // record's start.
                return Arrays.copyOfRange(page, pos, end);
            }
            pos = end;
        }
        return null;
    }

    /**
     * Writes bits most significant first into a 64-byte buffer. It starts at bit 8 so that byte 0
     * stays free for the header Key writes last; for example, put(5, 3) writes 1, 0, 1.
     */
    static final class Bits {
        final byte[] bytes = new byte[PAGE / 64];
        int bits = 8;

        void put(int v, int n) {
            while (n-- > 0) {
                if (((v >> n) & 1) != 0) {
                    bytes[bits / 8] |= 1 << (7 - bits % 8);
                }
                bits++;
            }
        }
    }

    /**
     * Normalised view of a position: board holds the side to move as uppercase, flip is the XOR
     * mask between real and normalised squares, and bytes is the search key. decode relies on
     * board and flip matching what was used to build bytes.
     */
    static final class Key {
        final char[] board = new char[64];
        final int flip;
        final byte[] bytes;

        Key(ChessPosition p) {
            // For black, the two low castling bits are swapped with the next two; for example,
            // 0b0110 becomes 0b1001. king keeps the last square holding the mover's king, or -1 if
            // there is none.
            int f = p.white ? 0 : 56, rights = p.white ? p.rights : ((p.rights & 3) << 2) | ((p.rights & 12) >> 2), king = -1;
            for (int i = 0; i < 64; i++) {
                if (p.board[i] == (p.white ? 'K' : 'k')) {
                    king = i;
                }
            }
            // Without castling rights the board is mirrored so the king stands on the e-h side.
            flip = rights == 0 && king >= 0 && (king & 7) < 4 ? f ^ 7 : f;
            for (int i = 0; i < 64; i++) {
                char c = p.board[i];
                if (!p.white && c != '.') {
                    c = Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
                }
                // XOR with 56 reverses the rank bits and XOR with 7 reverses the file bits. For
                // white without mirroring, square i lands on i ^ 56; for black it lands on i
                // itself, with colours swapped above.
                board[i ^ flip ^ 56] = c;
            }
            // The en-passant file is encoded only when a legal pawn move actually captures
            // diagonally onto the empty en-passant square, so an unusable target square does not
            // change the key.
            int ep = -1;
            if (p.ep >= 0) {
                for (ChessPosition.Move m : p.legal()) {
                    if (m.to == p.ep && p.board[m.from] == (p.white ? 'P' : 'p')
                            && p.board[m.to] == '.' && (m.from % 8) != (m.to % 8)) {
                        ep = ((p.ep ^ flip ^ 56) % 8);
                        break;
                    }
                }
            }
            Bits b = new Bits();
            // Removing the space leaves 13 symbols, lined up with code and count. For example, 'N'
            // is index 5 and writes 18 in 5 bits, 10010, while an empty square writes a single 0
            // bit. Any other character makes indexOf return -1, and the array access then throws.
            String order = ".KQ RBNPkq rbnp".replace(" ", "");
            int[] code = {0, 32, 34, 22, 20, 18, 6, 33, 35, 23, 21, 19, 7};
            int[] count = {1, 6, 6, 5, 5, 5, 3, 6, 6, 5, 5, 5, 3};
            // File by file, rank by rank within each file; decode scans in the same order, so the
            // piece indices in MOVES count along it.
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    int i = order.indexOf(board[y * 8 + x]);
                    b.put(code[i], count[i]);
                }
            }
            // pad is the number of trailing bits the en-passant (3) and castling (4) fields need.
            // Zero bits are added until exactly that many bits remain in the current byte, so the
            // last field ends on a byte boundary. When pad is 0, one zero bit is written before
            // the byte is completed.
            int pad = (ep >= 0 ? 3 : 0) + (rights == 0 ? 0 : 4);
            if (pad == 0) {
                b.put(0, 1);
            }
            while ((8 - b.bits % 8) % 8 != pad) {
                b.put(0, 1);
            }
            if (ep >= 0) {
                b.put(ep, 3);
            }
            if (rights != 0) {
                // Castling bits are written in the order bit 2, bit 3, bit 0, bit 1 of the
                // normalised rights.
                b.put(rights >> 2 & 1, 1);
                b.put(rights >> 3 & 1, 1);
                b.put(rights & 1, 1);
                b.put(rights >> 1 & 1, 1);
            }
            // The fields above end on a byte boundary, so b.bits / 8 covers every written bit.
            bytes = Arrays.copyOf(b.bytes, b.bits / 8);
            // The low five bits hold the key length, which is what find reads; 32 flags an
            // en-passant field and 64 a castling field.
            bytes[0] = (byte) (bytes.length | (ep >= 0 ? 32 : 0) | (rights == 0 ? 0 : 64));
        }

        /**
         * Finds the m[1]-th matching piece in scan order; n is decremented only on a match because
         * of short-circuiting. The steps are added with wraparound, and both squares are mapped
         * back through the same XOR, which undoes itself. A pawn reaching normalised rank 7 gets a
         * queen promotion. The result is null for an unlisted code or when that piece is not on
         * the board.
         */
        String decode(int code) {
            int[] m = MOVES[code];
            if (m == null) {
                return null;
            }
            int n = m[1];
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (board[y * 8 + x] == (char) m[0] && n-- == 0) {
                        int tx = (x + m[2]) & 7, ty = (y + m[3]) & 7;
                        int from = (y * 8 + x) ^ 56 ^ flip, to = ((ty * 8 + tx) ^ 56) ^ flip;
                        return ChessPosition.square(from) + ChessPosition.square(to)
                                + ((m[0] == 'P' && ty == 7) ? "q" : "");
                    }
                }
            }
            return null;
        }
    }

    /**
     * Keeps all three files open until close; low and high bound the slot numbers get may accept.
     */
    static final class Reader implements Closeable {
        final RandomAccessFile pages, index, offsets;
        final int low, high;

        Reader(File path) throws IOException {
            RandomAccessFile p = null, i = null, o = null;
            try {
                p = new RandomAccessFile(path, "r");
                i = new RandomAccessFile(companion(path, "ctb"), "r");
                o = new RandomAccessFile(companion(path, "cto"), "r");
                // Requires a header page plus at least one data page, whole pages only, and a slot
                // file made of a 16-byte header followed by at least one 4-byte slot.
                if (p.length() < 2 * PAGE || p.length() % PAGE != 0 || i.length() < 12
                        || o.length() < 20 || (o.length() - 16) % 4 != 0) {
                    throw new IOException("Invalid CTG/CTB/CTO sizes");
                }
                // The two big-endian 32-bit bounds sit at bytes 4 to 11 of the .ctb file.
                byte[] bounds = read(i, 4, 8);
                low = uint(bounds, 0, 4);
                high = uint(bounds, 4, 4);
                if (low < 0 || high < low || 16L + high * 4L > o.length()) {
                    throw new IOException("Invalid CTB index bounds");
                }
                pages = p;
                index = i;
                offsets = o;
            } catch (IOException | RuntimeException e) {
                for (RandomAccessFile f : new RandomAccessFile[] {p, i, o}) {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            // The nested finally blocks make sure each later file is still closed if an earlier
            // close throws.
            try {
                pages.close();
            } finally {
                try {
                    index.close();
                } finally {
                    offsets.close();
                }
            }
        }

        // Probes hash slots with growing bit masks until one inside the index bounds holds the key.
        byte[] get(Key key) throws IOException {
            // find reads only five bits of a record's key length, so a longer key could never
            // match.
            if (key.bytes.length > 31) {
                return null;
            }
            int h = hash(key.bytes);
            // prefix runs 0, 1, 3, 7 and so on, so step k checks a slot between prefix and 2 *
            // prefix. For h ending in binary 110, the slots are 0, 1, 5 and then 13. The int h
            // widens with its sign, but masking with the non-negative prefix keeps the slot
            // non-negative.
            for (long prefix = 0; prefix < Integer.MAX_VALUE; prefix = prefix * 2 + 1) {
                long slot = (h & prefix) + prefix;
                if (slot >= low) {
                    long off = 16 + slot * 4;
                    if (off + 4 <= offsets.length()) {
                        int page = uint(read(offsets, off, 4), 0, 4);
                        // A slot value with the top bit set reads as negative and is treated as
                        // empty.
                        if (page >= 0) {
                            byte[] found = find(read(pages, PAGE * (page + 1L), PAGE), key.bytes);
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                    // Probing stops after the first slot at or beyond high has been tried, whether
                    // or not that slot held a page.
                    if (slot >= high) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Opens the files and probes the start position; any size, bounds or page-header error
     * propagates, and the lookup result itself is ignored.
     */
    public static void validate(File path) throws IOException {
        try (Reader reader = new Reader(path)) {
            reader.get(new Key(ChessPosition.start()));
        }
    }

    public static List<PolyglotBook.Choice> lookup(File path, ChessPosition position) throws IOException {
        Map<String, Long> weights = new TreeMap<>();
        try (Reader r = new Reader(path)) {
            Key key = new Key(position);
            byte[] data = r.get(key);
            if (data == null) {
                return new ArrayList<>();
            }
            // Each move is a code byte followed by an annotation byte; for a move length of 5, n
            // is 2 and i visits len + 1 and len + 3.
            int n = (data[key.bytes.length] & 255) / 2;
            for (int i = key.bytes.length + 1; i < key.bytes.length + n * 2; i += 2) {
                int annotation = data[i + 1] & 255;
                if (annotation == 2 || annotation == 4 || annotation == 6) {
                    continue;
                }
                String move = key.decode(data[i] & 255);
                // A decoded move that is not legal in the real position is skipped, as is a code
                // decode cannot place.
                ChessPosition.Move p = move == null ? null : position.find(move);
                if (p == null) {
                    continue;
                }
                // The weight comes from the record of the position after the move, so a move whose
                // result is absent from the book is dropped.
                byte[] next = r.get(new Key(position.apply(p)));
                if (next == null) {
                    continue;
                }
                // Statistics follow the position key and the move list of the resulting position.
                int len = next[0] & 31, stats = len + (next[len] & 255), recommendation = next[stats + 30] & 255;
                // Recommendation bytes from 64 to 127 exclude the move; values of 128 and above
                // boost it below.
                if (recommendation >= 64 && recommendation < 128) {
                    continue;
                }
                // Two 3-byte big-endian counts; the first counts double.
                long weight = uint(next, stats + 6, 3) * 2 + uint(next, stats + 9, 3);
                // Zero games still weigh 1 before the multiplier. For example, counts of 10 and 4
                // give 24, then 2400, then 350400 when annotation is 3.
                weight = Math.max(1, weight * 100) * (annotation == 3 ? 146 : annotation == 1 ? 123 : 100);
                if (recommendation >= 128 || annotation == 8) {
                    weight *= 1000;
                }
                // Different codes can decode to the same move text; only the largest weight is
                // kept for that move.
                long old = weights.getOrDefault(move, 0L);
                weights.put(move, Math.max(weight, old));
            }
        }
        List<PolyglotBook.Choice> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : weights.entrySet()) {
            out.add(new PolyglotBook.Choice(e.getKey(), e.getValue()));
        }
        // Ties in weight are broken by move text, so the order is deterministic.
        out.sort((a, b) -> {
            int w = Long.compare(b.weight, a.weight);
            return w == 0 ? a.move.compareTo(b.move) : w;
        });
        return out;
    }
}
