/*
 * Keeps static, per-z-index registries shared by every caller: quadtrees created on first request,
 * and maps recording which shapes were last visible. clear drops only the trees, while
 * clearLastVisible drops only the visibility records; HtmlVmlGraphics.update calls clear.
 */
package com.selririx.themescape.client.graphics;

import com.selririx.themescape.client.graphics.shape.Shape;

import java.util.HashMap;
import java.util.Map;

/** 
 * Creates quadtrees for layers 
 */
public class QuadtreeFactory {

  private static final Map<Integer,Quadtree> trees = new HashMap<Integer, Quadtree>();
  private static final Map<Integer,Map<Shape,Shape>> lastVisible = new HashMap<Integer, Map<Shape,Shape>>();

  public static Quadtree getQuadTree(int zIndex, double width, double height) {
    Quadtree tree = trees.get(zIndex);
    // Width and height are used only when the tree is first created; later calls get the existing
    // tree until clear.
    if(tree == null) {
      tree = new Quadtree(0, new AbstractGraphics.Bounds(0,0,width,height));
      trees.put(zIndex, tree);
    }
    return tree;
  }

  public static void addLastVisible(int zIndex, Shape shape) {
    Map<Shape, Shape> visibleMap = lastVisible.get(zIndex);
    if(visibleMap == null) {
      visibleMap = new HashMap<Shape, Shape>();
      lastVisible.put(zIndex,visibleMap);
    }
    // The map is used as a set, with each shape as both key and value.
    visibleMap.put(shape, shape);
  }

  public static boolean isLastVisible(int zIndex, Shape shape) {
    Map<Shape, Shape> visibleMap = lastVisible.get(zIndex);
    // A z-index with no record counts every shape as visible; once any shape is recorded, only
    // recorded shapes count.
    return visibleMap == null || visibleMap.containsKey(shape);
  }
  public static void clear() {
    trees.clear();
  }

  public static void clearLastVisible() {
    lastVisible.clear();
  }

}
