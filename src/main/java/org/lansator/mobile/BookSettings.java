package org.lansator.mobile;

import java.util.LinkedHashMap;
import java.util.Map;

/** Book-selection policy. */
public final class BookSettings {
  public static final String ENGINE = "ENGINE", NONE = "NONE", BIN = "BIN", CTG = "CTG";
  public final String mode, file; public final int depth; public final boolean best;

  public BookSettings(String mode, String file, int depth, boolean best) {
    // A null or unknown mode falls back to ENGINE.
    this.mode = CTG.equals(mode) ? CTG : BIN.equals(mode) ? BIN : NONE.equals(mode) ? NONE : ENGINE;
    // depth is clamped to 1..100 and a null file becomes "".
    this.file = file == null ? "" : file; this.depth = Math.max(1, Math.min(100, depth)); this.best = best;
  }
  public boolean external() { return mode.equals(BIN) || mode.equals(CTG); }
  /** Whether the external book file should be consulted for this position. */
  public boolean useGui(ChessPosition position) { return external() && position.fullmove <= depth && !file.isEmpty(); }
  /** Copies the configured options, disabling engine-owned books unless the engine book is selected. */
  public Map<String, String> effective(Map<String, String> configured) {
    Map<String, String> result = new LinkedHashMap<>(configured);
    // In every mode except ENGINE, including NONE, these book options are forced off, even when
    // they were not configured.
    if (!mode.equals(ENGINE)) for (String key : new String[]{"ownbook", "chessdb book", "chessdb white root mix", "use book", "usebook", "book enabled"})
      result.put(key, "false");
    // Pondering is turned off whenever an external book is selected.
    if (external()) result.put("ponder", "false"); return result;
  }
}
