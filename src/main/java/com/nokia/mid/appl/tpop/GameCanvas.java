package com.nokia.mid.appl.tpop;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that turns key events into the game's keyPressed slots.
 */
public class GameCanvas
  extends FullCanvas
  implements GlobalDefs
{
  private TriplePop game;
  public boolean[] keyEnabled;
  public int width;
  public int height;
  
  public GameCanvas(TriplePop game)
  {
    this.game = game;
    this.width = ((Canvas) this).getWidth();
    this.height = ((Canvas) this).getHeight();
    // Slots are digits 0-9, then star, hash and soft keys; all start released.
    this.keyEnabled = new boolean[13];
    for (int i = 0; i < 13; i++) {
      this.keyEnabled[i] = true;
    }
  }
  
  protected void paint(Graphics graphics)
  {
    // Exceptions from game painting are swallowed so they never leave paint.
    try
    {
      this.game.paint(graphics);
    }
    catch (Exception e) {}
  }
  
  /**
   * Clears only slots whose key is not held, so a held key stays pressed.
   */
  public void resetKeys()
  {
    for (int i = 0; i < 13; i++) {
      if (this.keyEnabled[i]) {
        this.game.keyPressed[i] = false;
      }
    }
    ((Canvas) this).repaint();
  }
  
  /* Maps a key code to a key slot: 0-9 digits, 10 star, 11 hash, 12 soft keys. */
  void setKeyState(int keyCode, boolean pressed)
  {
    int i = -1;
    if (keyCode == 48) {
      i = 0;
    } else if (keyCode == 49) {
      i = 1;
    } else if (keyCode == 50) {
      i = 2;
    } else if (keyCode == 51) {
      i = 3;
    } else if (keyCode == 52) {
      i = 4;
    } else if (keyCode == 53) {
      i = 5;
    } else if (keyCode == 54) {
      i = 6;
    } else if (keyCode == 55) {
      i = 7;
    } else if (keyCode == 56) {
      i = 8;
    } else if (keyCode == 57) {
      i = 9;
    } else if (keyCode == 35) {
      i = 11;
    } else if (keyCode == 42) {
      i = 10;
    } else if ((keyCode == -6) || (keyCode == -7)) {
      i = 12;
    } else {
      // Only reached for non-digit keys. Directions map to digit slots: up 2, left 4, right 6,
      // down 8, fire 5.
      switch (((Canvas) this).getGameAction(keyCode))
      {
      case 1: 
        i = 2;
        break;
      case 6: 
        i = 8;
        break;
      case 5: 
        i = 6;
        break;
      case 8: 
        i = 5;
        break;
      case 2: 
        i = 4;
      }
    }
    if (i != -1)
    {
      // Release never clears keyPressed; only resetKeys does that.
      if (pressed) {
        this.game.keyPressed[i] = true;
      }
      this.keyEnabled[i] = (pressed ? false : true);
    }
  }
  
  protected void keyPressed(int keyCode)
  {
    setKeyState(keyCode, true);
  }
  
  protected void keyReleased(int keyCode)
  {
    setKeyState(keyCode, false);
  }
}
