package com.nokia.mid.appl.tpop;

import java.util.TimerTask;

class UpdateTask
  extends TimerTask
{
  TriplePop game;
  
  public UpdateTask(TriplePop game)
  {
    this.game = game;
  }
  
  /**
   * Updates the game, then holds this timer thread 25 ms; errors are swallowed.
   */
  public synchronized void run()
  {
    try
    {
      this.game.update();
      Thread.sleep(25L);
    }
    catch (Exception e) {}
  }
}
