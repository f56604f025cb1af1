/*
 * Splits PGN text into games and breaks each game into tags, main-line moves, move comments and a
 * result. token() reads one lexical unit at a time from a pushback stream, and next() consumes
 * tokens until a result token, the start of another game, or end of input, then returns an
 * immutable Record. A token that opens the next game is parked in pending, so the following next()
 * call starts with it. Callers call next() repeatedly until it returns null, then close().
 */
package org.lansator.mobile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PgnReader implements Closeable {
  /**
   * Caps each token's text, its raw text and a whole game's raw text; add() and next() throw
   * IOException once the cap would be passed.
   */
  public static final int MAX_RECORD = 1 << 18;
  /**
   * Matches a whole tag such as [White "A \"B\""], capturing the name and the value with its
   * escapes still in place.
   */
  private static final Pattern TAG =
      Pattern.compile("\\[\\s*([A-Za-z0-9_]+)\\s+\"((?:\\\\.|[^\"\\\\])*)\"\\s*\\]", Pattern.DOTALL);

  public static final class Record {
    public final String raw;
    public final Map<String, String> tags;
    /**
     * moves and comments always have equal length, and comments.get(i) holds the comment text
     * following moves.get(i), or an empty string.
     */
    public final List<String> moves;
    public final List<String> comments;
    public final String result;

    Record(
        String raw,
        Map<String, String> tags,
        List<String> moves,
        List<String> comments,
        String result) {
      this.raw = raw;
      this.tags = Collections.unmodifiableMap(tags);
      this.moves = Collections.unmodifiableList(moves);
      this.comments = Collections.unmodifiableList(comments);
      this.result = result;
    }

    /**
     * Returns fallback both when the tag is absent and when its value is blank, so an empty FEN
     * tag still falls back to the default.
     */
    public String tag(String name, String fallback) {
      String value = tags.get(name);
      return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Hashes raw with CRLF turned into LF and its ends trimmed, so the same game saved with
     * different line endings gives the same hex string.
     */
    public String fingerprint() {
      try {
        byte[] digest =
            MessageDigest.getInstance("SHA-256")
                .digest(raw.replace("\r\n", "\n").trim().getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder(64);
        for (byte item : digest) {
          // Masking with 255 undoes sign extension: a byte of 0xAF gives 175, so the two digits
          // come from indexes 10 and 15, "af".
          text.append("0123456789abcdef".charAt((item & 255) >>> 4));
          text.append("0123456789abcdef".charAt(item & 15));
        }
        return text.toString();
      } catch (Exception exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  /**
   * type is 't' for a tag, 'c' for a comment, '(' or ')' for variations, or 'w' for any other
   * word; raw is text plus the whitespace skipped before it.
   */
  static final class Token {
    final char type;
    final String text;
    final String raw;

    Token(char type, String text, String raw) {
      this.type = type;
      this.text = text;
      this.raw = raw;
    }
  }

  private final PushbackReader in;
  private Token pending;

  public PgnReader(Reader reader) {
    in = new PushbackReader(new BufferedReader(reader, 32768), 2);
  }

  /**
   * Checked before each append, so an unterminated tag or comment fails at MAX_RECORD instead of
   * growing without bound.
   */
  private static void add(StringBuilder output, int value) throws IOException {
    if (output.length() >= MAX_RECORD)
      throw new IOException("One PGN field or game exceeds 256,000 characters");
    output.append((char) value);
  }

  /**
   * Returns null at end of input; a token saved in pending is handed back before anything new is
   * read.
   */
  private Token token() throws IOException {
    if (pending != null) {
      Token token = pending;
      pending = null;
      return token;
    }
    StringBuilder raw = new StringBuilder();
    StringBuilder text = new StringBuilder();
    int first;
    // Skip whitespace and byte order marks, keeping them for the raw text.
    do {
      first = in.read();
      if (first == -1 || !(Character.isWhitespace(first) || first == 65279)) break;
      add(raw, first);
    } while (true);
    if (first < 0) return null;
    add(text, first);
    char type;
    if (first == '[') {
      boolean quoted = false;
      boolean escaped = false;
      int next;
      // Inside quotes a backslash escapes the next character, so a quoted ] or \" does not end the
      // tag.
      do {
        next = in.read();
        if (next == -1) break;
        add(text, next);
        if (escaped) escaped = false;
        else if (next == '\\' && quoted) escaped = true;
        else if (next == '"') quoted = !quoted;
        else if (next == ']' && !quoted) break;
      } while (true);
      if (next == -1) throw new IOException("Unterminated PGN tag");
      type = 't';
    } else if (first == '{') {
      int next;
      do {
        next = in.read();
        if (next == -1) break;
        add(text, next);
      } while (next != '}');
      if (next == -1) throw new IOException("Unterminated PGN comment");
      type = 'c';
    } else if (first == ';' || first == '%') {
      int next;
      do {
        next = in.read();
        if (next == -1) break;
        add(text, next);
      } while (next != '\n' && next != '\r');
      type = 'c';
    } else if (first == '(' || first == ')') {
      type = (char) first;
    } else if (first == '}' || first == ']') {
      throw new IOException("Unexpected PGN delimiter " + (char) first);
    } else {
      // A word stops before whitespace or any delimiter, which is pushed back to start the next
      // token, so "e4{x}" yields e4 and then a comment.
      do {
        int next = in.read();
        if (next == -1) break;
        if (Character.isWhitespace(next) || "[]{}();%".indexOf(next) >= 0) {
          in.unread(next);
          break;
        }
        add(text, next);
      } while (true);
      type = 'w';
    }
    return new Token(type, text.toString(), raw.toString() + text);
  }

  public static boolean result(String value) {
    return value.equals("1-0")
        || value.equals("0-1")
        || value.equals("1/2-1/2")
        || value.equals("*");
  }

  /**
   * Drops each backslash and keeps the character after it, so a\"b becomes a"b; a trailing lone
   * backslash is kept.
   */
  private static String unescape(String value) {
    StringBuilder output = new StringBuilder();
    boolean escaped = false;
    for (char item : value.toCharArray()) {
      if (escaped) {
        output.append(item);
        escaped = false;
      } else if (item == '\\') {
        escaped = true;
      } else {
        output.append(item);
      }
    }
    if (escaped) output.append('\\');
    return output.toString();
  }

  /**
   * Returns null when no tags or moves remain, for example when only whitespace or comments are
   * left.
   */
  public Record next() throws IOException {
    Map<String, String> tags = new LinkedHashMap<>();
    List<String> moves = new ArrayList<>();
    List<String> comments = new ArrayList<>();
    StringBuilder raw = new StringBuilder();
    int depth = 0;
    boolean body = false;
    // Index of the move that comments attach to, or -1 while comments should be dropped.
    int currentMove = -1;
    String result = null;
    do {
      Token token = token();
      if (token == null) break;
      // A top-level tag after moves, or a new Event tag, starts the next game.
      if (token.type == 't'
          && depth == 0
          && (body
              || (!tags.isEmpty()
                  && tags.containsKey("Event")
                  && token.text.matches("(?s)\\[\\s*Event\\s+.*")))) {
        pending = token;
        break;
      }
      if (raw.length() + token.raw.length() > MAX_RECORD)
        throw new IOException("One PGN game exceeds 256,000 characters");
      raw.append(token.raw);
      if (token.type == 'c') {
        // Comments inside variations, before the first move or after a move number are discarded;
        // the separator is added even to an empty entry, giving " {text}".
        if (depth == 0 && currentMove >= 0)
          comments.set(currentMove, comments.get(currentMove) + " " + token.text);
      } else if (token.type == '(') {
        // Nothing at depth above 0 reaches tags or moves, so variation contents are skipped.
        depth++;
      } else if (token.type == ')') {
        if (depth == 0) throw new IOException("Unmatched PGN variation");
        depth--;
      } else if (depth == 0) {
        if (token.type == 't') {
          Matcher found = TAG.matcher(token.text);
          if (!found.matches())
            throw new IOException(
                "Malformed PGN tag: " + token.text.substring(0, Math.min(60, token.text.length())));
          tags.put(found.group(1), unescape(found.group(2)));
        } else if (result(token.text)) {
          result = token.text;
          body = true;
          break;
        } else {
          String text = token.text;
          moves.add(text);
          // Every word, even a move number or NAG, adds an entry to both lists so their indexes
          // stay aligned for PgnReplay.
          comments.add("");
          String cleaned = PgnReplay.clean(text);
          // A real move becomes the comment target; a NAG such as $1 cleans to empty and keeps the
          // previous target, while 12. or 12... resets it.
          if (!cleaned.isEmpty() && !cleaned.equals("e.p.") && !cleaned.equals("ep")) {
            currentMove = moves.size() - 1;
          } else if (text.matches("\\d+\\.+")) {
            currentMove = -1;
          }
          body = true;
        }
      }
    } while (true);
    if (depth != 0) throw new IOException("Unterminated PGN variation");
    if (tags.isEmpty() && !body) return null;
    // A result token outranks the Result tag, and a tag value that is not a valid result becomes
    // "*".
    String finalResult = tags.getOrDefault("Result", "*");
    if (result != null) finalResult = result;
    else if (!result(finalResult)) finalResult = "*";
    return new Record(raw.toString().trim() + "\n\n", tags, moves, comments, finalResult);
  }

  /**
   * Reads only the first game of text and throws when there is none.
   */
  public static Record single(String text) throws IOException {
    try (PgnReader reader = new PgnReader(new StringReader(text))) {
      Record record = reader.next();
      if (record == null) throw new IOException("No game found");
      return record;
    }
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
