/*
 * A TimerTask that calls the MIDlet's update each time its timer fires; a Timer runs its tasks on
 * one thread, so the pause in run also spaces out later firings.
 */
package com.nokia.mid.appl.tpop;

import java.util.TimerTask;

class UpdateTask
  extends TimerTask
{
  TriplePop midlet;
  
  public UpdateTask(TriplePop midlet)
  {
    this.midlet = midlet;
  }
  
  /**
   * Updates the game, then holds this timer thread 25 ms; errors are swallowed.
   */
  public synchronized void run()
  {
    try
    {
      this.midlet.update();
      Thread.sleep(25L);
    }
    catch (Exception e) {}
  }
}
