package com.selririx.themescape.client.fx;

/**
 * Transitions from one a to b over some number of ticks, incrementally updating the display so that
 * the viewport can animate between scale and center coordinates.
 * 
 * 
 */
public abstract class Transition<T> {

  private T origin;
  private T destination;
  /**
   * In milliseconds, as handed to the GWT Animation run call.
   */
  private int duration;
  private boolean cancelled;
  private boolean completed;
  private int framesPerSecond;
  private int frames;

  public Transition(T origin, T destination, int duration) {
    this.origin = origin;
    this.destination = destination;
    this.duration = duration;
  }

  public T getDestination() {
    return destination;
  }

  public void setDestination(T destination) {
    this.destination = destination;
  }

  public T getOrigin() {
    return origin;
  }

  public void setOrigin(T origin) {
    this.origin = origin;
  }

  /**
   * Cancel the animation before the next frame is drawn.
   */
  public void cancel() {
    // Only sets a flag; the controller checks it on the next frame and stops without calling
    // onDone.
    cancelled = true;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public boolean isCompleted() {
    return completed;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public int getDuration() {
    return duration;
  }

  public int getFrames() {
    return frames;
  }

  public void incrementFrames() {
    frames++;
  }

  /**
   * Get the refreshes per second that the animation was performed at
   * @return refreshes per sec.
   */
  public float getFramesPerSecond() {
    // Guards against dividing by zero for immediate transitions.
    if (duration == 0) {
      return 0;
    }
    // For example, 30 frames over a 500 ms duration gives 1000 * 30 / 500 = 60 frames per second.
    return (1000f * frames) / (float) duration;
  }

  /**
   * Perform a partial animation to the animated percentage. For example, a percentage of 20 would
   * move 20% of the way to the destination coordinates.
   * @param percentage an integer between 0 and 100 that represents the percentage complete
   */
  public abstract void onProgress(int percentage);

  /**
   * Called at the end of the animation.
   */
  public abstract void onDone();

}
