package com.selririx.themescape.client.fx;

/**
 * Drives a transition from origin to destination, either animated over time or all at once.
 */
public interface TransitionController<T> {

  /**
   * Starts the transition, controls incrementing the transition.
   * @param transition A transition that incrementally updates the canvas.
   */
  void start(Transition<T> transition);

}
