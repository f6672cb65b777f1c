import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of text laid out in lines and pages. "/n" breaks a line; a line also breaks after
 * maxChars characters or where the next character would pass the box width. The native small
 * font sets the width of a line.
 */
public final class TextBox {
  // proportional face, plain style, small size, as the canvas paints with
  private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // cell height of the bitmap font
  private static final int bitmapLineHeight = 17;
  private int linesPerPage;
  private int maxChars;
  private String text = "";
  private int width;
  private int height;
  // laid out again after setText or setSize
  private Vector lines;

  public TextBox(int linesPerPage, int maxChars) {
    this.linesPerPage = linesPerPage;
    this.maxChars = maxChars;
  }

  public void setText(String text) {
    this.text = text;
    lines = null;
  }

  public void setSize(int w, int h) {
    width = w;
    height = h;
    lines = null;
  }

  public int getPageCount() {
    return (getLines().size() + linesPerPage - 1) / linesPerPage;
  }

  /**
   * Height of all lines in pixels: the native font for language 1, the bitmap font for 0.
   */
  public int getTextHeight(int languageIndex) {
    return getLines().size() * (languageIndex == 1 ? font.getHeight() : bitmapLineHeight);
  }

  /**
   * Draws the lines of page in the native font, centred in the box at x, y.
   */
  public void drawPage(Graphics graphics, int x, int y, int color, int page) {
    int count = Math.min(linesPerPage, getLines().size() - page * linesPerPage);
    drawLines(graphics, x, y + (height - count * font.getHeight() >> 1), color, page * linesPerPage, count, 0, 320, null, false);
  }

  /**
   * Draws the lines of page from the bitmap font sheet, centred in the box at x, y.
   */
  public void drawPageWithFont(Graphics graphics, int x, int y, int color, int page, Image fontImage) {
    int count = Math.min(linesPerPage, getLines().size() - page * linesPerPage);
    drawLines(graphics, x, y + (height - count * bitmapLineHeight >> 1), color, page * linesPerPage, count, 0, 320, fontImage, true);
  }

  /**
   * Draws every line from y down in the native font, only those that lie within top..bottom.
   */
  public void drawClipped(Graphics graphics, int x, int y, int color, int top, int bottom) {
    drawLines(graphics, x, y, color, 0, getLines().size(), top, bottom, null, false);
  }

  public void drawClippedWithFont(Graphics graphics, int x, int y, Image fontImage, int top, int bottom) {
    drawLines(graphics, x, y, 0, 0, getLines().size(), top, bottom, fontImage, true);
  }

  /**
   * As drawClippedWithFont, with the bitmap font's default sheet.
   */
  public void drawFontClipped(Graphics graphics, int x, int y, int top, int bottom) {
    drawLines(graphics, x, y, 0, 0, getLines().size(), top, bottom, null, true);
  }

  /**
   * Draws count lines from first, one under the other from y, each centred in the box width and
   * only where it lies within top..bottom. Native lines take color; bitmap ones come from
   * fontImage, or the default sheet where that is null.
   */
  private void drawLines(Graphics graphics, int x, int y, int color, int first, int count, int top, int bottom, Image fontImage, boolean bitmap) {
    int lineHeight = bitmap ? bitmapLineHeight : font.getHeight();
    graphics.setFont(font);
    graphics.setColor(color);
    for (int i = 0; i < count; ++i) {
      int lineY = y + i * lineHeight;
      String line = (String) getLines().elementAt(first + i);
      if (lineY < top || lineY + lineHeight > bottom) {
        continue;
      }

      if (!bitmap) {
        graphics.drawString(line, x + (width >> 1), lineY, 17);
      } else if (fontImage == null) {
        GameCanvas.fontRenderer.drawString(graphics, line, x + (width >> 1), lineY, 17);
      } else {
        GameCanvas.fontRenderer.drawString(graphics, line, x + (width >> 1), lineY, 17, fontImage, 9, 17);
      }
    }
  }

  private Vector getLines() {
    if (lines == null) {
      lines = new Vector();
      int start = 0;
      int end;
      while ((end = text.indexOf("/n", start)) >= 0) {
        wrap(text.substring(start, end));
        start = end + 2;
      }

      wrap(text.substring(start));
    }

    return lines;
  }

  /**
   * Adds part as one or more lines. An empty part makes an empty line.
   */
  private void wrap(String part) {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < part.length(); ++i) {
      char c = part.charAt(i);
      if (line.length() == maxChars || line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
      }

      line.append(c);
    }

    lines.addElement(line.toString());
  }
}
