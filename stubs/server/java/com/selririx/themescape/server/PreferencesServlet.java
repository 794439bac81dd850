package com.selririx.themescape.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's user preferences (the load_prefs_method and save_prefs_method URLs): POST a body of
 * name=value lines (values query-encoded) stores them for the HTTP session and answers "OK"; GET
 * answers the stored lines in the same form.
 */
public class PreferencesServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain; charset=UTF-8");
        for (Map.Entry<String, String> e : prefs(req.getSession()).entrySet()) {
            resp.getWriter().print(e.getKey() + "=" + e.getValue() + "\n");
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> prefs = prefs(req.getSession());
        BufferedReader body = req.getReader();
        synchronized (prefs) {
            for (String line = body.readLine(); line != null; line = body.readLine()) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    prefs.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        resp.setContentType("text/plain; charset=UTF-8");
        resp.getWriter().print("OK");
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> prefs(HttpSession session) {
        Map<String, String> prefs = (Map<String, String>) session.getAttribute("themescape.prefs");
        if (prefs == null) {
            prefs = new LinkedHashMap<String, String>();
            session.setAttribute("themescape.prefs", prefs);
        }
        return prefs;
    }
}
