// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

/**
 * The phone's tone player is a device that the emulator does not have. This one keeps its gain
 * and state, and plays no audio: a sound stays playing until it is stopped.
 */
public class Sound
{
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int gain;
  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  /**
   * Data and type go unread here, unlike Nokia's Sound, which loads them.
   */
  public void init(byte[] data, int type)
  {
    this.state = SOUND_STOPPED;
  }

  public void setGain(int gain)
  {
    this.gain = gain;
  }

  public int getState()
  {
    return this.state;
  }

  public void play(int loop)
  {
    this.state = SOUND_PLAYING;
  }

  public void stop()
  {
    this.state = SOUND_STOPPED;
  }
}
