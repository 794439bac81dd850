package com.selririx.themescape.server;

import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.ServiceException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's document viewer: GET ?id=(guid or numeric id)&amp;mapid=..[&amp;summary=1] answers the
 * document as an HTML page, or a short summary for the tooltip.
 */
public class DocumentServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("id");
        DocumentDTO doc = null;
        try {
            DemoMap map;
            try {
                map = DemoMap.get(req.getParameter("mapid"));
            } catch (ServiceException e) {
                map = DemoMap.get("demo");
            }
            for (DocumentDTO d : map.docs) {
                if (d.getGuid().equals(id) || String.valueOf(d.getId()).equals(id)) {
                    doc = d;
                }
            }
        } catch (ServiceException e) {
            doc = null;
        }
        if (doc == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No document " + id);
            return;
        }
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        String date = doc.getDate() == DemoMap.NO_DATE ? "no date"
                : DocumentDTO.toYYYYMMDD(doc.getDate()).replaceAll("(....)(..)(..)", "$1-$2-$3");
        out.print("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + html(doc.getTitle())
                + "</title></head><body style=\"font: 13px sans-serif\">");
        if ("1".equals(req.getParameter("summary"))) {
            String content = doc.getContent();
            out.print("<b>" + html(doc.getTitle()) + "</b><br>" + date + "<br>"
                    + html(content.length() > 140 ? content.substring(0, 140) + "..." : content));
        } else {
            out.print("<h2>" + html(doc.getTitle()) + "</h2>");
            if (doc.getTitle2() != null) {
                out.print("<p><i>" + html(doc.getTitle2()) + "</i></p>");
            }
            out.print("<p>" + html(doc.getSource()) + " &middot; " + date + " &middot; " + html(doc.getGuid())
                    + "</p><p>" + html(doc.getContent()) + "</p>");
        }
        out.print("</body></html>");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
