package org.lansator.mobile;

public enum BoardPalette {
  TEAL("Midnight Teal", 0xffe3e1cb, 0xff638e83), GREY("Classic Grey", 0xffe3e3e3, 0xff929292), WOOD("Traditional Wood", 0xffF0D9B5, 0xffB58863),
  BLUE("Slate Blue", 0xffe0e8f0, 0xff7798b4), GREEN("Tournament Green", 0xffeeeed2, 0xff769656), SAND("Sand & Stone", 0xfff3e6c9, 0xffa59178);
  public final String label; public final int light, dark;
  BoardPalette(String label, int light, int dark) { this.label = label; this.light = light; this.dark = dark; }
  /** Restores a known preference and falls back to the default on unknown data. */
  public static BoardPalette from(String value) { try { return valueOf(value); } catch (Exception ignored) { return TEAL; } }
  /**
   * An even row plus column sum is light, so index 0 is a light square.
   */
  public int square(int index) { return ((index / 8 + index % 8) & 1) == 0 ? light : dark; }
  /** Choose the foreground coordinate colour from the concrete square's Rec. 709 luminance. */
  public int coordinate(int index) {
    // Luminance is on a 0..255 scale. TEAL's light square scores about 224, above 146, so it gets
    // the dark text colour.
    int color = square(index); double luminance = .2126 * ((color >> 16) & 255) + .7152 * ((color >> 8) & 255) + .0722 * (color & 255);
    return luminance > 146 ? 0xff33403e : 0xfff1f4ee;
  }
}
