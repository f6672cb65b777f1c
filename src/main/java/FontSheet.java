import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. A sheet holds one glyph a cell, rows of cells left to right. Every cut of the
 * font (plain, light, large) shares the cell order and differs in sheet and cell size.
 */
public final class FontSheet {
  private Image sheet;
  private int cellWidth;
  private int cellHeight;
  private int firstCell;
  private int columns;
  private String glyphs = "";

  /**
   * Sets the default sheet and its cell size.
   */
  public void setImage(Image sheet, int w, int h) {
    this.sheet = sheet;
    cellWidth = w;
    cellHeight = h;
  }

  /**
   * Glyph k of chars sits in cell first + k, counted row by row with columns cells to a row.
   */
  public void defineGlyphs(int first, int columns, int count, String chars) {
    firstCell = first;
    this.columns = columns;
    glyphs = chars.substring(0, count);
  }

  /**
   * Draws s with the default sheet.
   */
  public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
    drawString(graphics, s, x, y, anchor, sheet, cellWidth, cellHeight);
  }

  /**
   * Draws s from the cells of sheet, w by h each. A character without a glyph leaves a gap of w.
   * The anchor is left (0 or 20), centred (17) or right (24).
   */
  public void drawString(Graphics graphics, String s, int x, int y, int anchor, Image sheet, int w, int h) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= s.length() * w >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= s.length() * w;
    }

    for (int i = 0; i < s.length(); ++i) {
      int glyph = glyphs.indexOf(s.charAt(i));
      if (glyph >= 0) {
        int cell = firstCell + glyph;
        graphics.setClip(x + i * w, y, w, h);
        graphics.drawImage(sheet, x + i * w - cell % columns * w, y - cell / columns * h, 0);
      }
    }

    graphics.setClip(0, 0, 240, 320);
  }
}
