package com.selririx.themescape.server;

import com.selririx.themescape.shared.ServiceException;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's image provider: GET ?provider=shading|heightmap&amp;mapid=..[&amp;w=..&amp;h=..][&amp;powerof2=1]
 * answers a PNG of the whole map computed from its elevation model: a translucent hill shade (light
 * from the north-west) to lay over the contours, or a grey heightmap for the WebGL renderer, 256
 * pixels square by default, so that its terrain grid's vertices can be indexed by 16 bits.
 */
public class ImageServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        DemoMap map;
        try {
            map = DemoMap.get(req.getParameter("mapid"));
        } catch (ServiceException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        boolean heightmap = "heightmap".equals(req.getParameter("provider"));
        int byDefault = heightmap ? 256 : 512;
        int w = size(req.getParameter("w"), byDefault), h = size(req.getParameter("h"), byDefault);
        if ("1".equals(req.getParameter("powerof2"))) {
            w = Integer.highestOneBit(w);
            h = Integer.highestOneBit(h);
        }
        double cellX = map.extents.getWidth() / w, cellY = map.extents.getHeight() / h;
        double[][] e = new double[h + 2][w + 2];
        for (int r = 0; r < h + 2; r++) {
            for (int c = 0; c < w + 2; c++) {
                e[r][c] = map.elevation((c - 0.5) * cellX, (r - 0.5) * cellY);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        double lx = -0.5, ly = -0.5, lz = 0.707;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (heightmap) {
                    int g = (int) Math.min(255, e[r + 1][c + 1]);
                    image.setRGB(c, r, 0xff000000 | g << 16 | g << 8 | g);
                    continue;
                }
                // slopes in elevation units per 25 map units
                double dx = (e[r + 1][c + 2] - e[r + 1][c]) * 12.5 / cellX;
                double dy = (e[r + 2][c + 1] - e[r][c + 1]) * 12.5 / cellY;
                double light = (-dx * lx - dy * ly + lz) / Math.sqrt(dx * dx + dy * dy + 1) - lz;
                int alpha = (int) Math.min(128, Math.abs(light) * 300);
                image.setRGB(c, r, alpha << 24 | (light > 0 ? 0xffffff : 0));
            }
        }
        resp.setContentType("image/png");
        ImageIO.write(image, "png", resp.getOutputStream());
    }

    /** The requested size, or the default, kept within 16..2048. */
    private static int size(String param, int byDefault) {
        try {
            return Math.max(16, Math.min(2048, Integer.parseInt(param)));
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }
}
