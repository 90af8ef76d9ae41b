/*
 * Drives a blink from the main looper: start() arms a self-reposting tick and stop() clears the
 * flag and drops the pending post.
 */
package com.mivorio.dev476632.app434497;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given toggle every half second on the main thread from start() until stop(), so the
 * elapsed time text blinks while playback is paused.
 */
public class BlinkTimer
{
  private static final long INTERVAL = 500L;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable toggle;
  private boolean running;
  private final Runnable tick = new Runnable()
  {
    @Override
    public void run()
    {
      if (running)
      {
        toggle.run();
        handler.postDelayed(this, INTERVAL);
      }
    }
  };

  public BlinkTimer(Runnable toggle)
  {
    this.toggle = toggle;
  }

  public void start()
  {
    // The guard keeps repeated start() calls from queuing a second tick chain, which would toggle
    // twice per interval.
    if (!running)
    {
      running = true;
      handler.postDelayed(tick, INTERVAL);
    }
  }

  public void stop()
  {
    running = false;
    handler.removeCallbacks(tick);
  }
}
