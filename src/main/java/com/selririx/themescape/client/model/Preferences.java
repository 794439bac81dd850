/*
 * Holds user preferences as a map from key to string. Typed getters and setters convert values on
 * each read and fall back to a per-key default when a key is missing or fails to parse. The
 * constructor seeds the map from injected startup values and starts with the Hills color scheme,
 * loading another one in the background if one is requested. load fetches newline-separated
 * name=value lines from the URI in the load_prefs_method parameter, merges them into the map and
 * fires PreferencesChangedEvent once the scheme is ready or after a delay; save posts the whole
 * map back in the same format. The current ColorScheme object is shared state that only
 * loadColorScheme replaces.
 */
package com.selririx.themescape.client.model;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.PreferencesChangedEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.mvp.options.LabelFontEnum;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.resources.scheme.Galaxies;
import com.selririx.themescape.client.resources.scheme.Hills;
import com.selririx.themescape.client.resources.scheme.Ice;
import com.selririx.themescape.client.resources.scheme.Islands;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.shared.ThemescapeAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores user preferences, which are loaded from and saved to the server.
 * 
 */
@Singleton
public final class Preferences {

  /**
   * Each key names both an entry in props and the name on a name=value line exchanged with the
   * server; load matches COLOR_SCHEME and CONTENT_SET ignoring case but stores every name exactly
   * as sent.
   */
  public static final String COLOR_SCHEME = "COLOR_SCHEME";
  public static final String GRID_RESOLUTION = "GRID_RESOLUTION";
  public static final String DISPLAY_GRIDLINES = "DISPLAY_GRIDLINES";
  public static final String DISPLAY_GRIDLABELS = "DISPLAY_GRIDLABELS";
  public static final String PEAK_LABEL_SIZE = "PEAK_LABEL_SIZE";
  public static final String REGION_LABEL_SIZE = "REGION_LABEL_SIZE";
  public static final String MAX_PEAK_LABEL_LINES = "MAX_PEAK_LABEL_LINES";
  public static final String PEAK_LABEL_WEIGHT = "PEAK_LABEL_WEIGHT";
  public static final String REGION_LABEL_WEIGHT = "REGION_LABEL_WEIGHT";
  public static final String MAX_REGION_LABEL_LINES = "MAX_REGION_LABEL_LINES";
  public static final String PEAK_LABEL_BRIGHTNESS = "PEAK_LABEL_BRIGHTNESS";
  public static final String DOT_COUNT = "DOT_COUNT";
  public static final String DOT_SIZE = "DOT_SIZE";
  public static final String REGION_LABEL_BRIGHTNESS = "REGION_LABEL_BRIGHTNESS";
  public static final String PEAK_LABEL_FONT = "PEAK_LABEL_FONT";
  public static final String CONTENT_SET = "CONTENT_SET";
  public static final String REGION_LABEL_FONT = "REGION_LABEL_FONT";
  public static final String DEFAULT_COMBINATION_MODE = "DEFAULT_COMBINATION_MODE";
  public static final String MOST_RECENT_GROUP_IDS = "MOST_RECENT_GROUP_IDS";
  public static final String MOST_RECENT_SLICE_IDS = "MOST_RECENT_SLICE_IDS";
  public static final String AUTOMATICALLY_SHOW_DOCUMENT_VIEWER = "AUTOMATICALLY_SHOW_DOCUMENT_VIEWER";
  public static final String SHOW_DOCUMENT_SUMMARY_IN_TOOLTIP = "SHOW_DOCUMENT_SUMMARY_IN_TOOLTIP";
  public static final int MOST_RECENT_COUNT = 5;

  private final EventBus eventBus;
  private final Parameters params;
  private ColorScheme colorScheme;

  /**
   * Every preference is kept as a string, so typed accessors parse on each read; load adds any
   * name the server sends, and save writes all entries back, including names that have no accessor
   * here.
   */
  private final Map<String, String> props = new HashMap<String, String>();

  /**
   * Package-private constructor that leaves the bus, the parameters and colorScheme null and
   * stores no values, so every getter returns its own fallback default.
   */
  Preferences() {
    eventBus = null;
    params = null;
  }

  /**
   * Stores the injected startup values. Values sent by the server via load_prefs_method in
   * {@link #load(AsyncCallback)} override them. If a color scheme other than hills is requested,
   * it is loaded and a {@link PreferencesChangedEvent} is fired once it is ready.
   * 
   * @param eventBus the bus over which events will be raised
   * @param params the object used to read the load and save URIs
   */
  @Inject
  public Preferences(EventBus eventBus, Parameters params,
      @Named("cs") ColorSchemeEnum colorSchemeEnum, @Named("dgln") boolean displayGridLines,
      @Named("dglb") boolean displayGridLabels, @Named("gsz") int gridSize,
      @Named("pls") int peakLabelSize, @Named("rls") int regionLabelSize,
      @Named("mpl") int maxPeakLabelLines, @Named("mrl") int maxRegionLabelLines,
      @Named("plb") int peakLabelBrightness, @Named("plw") String peakLabelWeight,
      @Named("rlw") String regionLabelWeight, @Named("vic") int dotCount,
      @Named("rlb") int regionLabelBrightness, @Named("plf") String peakLabelFont,
      @Named("rlf") String regionLabelFont,
      @Named("dcm") GroupSelection.Operation defaultCombinationMode,
      @Named("content") String contentSet, @Named("ds") String dotSize,
      @Named("asdv") boolean automaticallyShowDocumentViewer,
      @Named("sdsit") boolean showDocumentSummaryInTooltip) {
    this.eventBus = eventBus;
    this.params = params;
    // Hills is created synchronously so getColorScheme has a scheme before any asynchronous load
    // below completes, and it stays Hills if that load fails.
    this.colorScheme = GWT.create(Hills.class);
    // Each setter writes one entry into props, so after these calls the map holds every startup
    // value and getters return them instead of their fallback defaults.
    setGridSize(gridSize);
    setDisplayGridLines(displayGridLines);
    setDisplayGridLabels(displayGridLabels);
    setPeakLabelSize(peakLabelSize);
    setRegionLabelSize(regionLabelSize);
    setMaxPeakLabelLines(maxPeakLabelLines);
    setMaxRegionLabelLines(maxRegionLabelLines);
    setPeakLabelBrightness(peakLabelBrightness);
    setPeakLabelWeight(peakLabelWeight);
    setRegionLabelWeight(regionLabelWeight);
    setRegionLabelBrightness(regionLabelBrightness);
    setDotCount(dotCount);
    setPeakLabelFont(peakLabelFont);
    setRegionLabelFont(regionLabelFont);
    setContentSet(contentSet);
    setDotSize(dotSize);
    setDefaultCombinationMode(defaultCombinationMode);
    setShowDocumentSummaryInTooltip(showDocumentSummaryInTooltip);
    setAutomaticallyShowDocumentViewer(automaticallyShowDocumentViewer);

    // Hills is already in place, so only other schemes go through loadColorScheme and its possible
    // code download.
    if (colorSchemeEnum != ColorSchemeEnum.HILLS) {
      loadColorScheme(colorSchemeEnum, new Callback<ColorScheme, Throwable>() {

        // loadColorScheme has already stored the requested name under COLOR_SCHEME before this
        // runs, so after a failure that key names the requested scheme while getColorScheme still
        // returns Hills.
        @Override
        public void onFailure(Throwable reason) {
          // Do nothing - we're already at hills.
        }

        @Override
        public void onSuccess(ColorScheme result) {
          // Fired only on success, after colorScheme has been replaced with the requested scheme.
          eventBus.fireEvent(new PreferencesChangedEvent(true));
        }
      });
    }
  }

  /**
   * Reports completion through callback: success at once when no load URI is configured, failure
   * on a request or color-scheme error, or success after the delayed PreferencesChangedEvent.
   */
  public void load(final AsyncCallback<Void> callback) {
    // Without a load_prefs_method parameter there is nothing to fetch, so the callback succeeds at
    // once and no PreferencesChangedEvent is fired.
    final String loadUri = params.get("load_prefs_method", null);
    if (loadUri == null) {
      callback.onSuccess(null);
      return;
    }
    RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, loadUri);
    try {
      // RequestBuilder calls onResponseReceived for any HTTP status, so a non-200 body is parsed
      // the same way; onError covers failures where no response arrives, such as a timeout.
      rb.sendRequest(null, new RequestCallback() {

        @Override
        public void onResponseReceived(Request request, Response response) {
          // Only one event should be fired if preferences have changed
          ColorSchemeEnum colorSchemeEnum = null;
          // The body holds one name=value pair per line, with the value URL-encoded as save writes
          // it; for example, the line DOT_COUNT=3000 stores "3000" under DOT_COUNT.
          String[] nameValues = response.getText().split("\n");
          for (String nameValue : nameValues) {
            // Lines with no '=' are skipped; splitting at the first '=' lets a value contain
            // further '=' characters.
            int eq = nameValue.indexOf('=');
            if (eq != -1) {
              String name = nameValue.substring(0, eq);
              // Only the value is decoded and trimmed, so a CRLF body still yields clean values
              // while names keep any surrounding spaces; a later line with the same name
              // overwrites an earlier one.
              String value = URL.decodeQueryString(nameValue.substring(eq + 1)).trim();
              props.put(name, value);
              if (COLOR_SCHEME.equalsIgnoreCase(name)) {
                // valueOf needs the exact constant name, case included, and throws
                // IllegalArgumentException otherwise; if several COLOR_SCHEME lines arrive, the
                // last one is the scheme loaded below.
                colorSchemeEnum = ColorSchemeEnum.valueOf(value);
              }
              if (CONTENT_SET.equalsIgnoreCase(name)) {
                // Each CONTENT_SET line sets the analytics content type and records an opened
                // event, so a response without one records nothing here.
                ThemescapeAnalytics.setContentType(value);
                ThemescapeAnalytics.trackEvent("di-themescape-opened", "opened");
              }
            }
          }
          // if the color scheme is changing fire the event after the scheme is loaded, otherwise fire
          // the event after a fixed delay
          if (colorSchemeEnum != null) {
            // loadColorScheme stores the scheme name again and, for Hills, calls back before
            // returning; only then does the 1800 ms timer start, whereas without a scheme line the
            // wait below is 3000 ms.
            loadColorScheme(colorSchemeEnum, new Callback<ColorScheme, Throwable>() {

              @Override
              public void onFailure(Throwable reason) {
                // On a scheme load failure, listeners get both an error event and a
                // PreferencesChangedEvent with false, and the merged values stay in props.
                eventBus.fireEvent(new ServerErrorEvent(reason));
                eventBus.fireEvent(new PreferencesChangedEvent(false));
                callback.onFailure(reason);
              }

              @Override
              public void onSuccess(ColorScheme result) {
                // scheduleFixedDelay repeats while execute returns true; returning false makes
                // this a single delayed run that fires the event and then completes the callback.
                Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {

                  @Override
                  public boolean execute() {
                    eventBus.fireEvent(new PreferencesChangedEvent(true, true));
                    callback.onSuccess(null);
                    return false;
                  }
                }, 1800);
              }
            });
          } else {
            // Same one-shot pattern, with a 3000 ms wait when the response carried no COLOR_SCHEME
            // line.
            Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {

              @Override
              public boolean execute() {
                eventBus.fireEvent(new PreferencesChangedEvent(true, true));
                callback.onSuccess(null);
                return false;
              }
            }, 3000);
          }
        }

        @Override
        public void onError(Request request, Throwable exception) {
          // Transport failures publish a ServerErrorEvent before the callback fails; props is left
          // unchanged and no PreferencesChangedEvent is fired.
          eventBus.fireEvent(new ServerErrorEvent(exception));
          callback.onFailure(exception);
        }
      });
    } catch (RequestException ex) {
      // sendRequest can throw synchronously when the request cannot be sent; this is reported the
      // same way as onError.
      eventBus.fireEvent(new ServerErrorEvent(ex));
      callback.onFailure(ex);
    }
  }

  /**
   * Posts every entry of props to the save_prefs_method URI and, like load, succeeds at once when
   * no URI is set. Unlike load, failures fire no ServerErrorEvent and reach only the callback.
   */
  public void save(final AsyncCallback<Void> callback) {
    String saveUri = params.get("save_prefs_method", null);
    if (saveUri == null) {
      callback.onSuccess(null);
      return;
    }
    RequestBuilder rb = new RequestBuilder(RequestBuilder.POST, saveUri);

    StringBuilder sb = new StringBuilder();

    // HashMap iteration order is unspecified, so line order is not fixed; load's parser handles
    // the lines in any order.
    for (String key : props.keySet()) {
      // Only values are URL-encoded, matching load, which decodes only values; a font value of
      // "Times New Roman" is sent as Times+New+Roman and decoded back with its spaces.
      sb.append(key).append("=").append(URL.encodeQueryString(props.get(key))).append("\n");
    }

    try {
      rb.sendRequest(sb.toString(), new RequestCallback() {

        @Override
        public void onResponseReceived(Request request, Response response) {
          String status = response.getText().trim();
          // The server must answer with exactly OK, surrounding whitespace ignored; any other
          // text, including an empty body, becomes the message of the failure exception.
          if ("OK".equals(status)) {
            callback.onSuccess(null);
          } else {
            callback.onFailure(new Exception(status));
          }
        }

        @Override
        public void onError(Request request, Throwable exception) {
          callback.onFailure(exception);
        }
      });
    } catch (RequestException ex) {
      callback.onFailure(ex);
    }
  }

  /**
   * containsKey is checked rather than a null result, so a key stored with a null value returns
   * null instead of the default.
   */
  public String getString(String key, String defaultValue) {
    if (props.containsKey(key)) {
      return props.get(key);
    }
    return defaultValue;
  }

  public void setString(String key, String value) {
    props.put(key, value);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    if (props.containsKey(key)) {
      try {
        // Boolean.parseBoolean does not throw; it returns true only for "true" in any case, so a
        // stored "yes" or "1" reads as false, not as the default.
        return Boolean.parseBoolean(props.get(key));
      } catch (Exception ex) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public void setBoolean(String key, boolean value) {
    props.put(key, String.valueOf(value));
  }

  public int getInt(String key, int defaultValue) {
    if (props.containsKey(key)) {
      try {
        // Non-numeric or null values throw NumberFormatException and yield the default; "12.5"
        // also falls back, since parseInt accepts only whole numbers.
        return Integer.parseInt(props.get(key));
      } catch (Exception ex) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public void setInt(String key, int value) {
    props.put(key, String.valueOf(value));
  }

  public void setDouble(String key, int value) {
    props.put(key, String.valueOf(value));
  }

  public double getDouble(String key, int defaultValue) {
    if (props.containsKey(key)) {
      try {
        // Parses any decimal text, so a server value of "7.5" reads as 7.5, while setDouble writes
        // whole-number text such as "10"; on a parse failure the int default is widened to double.
        return Double.parseDouble(props.get(key));
      } catch (Exception ex) {
        // Intentional: return default
      }
    }
    return defaultValue;
  }

  public boolean isDisplayGridLines() {
    return getBoolean(DISPLAY_GRIDLINES, true);
  }

  public void setDisplayGridLines(boolean displayGridLines) {
    setBoolean(DISPLAY_GRIDLINES, displayGridLines);
  }

  public boolean isDisplayGridLabels() {
    return getBoolean(DISPLAY_GRIDLABELS, false);
  }

  public void setDisplayGridLabels(boolean displayGridLabels) {
    setBoolean(DISPLAY_GRIDLABELS, displayGridLabels);
  }

  public void setPeakLabelWeight(String peakLabelWeight) {
    setString(PEAK_LABEL_WEIGHT, peakLabelWeight);
  }

  public void setRegionLabelWeight(String regionLabelWeight) {
    setString(REGION_LABEL_WEIGHT, regionLabelWeight);
  }

  public int getGridSize() {
    // Each getter pairs its key with a fallback used only when the key is absent or its value
    // fails to parse; the injected constructor stores a value for these keys first.
    return getInt(GRID_RESOLUTION, 4);
  }

  public void setGridSize(int gridSize) {
    setInt(GRID_RESOLUTION, gridSize);
  }

  public int getPeakLabelSize() {
    return getInt(PEAK_LABEL_SIZE, 15);
  }

  public void setPeakLabelSize(int peakLabelSize) {
    setInt(PEAK_LABEL_SIZE, peakLabelSize);
  }

  public String getPeakLabelWeight() {
    return getString(PEAK_LABEL_WEIGHT, "");
  }

  public String getRegionLabelWeight() {
    return getString(REGION_LABEL_WEIGHT, "");
  }

  public int getRegionLabelSize() {
    return getInt(REGION_LABEL_SIZE, 20);
  }

  public void setRegionLabelSize(int regionLabelSize) {
    setInt(REGION_LABEL_SIZE, regionLabelSize);
  }

  public int getMaxPeakLabelLines() {
    return getInt(MAX_PEAK_LABEL_LINES, 2);
  }

  public void setMaxPeakLabelLines(int maxPeakLabelLines) {
    setInt(MAX_PEAK_LABEL_LINES, maxPeakLabelLines);
  }

  public int getMaxRegionLabelLines() {
    return getInt(MAX_REGION_LABEL_LINES, 1);
  }

  public void setMaxRegionLabelLines(int maxRegionLabelLines) {
    setInt(MAX_REGION_LABEL_LINES, maxRegionLabelLines);
  }

  public double getPeakLabelBrightness() {
    return getDouble(PEAK_LABEL_BRIGHTNESS, 10);
  }

  public void setPeakLabelBrightness(int peakLabelBrightness) {
    setDouble(PEAK_LABEL_BRIGHTNESS, peakLabelBrightness);
  }

  public void setPeakLabelFont(String peakLabelFont) {
    setString(PEAK_LABEL_FONT, peakLabelFont);
  }

  public String getRegionLabelFont() {
    return getString(REGION_LABEL_FONT, "sans-serif");
  }

  public int getDotCount() {
    return getInt(DOT_COUNT, 2000);
  }

  public void setDotCount(int dotCount) {
    setInt(DOT_COUNT, dotCount);
  }

  public double getRegionLabelBrightness() {
    return getDouble(REGION_LABEL_BRIGHTNESS, 5);
  }

  public void setRegionLabelBrightness(int regionLabelBrightness) {
    setDouble(REGION_LABEL_BRIGHTNESS, regionLabelBrightness);
  }

  public ColorSchemeEnum getColorSchemeEnum() {
    // Falls back to the HILLS name when the key is absent; otherwise the stored text is passed to
    // valueOf unchanged.
    return ColorSchemeEnum.valueOf(getString(COLOR_SCHEME, ColorSchemeEnum.HILLS.name()));
  }

  public String getPeakLabelFont() {
    return getString(PEAK_LABEL_FONT, LabelFontEnum.VERDANA.getLabelFont());
  }

  public void setContentSet(String contentSet) {
    setString(CONTENT_SET, contentSet);
  }

  public String getContentSet() {
    return getString(CONTENT_SET, "PAT");
  }

  public void setDotSize(String dotSize) {
    setString(DOT_SIZE, dotSize);
  }

  public String getDotSize() {
    return getString(DOT_SIZE, "8");
  }

  public void setRegionLabelFont(String regionLabelFont) {
    setString(REGION_LABEL_FONT, regionLabelFont);
  }

  public GroupSelection.Operation getDefaultCombinationMode() {
    // The stored text is a preference key rather than the enum name, so this getter and
    // setDefaultCombinationMode both convert through getPreferenceKey and fromPreferenceKey.
    return GroupSelection.Operation.fromPreferenceKey(getString(DEFAULT_COMBINATION_MODE,
        GroupSelection.Operation.UNION.getPreferenceKey()));
  }

  public void setDefaultCombinationMode(GroupSelection.Operation defaultCombinationMode) {
    setString(DEFAULT_COMBINATION_MODE, defaultCombinationMode.getPreferenceKey());
  }

  public void setAutomaticallyShowDocumentViewer(boolean automaticallyShowDocumentViewer) {
    setBoolean(AUTOMATICALLY_SHOW_DOCUMENT_VIEWER, automaticallyShowDocumentViewer);
  }

  public boolean isAutomaticallyShowDocumentViewer() {
    return getBoolean(AUTOMATICALLY_SHOW_DOCUMENT_VIEWER, false);
  }

  public void setShowDocumentSummaryInTooltip(boolean showDocumentSummaryInTooltip) {
    setBoolean(SHOW_DOCUMENT_SUMMARY_IN_TOOLTIP, showDocumentSummaryInTooltip);
  }

  public boolean isShowDocumentSummaryInTooltip() {
    return getBoolean(SHOW_DOCUMENT_SUMMARY_IN_TOOLTIP, true);
  }

  /**
   * Records the requested name, then makes the matching ColorScheme current and passes it to
   * callback. Islands, Ice and Galaxies sit behind GWT.runAsync split points, so their code may be
   * downloaded first and the callback runs later, while Hills completes before this method
   * returns.
   */
  public void loadColorScheme(ColorSchemeEnum colorSchemeEnum,
      final Callback<ColorScheme, Throwable> callback) {
    // Stored before loading, so COLOR_SCHEME reflects the request, and save would send it, even if
    // the download fails.
    setString(COLOR_SCHEME, colorSchemeEnum.name());
    // Reading the name back through getColorSchemeEnum yields the constant just stored.
    switch (getColorSchemeEnum()) {
      case ISLANDS:
        GWT.runAsync(new RunAsyncCallback() {

          @Override
          public void onFailure(Throwable reason) {
            // On a failed code download, colorScheme keeps its previous value.
            callback.onFailure(reason);
          }

          @Override
          public void onSuccess() {
            // colorScheme is replaced just before the callback, so the callback and getColorScheme
            // see the new scheme together.
            colorScheme = GWT.create(Islands.class);
            callback.onSuccess(colorScheme);
          }
        });
        break;
      case ICE:
        GWT.runAsync(new RunAsyncCallback() {

          @Override
          public void onFailure(Throwable reason) {
            callback.onFailure(reason);
          }

          @Override
          public void onSuccess() {
            colorScheme = GWT.create(Ice.class);
            callback.onSuccess(colorScheme);
          }
        });
        break;
      case GALAXIES:
        GWT.runAsync(new RunAsyncCallback() {

          @Override
          public void onFailure(Throwable reason) {
            callback.onFailure(reason);
          }

          @Override
          public void onSuccess() {
            colorScheme = GWT.create(Galaxies.class);
            callback.onSuccess(colorScheme);
          }
        });
        break;
      case HILLS:
      default:
        // Hills and any constant without its own case are created synchronously, and the callback
        // runs before this method returns.
        colorScheme = GWT.create(Hills.class);
        callback.onSuccess(colorScheme);
    }
  }

  public ColorScheme getColorScheme() {
    return colorScheme;
  }

  /**
   * Looks up the item's color text in the current scheme and converts it; for example, "0x336699"
   * gives 3368601.
   */
  public int getColor(String item) {
    String hex = getColorScheme().getString(item);
    return toColor(hex);
  }

  /**
   * Text with a lowercase 0x prefix is read as hex and anything else as decimal. Parsing through
   * long and casting keeps the low 32 bits, so eight hex digits such as "0xFFFFFFFF" give -1
   * instead of overflowing parseInt. An uppercase 0X prefix or other non-numeric text throws
   * NumberFormatException.
   */
  public static int toColor(String hex) {
    if (hex.startsWith("0x")) {
      return (int) Long.parseLong(hex.substring(2), 16);
    } else {
      return (int) Long.parseLong(hex);
    }
  }

}
