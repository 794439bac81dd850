package com.selririx.themescape.client.graphics;

/**
 * Helpers for colours packed as 0xAARRGGBB integers, and for smoothed polygons.
 */
public class GraphicsUtils {

  private GraphicsUtils() {
  }

  /**
   * Reads "0xAARRGGBB", "#RRGGBB" or bare hex such as Integer.toHexString gives. Six digits or
   * fewer carry no alpha and are opaque.
   */
  public static int toColor(String color) {
    String hex = color.trim();
    if (hex.startsWith("0x") || hex.startsWith("0X")) {
      hex = hex.substring(2);
    } else if (hex.startsWith("#")) {
      hex = hex.substring(1);
    }
    int code = (int) Long.parseLong(hex, 16);
    return hex.length() <= 6 ? 0xFF000000 | code : code;
  }

  /**
   * Null for a missing or empty property.
   */
  public static Integer parseColorProperty(String color) {
    if (color == null || color.trim().length() == 0) {
      return null;
    }
    return toColor(color);
  }

  /**
   * The rgb part of a colour with the given opacity 0..1.
   */
  public static int toColorCode(int rgb, float alpha) {
    int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    return (a << 24) | (rgb & 0xFFFFFF);
  }

  public static float toAlpha(int color) {
    return ((color >>> 24) & 0xFF) / 255f;
  }

  public static float toRedf(int color) {
    return ((color >> 16) & 0xFF) / 255f;
  }

  public static float toGreenf(int color) {
    return ((color >> 8) & 0xFF) / 255f;
  }

  public static float toBluef(int color) {
    return (color & 0xFF) / 255f;
  }

  public static String toCssRgb(int color) {
    return "rgb(" + ((color >> 16) & 0xFF) + "," + ((color >> 8) & 0xFF) + "," + (color & 0xFF) + ")";
  }

  public static String toCssRgba(int color) {
    return "rgba(" + ((color >> 16) & 0xFF) + "," + ((color >> 8) & 0xFF) + "," + (color & 0xFF) + ","
        + toAlpha(color) + ")";
  }

  /**
   * Turns the closed polygon x1,y1..xn,yn (ending at an Integer.MIN_VALUE sentinel, if any) into
   * one cubic curve per edge: control point 1, control point 2 and end point, 6 values each. The
   * last end point is the first vertex, where the path starts. smoothAlpha 0 keeps the corners;
   * larger values round them.
   */
  public static double[] computeBezierPolygon(int[] xy, double smoothAlpha) {
    int n = 0;
    while (2 * n < xy.length && xy[2 * n] != Integer.MIN_VALUE) {
      n++;
    }
    // Per vertex, the offsets from it to its incoming and outgoing control points.
    double[] in = new double[2 * n];
    double[] out = new double[2 * n];
    for (int i = 0; i < n; i++) {
      int p = (i + n - 1) % n;
      int q = (i + 1) % n;
      double m1x = (xy[2 * p] + xy[2 * i]) / 2.0, m1y = (xy[2 * p + 1] + xy[2 * i + 1]) / 2.0;
      double m2x = (xy[2 * i] + xy[2 * q]) / 2.0, m2y = (xy[2 * i + 1] + xy[2 * q + 1]) / 2.0;
      double len1 = Math.hypot(xy[2 * i] - xy[2 * p], xy[2 * i + 1] - xy[2 * p + 1]);
      double len2 = Math.hypot(xy[2 * q] - xy[2 * i], xy[2 * q + 1] - xy[2 * i + 1]);
      double k = len1 + len2 == 0 ? 0.5 : len1 / (len1 + len2);
      double bx = m1x + (m2x - m1x) * k, by = m1y + (m2y - m1y) * k;
      in[2 * i] = (m1x - bx) * smoothAlpha;
      in[2 * i + 1] = (m1y - by) * smoothAlpha;
      out[2 * i] = (m2x - bx) * smoothAlpha;
      out[2 * i + 1] = (m2y - by) * smoothAlpha;
    }
    double[] result = new double[6 * n];
    for (int i = 0; i < n; i++) {
      int q = (i + 1) % n;
      result[6 * i] = xy[2 * i] + out[2 * i];
      result[6 * i + 1] = xy[2 * i + 1] + out[2 * i + 1];
      result[6 * i + 2] = xy[2 * q] + in[2 * q];
      result[6 * i + 3] = xy[2 * q + 1] + in[2 * q + 1];
      result[6 * i + 4] = xy[2 * q];
      result[6 * i + 5] = xy[2 * q + 1];
    }
    return result;
  }
}
