package com.selririx.themescape.client.fx;

/**
 * Performs 'animation' to the destination scale immediately, and does not split the time of the
 * animation into intermediate frames.
 */
public class ImmediateTransitionController<T> implements TransitionController<T> {

  /**
   * Immediately jumps to 100% progress
   */
  @Override
  public void start(Transition<T> transition) {
    // No frames are counted here, so getFramesPerSecond reports 0 after this controller runs.
    transition.onProgress(100);
    transition.setCompleted(true);
    transition.onDone();
  }

  public boolean isAnimationEnabled() {
    return false;
  }

}
