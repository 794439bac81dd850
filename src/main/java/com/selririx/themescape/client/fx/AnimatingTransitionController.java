/*
 * Drives a Transition with a GWT Animation, passing whole percentages over its duration and then
 * marking it completed and calling onDone unless it was cancelled.
 */
package com.selririx.themescape.client.fx;

import com.google.gwt.animation.client.Animation;
import com.google.inject.Inject;

public class AnimatingTransitionController<T> implements TransitionController {

  @Inject
  public AnimatingTransitionController() {
  }

  /**
   * Starts animation on the transition, running it over the transition's duration.
   */
  @Override
  public void start(final Transition transition) {
    // A zero duration finishes at once without animating.
    if (transition.getDuration() == 0) {
      transition.onProgress(100);
      transition.setCompleted(true);
      transition.onDone();
      return;
    }

    Animation animation = new Animation() {

      boolean done = false;

      @Override
      protected void onUpdate(double progress) {
        // Remembers that the final 100% frame was already delivered, so onComplete does not repeat
        // it.
        if (progress >= 1)
          done = true;

        transition.incrementFrames();
        // Checked after counting the frame; a cancelled transition stops the animation and gets no
        // more progress.
        if (transition.isCancelled()) {
          cancel();
          return;
        }
        // Truncates, e.g. progress 0.257 gives 25.
        transition.onProgress((int) (100 * progress));
      }

      @Override
      protected void onCancel() {
        super.onCancel();
      }

      @Override
      protected void onComplete() {
        super.onComplete();
        if (!transition.isCancelled()) {
          if (!done) {
            transition.onProgress(100);
          }

          transition.setCompleted(true);
          transition.onDone();
        }
      }

    };
    animation.run(transition.getDuration());
  }

}
