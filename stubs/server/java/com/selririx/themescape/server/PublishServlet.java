package com.selririx.themescape.server;

import com.selririx.themescape.shared.ServiceException;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's publish_method URL: GET ?mapid=(the map that PublishMap created) answers "OK:ref", the
 * ref being that map's id, which the publish page opens (e.g. Themescape.html?pub=true&amp;mapid=ref).
 */
public class PublishServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain; charset=UTF-8");
        try {
            resp.getWriter().print("OK:" + DemoMap.get(req.getParameter("mapid")).id);
        } catch (ServiceException e) {
            resp.getWriter().print("ERROR: " + e.getMessage());
        }
    }
}
