/*
 * Declares the grid resources for the time slice table; the time slice stylesheet is listed after
 * DataGrid's default CSS, which it builds on.
 */
package com.selririx.themescape.client.mvp.timeslices;

import com.google.gwt.user.cellview.client.DataGrid;

public interface TimeSliceGridResources extends DataGrid.Resources {
      @Source({DataGrid.Style.DEFAULT_CSS, Style.TIMESLICE_CSS})
      Style dataGridStyle();

      interface Style extends DataGrid.Style {
        public static final String TIMESLICE_CSS = "com/selririx/themescape/client/mvp/timeslices/TimeSliceGrid.css";
      }
      
  }
