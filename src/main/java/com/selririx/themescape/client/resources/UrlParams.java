package com.selririx.themescape.client.resources;

import com.google.gwt.user.client.Window;

/**
 * Utility static methods to read parameters from current page URL
 */
public class UrlParams {
    /**
     * Returns int-valued parameter
     *
     * @param  name     name of parameter
     * @param  dflt     default value
     * @return          parameter value or dflt if not given
     * @throws NumberFormatException if the value cannot be parsed
     */
    public static int getIntParam(String name, int dflt) {
        String s = Window.Location.getParameter(name);
        if (s == null)
            return dflt;

        // Only an absent parameter yields dflt. A present value that is not a plain integer, such
        // as "5.0" or "3000000000" (beyond the int range), throws instead.
        return Integer.parseInt(s);
    }

    /**
     * Returns 64-bit int-valued parameter
     *
     * @param  name     name of parameter
     * @param  dflt     default value
     * @return          parameter value or dflt if not given
     * @throws NumberFormatException if the value cannot be parsed
     */
    public static long getLongParam(String name, long dflt) {
        String s = Window.Location.getParameter(name);
        if (s == null)
            return dflt;

        // Values outside the 64-bit range, or with a decimal point, throw rather than falling back
        // to dflt.
        return Long.parseLong(s);
    }

    /**
     * Returns double-valued parameter
     *
     * @param  name     name of parameter
     * @param  dflt     default value
     * @return          parameter value or dflt if not given
     * @throws NumberFormatException if the value cannot be parsed
     */
    public static double getDoubleParam(String name, double dflt) {
        String s = Window.Location.getParameter(name);
        if (s == null)
            return dflt;

        return Double.parseDouble(s);
    }

    /**
     * Returns string-valued parameter
     *
     * @param  name     name of parameter
     * @param  dflt     default value
     * @return          parameter value or dflt if not given
     */
    public static String getStringParam(String name, String dflt) {
        String v = Window.Location.getParameter(name);
        // Only absence falls back to dflt. Any value that is present is returned unchanged.
        if (v == null)
            return dflt;

        return v;
    }

    /**
     * Returns boolean-valued parameter.<br>
     *
     * "1" and "t" mean true, "0" and "f" mean false; anything else is
     * parsed with Boolean.parseBoolean
     *
     * @param  name     name of parameter
     * @param  dflt     default value
     * @return          parameter value or dflt if not given
     */
    public static boolean getBoolParam(String name, boolean dflt) {
        String s = Window.Location.getParameter(name);
        if (s == null)
            return dflt;

        // These four literals match case-sensitively. Boolean.parseBoolean ignores case and
        // returns false for anything but "true", so "T", "yes" or a typo gives false, never dflt.
        if ("1".equals(s) || "t".equals(s))
            return true;
        else if ("0".equals(s) || "f".equals(s))
            return false;
        else
            return Boolean.parseBoolean(s);
    }
}
