package org.lansator.mobile;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The user's PGN database file: checked when chosen, then completed games are appended to it. */
final class PgnDatabase {
  /** Positional access to the file; read and write may move fewer bytes than asked, read 0 or less at the end. */
  interface Access extends Closeable {
    long size() throws IOException;
    int read(long offset, byte[] bytes, int start, int count) throws IOException;
    int write(long offset, byte[] bytes, int start, int count) throws IOException;
    void sync() throws IOException;
    void truncate(long size) throws IOException;
  }
  /** Bytes looked at by check. */
  private static final int HEAD = 1 << 16;

  private static int read(Access access, long offset, byte[] bytes) throws IOException {
    int done = 0; for (int count; done < bytes.length && (count = access.read(offset + done, bytes, done, bytes.length - done)) > 0;) done += count; return done;
  }

  /**
   * An empty or blank file passes. Otherwise the head, after a UTF-8 byte order mark, must start
   * like PGN (a tag, a comment, an escape line or a move number) and hold no control bytes other
   * than tab, line breaks, form feed and the DOS end-of-file mark.
   */
  static void check(Access access) throws IOException {
    byte[] head = new byte[(int) Math.min(HEAD, access.size())]; int count = read(access, 0, head); boolean started = false;
    int from = count >= 3 && (head[0] & 255) == 0xEF && (head[1] & 255) == 0xBB && (head[2] & 255) == 0xBF ? 3 : 0;
    for (int i = from; i < count; i++) { int b = head[i] & 255;
      if (b < 32 && "\t\n\u000b\f\r\u001a".indexOf(b) < 0 || !started && b > 32 && "[{;%0123456789".indexOf(b) < 0) throw new IOException("Not a PGN text file");
      started |= b > 32; }
  }

  /**
   * Writes pgn at the end, after enough line breaks for one blank line between it and what is
   * there, then syncs. Any failure truncates the file back to its old size, so a retry starts
   * from the file as it was. id only names the game in the error.
   */
  static void append(Access access, String id, String pgn) throws IOException {
    long size = access.size(); byte[] tail = new byte[(int) Math.min(4, size)]; int count = read(access, size - tail.length, tail), breaks = 0;
    for (int i = count - 1; i >= 0 && " \t\r\n".indexOf(tail[i]) >= 0; i--) if (tail[i] == '\n') breaks++;
    byte[] bytes = ((size == 0 ? "" : "\n".repeat(Math.max(0, 2 - breaks))) + pgn).getBytes(StandardCharsets.UTF_8);
    try {
      for (int done = 0, written; done < bytes.length; done += written)
        if ((written = access.write(size + done, bytes, done, bytes.length - done)) <= 0) throw new IOException("No progress appending game " + id);
      access.sync();
    } catch (IOException | RuntimeException error) {
      try { access.truncate(size); access.sync(); } catch (IOException undo) { error.addSuppressed(undo); }
      throw error;
    }
  }

  private PgnDatabase() {}
}
