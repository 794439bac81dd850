package com.selririx.themescape.client.graphics;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * A JavaScript array used as a fast string builder for SVG and VML markup.
 */
public class JSOStack<T> extends JavaScriptObject {

  private static JSOStack<?> scratch;

  protected JSOStack() {
  }

  public static native <T> JSOStack<T> create() /*-{
    return [];
  }-*/;

  /**
   * One array shared by all callers, emptied on every call.
   */
  @SuppressWarnings("unchecked")
  public static <T> JSOStack<T> getScratchArray() {
    if (scratch == null) {
      scratch = create();
    }
    scratch.clear();
    return (JSOStack<T>) scratch;
  }

  public final native void push(T value) /*-{
    this.push(value);
  }-*/;

  public final native String join() /*-{
    return this.join("");
  }-*/;

  public final native boolean isEmpty() /*-{
    return this.length == 0;
  }-*/;

  private final native void clear() /*-{
    this.length = 0;
  }-*/;
}
