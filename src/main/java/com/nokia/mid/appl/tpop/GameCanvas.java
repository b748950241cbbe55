/*
 * Turns key events on a full-screen canvas into latched flags in the MIDlet's keyPressed array,
 * and hands painting to the MIDlet. keyPressed and keyReleased both go through setKeyState. On a
 * press it sets the slot's flag, and on either event it records in keyUp whether the key is held.
 * resetKeys is called from outside; it clears only the flags of released keys and asks for a
 * repaint, so a press shorter than one update is still seen once.
 */
package com.nokia.mid.appl.tpop;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that turns key events into the game's keyPressed slots.
 */
public class GameCanvas
  extends FullCanvas
  implements GlobalDefs
{
  private TriplePop midlet;
  /**
   * keyUp[i] is true while the key of slot i is not held; resetKeys reads it to decide which flags
   * it may clear.
   */
  public boolean[] keyUp;
  public int width;
  public int height;
  
  public GameCanvas(TriplePop midlet)
  {
    this.midlet = midlet;
    this.width = getWidth();
    this.height = getHeight();
    // Slots are digits 0-9, then star, hash and soft keys; all start released.
    this.keyUp = new boolean[13];
    for (int i = 0; i < 13; i++) {
      this.keyUp[i] = true;
    }
  }
  
  protected void paint(Graphics graphics)
  {
    // Exceptions from game painting are swallowed so they never leave paint.
    try
    {
      this.midlet.paint(graphics);
    }
    catch (Exception e) {}
  }
  
  /**
   * Clears only slots whose key is not held, so a held key stays pressed.
   */
  public void resetKeys()
  {
    for (int i = 0; i < 13; i++) {
      if (this.keyUp[i]) {
        this.midlet.keyPressed[i] = false;
      }
    }
    repaint();
  }
  
  /* Maps a key code to a key slot: 0-9 digits, 10 star, 11 hash, 12 soft keys. */
  void setKeyState(int keyCode, boolean pressed)
  {
    int i = -1;
    if (keyCode == KEY_NUM0) {
      i = 0;
    } else if (keyCode == KEY_NUM1) {
      i = 1;
    } else if (keyCode == KEY_NUM2) {
      i = 2;
    } else if (keyCode == KEY_NUM3) {
      i = 3;
    } else if (keyCode == KEY_NUM4) {
      i = 4;
    } else if (keyCode == KEY_NUM5) {
      i = 5;
    } else if (keyCode == KEY_NUM6) {
      i = 6;
    } else if (keyCode == KEY_NUM7) {
      i = 7;
    } else if (keyCode == KEY_NUM8) {
      i = 8;
    } else if (keyCode == KEY_NUM9) {
      i = 9;
    } else if (keyCode == KEY_POUND) {
      i = 11;
    } else if (keyCode == KEY_STAR) {
      i = 10;
    } else if ((keyCode == -6) || (keyCode == -7)) {
      i = 12;
    } else {
      // Only reached for non-digit keys. Directions map to digit slots: up 2, left 4, right 6,
      // down 8, fire 5.
      switch (getGameAction(keyCode))
      {
      case UP: 
        i = 2;
        break;
      case DOWN: 
        i = 8;
        break;
      case RIGHT: 
        i = 6;
        break;
      case FIRE: 
        i = 5;
        break;
      case LEFT: 
        i = 4;
      }
    }
    // Keys that match nothing, including game actions outside the switch, leave i at -1 and change
    // no state.
    if (i != -1)
    {
      // Release never clears keyPressed; only resetKeys does that.
      if (pressed) {
        this.midlet.keyPressed[i] = true;
      }
      // Example: pressing 5 sets keyPressed[5] and makes keyUp[5] false. Releasing it makes
      // keyUp[5] true, but keyPressed[5] stays set until the next resetKeys.
      this.keyUp[i] = !pressed;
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
