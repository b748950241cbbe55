// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  /**
   * Gives a DirectGraphics that draws on the given Graphics, the screen's or a mutable Image's.
   */
  public static DirectGraphics getDirectGraphics(Graphics graphics)
  {
    return new DirectGraphics(graphics);
  }
}
