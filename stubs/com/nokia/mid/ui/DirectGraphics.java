// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws through a MIDP Graphics: 4444 ARGB pixel arrays and filled triangles.
 */
public class DirectGraphics
{
  /** One short a pixel, 4 bits each of alpha, red, green and blue. */
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  /**
   * Draws width x height pixels read from pixels[offset + row * scanlength + column] at (x, y).
   * Each 4-bit channel is widened to 8 bits; alpha counts only when transparency is true. Only
   * manipulation 0 and the 4444 ARGB format are used.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
      int y, int width, int height, int manipulation, int format)
  {
    // Manipulation and format are never read: Nokia's DirectGraphics flips or rotates by
    // manipulation, while here every array is drawn unturned as 4444.
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++)
    {
      for (int column = 0; column < width; column++)
      {
        int p = pixels[offset + row * scanlength + column];
        argb[row * width + column] = ((p >> 12 & 0xF) * 0x11 << 24) | ((p >> 8 & 0xF) * 0x11 << 16)
            | ((p >> 4 & 0xF) * 0x11 << 8) | (p & 0xF) * 0x11;
      }
    }
    // An RGB image, not drawRGB: the emulator's drawRGB ignores the clip and does not blend.
    this.graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  /** Fills a triangle in the colour's red, green and blue. */
  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
  {
    int color = this.graphics.getColor();
    this.graphics.setColor(argbColor & 0xFFFFFF);
    this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    this.graphics.setColor(color);
  }
}
