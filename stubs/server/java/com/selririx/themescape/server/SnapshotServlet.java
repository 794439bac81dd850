package com.selririx.themescape.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's image upload and download for snapshots and printing: POST w=..&amp;h=..&amp;format=..&amp;
 * data=(data URL) stores the image and answers "OK:ref"; GET ?refid=ref[&amp;name=..] hands it back,
 * as a download named name.png (or .jpeg, .svg) when a name is given, else inline (a print page).
 * The last 50 images are kept in memory.
 */
public class SnapshotServlet extends HttpServlet {

    private static final Map<String, Object[]> IMAGES = new LinkedHashMap<String, Object[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > 50;
        }
    };
    private static int counter;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // read from the body itself: a data URL is larger than the servlet container's form limit
        String data = null;
        for (String field : req.getReader().lines().collect(Collectors.joining()).split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), "UTF-8");
            }
        }
        int comma = data == null ? -1 : data.indexOf(',');
        resp.setContentType("text/plain; charset=UTF-8");
        if (comma < 0 || !data.startsWith("data:")) {
            resp.getWriter().print("ERROR: no image data");
            return;
        }
        String header = data.substring(5, comma);
        String mime = header.split(";")[0];
        byte[] bytes;
        try {
            bytes = header.endsWith(";base64") ? Base64.getDecoder().decode(data.substring(comma + 1))
                    : data.substring(comma + 1).getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            resp.getWriter().print("ERROR: " + e.getMessage());
            return;
        }
        String ref;
        synchronized (IMAGES) {
            ref = "img" + (++counter) + "x" + Long.toString(System.nanoTime() % 1000000, 36);
            IMAGES.put(ref, new Object[]{mime.equals("image/svg") ? "image/svg+xml" : mime, bytes});
        }
        resp.getWriter().print("OK:" + ref);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object[] image;
        synchronized (IMAGES) {
            image = IMAGES.get(req.getParameter("refid"));
        }
        if (image == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No image " + req.getParameter("refid"));
            return;
        }
        String mime = (String) image[0];
        String name = req.getParameter("name");
        if (name != null) {
            String ext = mime.substring(mime.indexOf('/') + 1).replace("svg+xml", "svg");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + name.replaceAll("[^\\w.-]", "_")
                    + "." + ext + "\"");
        }
        resp.setContentType(mime);
        resp.getOutputStream().write((byte[]) image[1]);
    }
}
