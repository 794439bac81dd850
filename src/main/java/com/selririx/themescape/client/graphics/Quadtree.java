/*
 * Recursively splits a rectangle into four equal quadrants to narrow down overlap tests between
 * boxes. insert pushes each box down to the deepest child that holds it whole, and a node splits
 * when it holds more than ten boxes, unless it is already five levels below level 0. Boxes that
 * straddle a quadrant border stay in the parent. retrieve collects a node's own boxes plus those
 * of every child the query reaches, so callers still test each candidate with isIntersecting.
 */
package com.selririx.themescape.client.graphics;

import com.selririx.themescape.client.graphics.AbstractGraphics.Bounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Label collision index: bounds are kept in the smallest quadrant that holds them whole, and
 * retrieve returns the candidates that may intersect a box.
 */
public class Quadtree {

  private static final int MAX_OBJECTS = 10;
  private static final int MAX_LEVELS = 5;

  private final int level;
  private final Bounds bounds;
  private final List<Bounds> objects = new ArrayList<Bounds>();
  private Quadtree[] nodes;

  public Quadtree(int level, Bounds bounds) {
    this.level = level;
    this.bounds = bounds;
  }

  /**
   * Comparisons are strict, so boxes that only share an edge do not intersect.
   */
  public static boolean isIntersecting(Bounds a, Bounds b) {
    return a.x < b.x + b.w && b.x < a.x + a.w && a.y < b.y + b.h && b.y < a.y + a.h;
  }

  public void insert(Bounds box) {
    if (nodes != null) {
      int index = getIndex(box);
      if (index != -1) {
        nodes[index].insert(box);
        return;
      }
    }
    objects.add(box);
    // A node splits only once. After that, new boxes go straight to a child when one fits.
    // Example: the eleventh box added to an unsplit level-0 node triggers the split and
    // redistribution.
    if (nodes == null && objects.size() > MAX_OBJECTS && level < MAX_LEVELS) {
      split();
      List<Bounds> kept = new ArrayList<Bounds>();
      for (Bounds object : objects) {
        int index = getIndex(object);
        if (index != -1) {
          nodes[index].insert(object);
        } else {
          kept.add(object);
        }
      }
      // Only the straddling boxes remain here, so no box is stored both in this node and in a
      // child.
      objects.clear();
      objects.addAll(kept);
    }
  }

  /**
   * Adds to out every stored box that may intersect box, and returns out.
   */
  public List<Bounds> retrieve(List<Bounds> out, Bounds box) {
    out.addAll(objects);
    if (nodes != null) {
      for (Quadtree node : nodes) {
        // The contains check still visits a child for a zero-width or zero-height box lying on its
        // edge, which the strict intersection test misses.
        if (isIntersecting(node.bounds, box) || node.contains(box)) {
          node.retrieve(out, box);
        }
      }
    }
    return out;
  }

  private boolean contains(Bounds box) {
    return box.x >= bounds.x && box.y >= bounds.y
        && box.x + box.w <= bounds.x + bounds.w && box.y + box.h <= bounds.y + bounds.h;
  }

  /**
   * Children are one level deeper, indexed 0 to 3 as (x,y), (x+w,y), (x,y+h), (x+w,y+h), each half
   * the width and height.
   */
  private void split() {
    double w = bounds.w / 2;
    double h = bounds.h / 2;
    nodes = new Quadtree[] {
        new Quadtree(level + 1, new Bounds(bounds.x, bounds.y, w, h)),
        new Quadtree(level + 1, new Bounds(bounds.x + w, bounds.y, w, h)),
        new Quadtree(level + 1, new Bounds(bounds.x, bounds.y + h, w, h)),
        new Quadtree(level + 1, new Bounds(bounds.x + w, bounds.y + h, w, h))};
  }

  /**
   * The quadrant that holds box whole, or -1.
   */
  private int getIndex(Bounds box) {
    // nodes must be non-null, so this runs only after split.
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i].contains(box)) {
        return i;
      }
    }
    return -1;
  }
}
