/*
 * Browser tests select documents on the demo map and check each result three ways: the number in a
 * status text, the selection state kept in the URL, and coloured pixels read back from the map's
 * canvas. Tests click and drag at points given in map units, which the injected PX script turns
 * into page coordinates from the size of the map area at the moment of the call. Waiting is done
 * by polling: settle waits for the map server's answers to stop for a second, and status and
 * statusOtherThan wait for a matching number in the page text. Each test begins by loading a blank
 * page and then the demo map, so no page state carries over from the test before it.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;

/**
 * Selecting documents on the demo map with the mouse, the selection-mode toggles and the
 * document table. Points are given in map units (0..65535) at the full view; the demo map has a
 * tight clump of documents at the peak of each hill, e.g. (33000,12000) and (52000,18000).
 */
public class SelectionIT extends BrowserTestBase {

    private static final int[] HILL = {33000, 12000};
    /**
     * A click here lands outside the free-hand outline drawn around HILL, so it picks a single
     * document there.
     */
    private static final int[] OTHER_HILL = {52000, 18000};
    /** A point on the outer contour line of the hill at HILL. */
    private static final int[] CONTOUR_LINE = {25322, 10972};

    /** Map area and canvas pixels: PX.scr maps map units to the page, PX.count counts pixels. */
    private static final String PX = "window.PX = window.PX || {"
            + "box: function() { var r = document.querySelector('canvas').parentElement.parentElement"
            + ".getBoundingClientRect(); return [r.left, r.top, r.width, r.height]; },"
            + "scr: function(mx, my) { var b = PX.box(); return [b[0] + mx / 65535 * b[2], b[1] + my / 65535 * b[3]]; },"
            + "count: function(sx, sy, d, kind) { var c = document.querySelector('canvas'), r = c.getBoundingClientRect();"
            + " var x = Math.round((sx - r.left) * c.width / r.width), y = Math.round((sy - r.top) * c.height / r.height);"
            + " var a = c.getContext('2d').getImageData(x - d, y - d, 2 * d + 1, 2 * d + 1).data, n = 0;"
            + " for (var i = 0; i < a.length; i += 4) { var R = a[i], G = a[i + 1], B = a[i + 2];"
            + "  if (a[i + 3] > 200 && (kind == 'red' ? R > 180 && G < 100 && B < 100"
            + "   : kind == 'yellow' ? R > 200 && G > 180 && B < 90 : R < 60 && G < 60 && B < 60)) n++; } return n; } };";

    @Test
    public void clickingADotSelectsItsDocumentAndOpensItsDetails() {
        openDemo("");
        clickMap(HILL);
        waitFor(By.xpath("//div[contains(@class,'gwt-TabLayoutPanelTab-selected')]//div[text()='Details']"));
        waitUntil(urlContains("mode=DOCUMENT;r=0;doc="));
        // The condition excludes frames whose link contains 'summary', so it matches only the full
        // details frame.
        WebElement details = waitFor(By.xpath("//iframe[contains(@src,'DocumentServlet?id=') and not(contains(@src,'summary'))]"));
        // the table sets the same link again when the document's full record arrives, so the
        // loading panel can cover the frame once more until that load ends
        waitUntil(d -> details.getSize().getWidth() > 0);
        waitFor(By.xpath("//button[@title='Mark this document']"));
    }

    @Test
    public void theCircleIsDrawnWithHandlesAndResizingOrMovingItQueriesAgain() {
        // The radius checks below assume the circle drawn by the Circle button has a radius of
        // 2000 map units.
        int small = circleAtTheHill();
        // the clicked document lies within a few pixels of the hill's peak
        double[] c = screen(HILL);
        double[] px = pixelSize();
        // Radius in screen pixels: if the map area is 655 pixels wide, px[0] is 65535 / 655, about
        // 100, so rx is about 20 pixels.
        double rx = 2000 / px[0], ry = 2000 / px[1];
        // ringRight looks for a red pixel within 6 pixels of the expected ring position, on each
        // side of the centre's row.
        assertTrue("ring", ringRight(c[0] + rx, c[1]) > 0 && ringRight(c[0] - rx, c[1]) > 0);
        // The handles are looked for as red pixels in a 13-pixel column at the circle's top and
        // bottom.
        assertTrue("handles", redDown(c[0], c[1] - ry, 6) > 0 && redDown(c[0], c[1] + ry, 6) > 0);

        // drag the top handle 60 pixels up
        double top = c[1] - ry - 6;
        // This steps down from 6 pixels above the expected top until the first red pixel, the
        // handle's upper edge, stopping 6 pixels below it.
        while (top < c[1] - ry + 6 && red(c[0], top, 0) == 0) {
            top++;
        }
        // The press lands one pixel inside the handle, and the release is 60 pixels higher: (top +
        // 1) - (top - 59) = 60.
        drag(c[0], top + 1, c[0], top - 59, null);
        // Expected new radius in map units: with ry = 20 pixels and px[1] = 100, (20 + 60) * 100 =
        // 8000; the wait accepts 7200 to 8800, about 8 pixels either way at that scale.
        int radius = (int) Math.round((ry + 60) * px[1]);
        waitUntil(urlMatches(";r=(\\d+);doc=", radius - 800, radius + 800));
        int large = status("Documents inside the circle: (\\d+)");
        assertTrue(large > small);
        // The ring's new position is read from the radius now in the URL, converted back to
        // pixels.
        double ring = ringRight(c[0] + urlNumber(";r=(\\d+);") / px[0], c[1]);
        assertTrue("larger ring", ring > 0);

        // drag the ring to the right: the circle is then centred on a point
        drag(ring, c[1], ring + 150, c[1], null);
        waitUntil(urlContains(";type=CIRCLE;"));
        assertTrue(driver.getCurrentUrl().contains(";cx="));
        assertFalse(driver.getCurrentUrl().contains(";doc="));
        assertTrue("moved ring", ringRight(ring + 150, c[1]) > 0);
    }

    @Test
    public void linksDrawArrowsToTheLinkedDocumentsAndListThem() {
        circleAtTheHill();
        // Before the links are shown, the ellipse just outside the ring must have no red at all,
        // so any red found later comes from the arrows.
        assertEquals(0, redOutsideTheRing());
        button("Links").click();
        assertEquals(20, status("Documents linked to the center document: (\\d+)"));
        assertTrue(driver.getCurrentUrl().contains("type=LINKS"));
        // The table's pager counts 21 entries while the status counts 20 linked documents.
        waitFor(By.xpath("//*[text()='1-10 of 21']"));
        assertTrue("arrows", redOutsideTheRing() > 3);
    }

    @Test
    public void aClumpGrowsFromTheClickedDocument() {
        // The hash starts the page in clump mode at document 1, and the status wait makes sure
        // that clump is drawn before the click.
        openDemo("#vp-sel;mode=CLUMP;doc=1");
        status("(\\d+) documents? in the clump");
        clickMap(HILL);
        // The range starts at 2, so the starting document 1 never satisfies it; only a document
        // picked by the click does.
        waitUntil(urlMatches("mode=CLUMP;doc=(\\d+)", 2, 300));
        assertTrue(status("(\\d+) documents in the clump") >= 5);
    }

    @Test
    public void withoutDimmedDocumentsTheSelectedOnesAreStillDrawn() {
        // what the previous test's page logs while it closes is not this page's
        driver.get("about:blank");
        uncaughtErrors();
        // The query parameter rdd=false comes before the hash, which restores a circle of radius
        // 3000 centred on HILL.
        openDemo("&rdd=false#vp-sel;mode=CIRCLE;cx=" + HILL[0] + ";cy=" + HILL[1] + ";r=3000;type=CIRCLE");
        status("Documents inside the circle: (\\d+)");
        // the selected documents are red, in the clump at the circle's centre
        waitUntil(d -> {
            double[] c = screen(HILL);
            return red(c[0], c[1], 10) > 0;
        });
        assertEquals(Collections.emptyList(), uncaughtErrors());
    }

    @Test
    public void clickingAContourOutlinesItAndListsTheDocumentsInside() {
        openDemo("");
        clickMap(CONTOUR_LINE);
        waitUntil(urlContains("mode=CONTOUR;contour="));
        assertTrue(status("(\\d+) documents in the contour") > 10);
        double[] p = screen(CONTOUR_LINE);
        // The outline must be red within a 5-pixel square around the clicked contour point.
        assertTrue("outline", red(p[0], p[1], 2) > 0);
    }

    @Test
    public void rectanglesReplaceAddAndSubtractAndTheirRefidBringsTheSelectionBack() {
        openDemo("");
        button("Rectangle selection").click();
        // with no manual selection to subtract from, the subtraction is dropped with its outline
        dragMap(new int[] {25000, 4000}, new int[] {41000, 20000}, Keys.ALT);
        double[] end = screen(new int[] {41000, 20000}), edge = screen(new int[] {33000, 4000});
        // The pointer moves 5 pixels past the drag's end so the check below reads the canvas after
        // the gesture.
        new Actions(driver).moveToLocation((int) end[0] + 5, (int) end[1] + 5).perform();
        // The point (33000, 4000) lies midway along the rectangle's top edge, where a yellow
        // outline would be drawn.
        assertEquals(0, count(edge[0], edge[1], 3, "yellow"));
        dragMap(new int[] {25000, 4000}, new int[] {41000, 20000}, null);
        int one = status("(\\d+) documents selected");
        // The URL with this refid is kept so that navigating back to it can restore the
        // one-rectangle selection.
        String oneUrl = waitUntil(urlMatchesValue("mode=MANUAL;refid=[\\w-]+"));

        // SHIFT adds a second rectangle, around OTHER_HILL, to the first.
        dragMap(new int[] {44000, 10000}, new int[] {60000, 26000}, Keys.SHIFT);
        // Waiting for a number other than the previous one keeps the stale status text from being
        // read.
        int both = statusOtherThan("(\\d+) documents selected", one);
        assertTrue(both > one);
        String bothUrl = driver.getCurrentUrl();

        // ALT over the same rectangle subtracts what SHIFT added, so the count returns to that of
        // the first rectangle.
        dragMap(new int[] {44000, 10000}, new int[] {60000, 26000}, Keys.ALT);
        assertEquals(one, statusOtherThan("(\\d+) documents selected", both));

        // Each saved URL carries its own refid, so loading it brings back its selection.
        driver.navigate().to(bothUrl);
        assertEquals(both, statusOtherThan("(\\d+) documents selected", one));
        driver.navigate().to(oneUrl);
        assertEquals(one, statusOtherThan("(\\d+) documents selected", both));

        // a reload has lost the client's query chains: the table says the set has expired
        driver.navigate().refresh();
        waitFor(By.xpath("//*[text()='The selected documents have expired. Please make the selection again.']"));
    }

    @Test
    public void freeHandSelectsTheEnclosedDocumentsAndAClickPicksOneOrClears() {
        openDemo("");
        button("Free-hand selection").click();
        // The path traces the rectangle used above and stops 1000 units short of its start,
        // leaving the shape open.
        int[][] path = {{25000, 4000}, {41000, 4000}, {41000, 20000}, {25000, 20000}, {25000, 5000}};
        Actions actions = new Actions(driver);
        double[] start = screen(path[0]);
        actions.moveToLocation((int) start[0], (int) start[1]).clickAndHold();
        for (int i = 1; i < path.length; i++) {
            double[] from = screen(path[i - 1]), to = screen(path[i]);
            // Each side is walked in ten steps so the drawing receives intermediate pointer moves,
            // not only the corners.
            for (int s = 1; s <= 10; s++) {
                actions.moveToLocation((int) (from[0] + (to[0] - from[0]) * s / 10), (int) (from[1] + (to[1] - from[1]) * s / 10));
            }
        }
        // The button is still held after this, so the outline can be checked while it is being
        // drawn.
        actions.perform();
        double[] edge = screen(new int[] {33000, 4000});
        assertTrue("outline while drawing", count(edge[0], edge[1], 3, "yellow") > 0);
        new Actions(driver).release().perform();
        int inside = status("(\\d+) documents selected");
        assertTrue(inside > 10);

        clickMap(OTHER_HILL);
        // The pattern accepts both 'document' and 'documents' because the count drops to one.
        assertEquals(1, statusOtherThan("(\\d+) documents? selected", inside));
        // A click that picks no document clears the selection: the count becomes 0 and the refid
        // leaves the URL.
        clickMap(new int[] {33000, 30000});
        assertEquals(0, statusOtherThan("(\\d+) documents? selected", 1));
        assertFalse(driver.getCurrentUrl().contains("refid="));
    }

    @Test
    public void checkedDocumentsBecomeTheMarkedSelection() {
        openDemo("");
        clickMap(CONTOUR_LINE);
        status("(\\d+) documents in the contour");
        // The first and third rows are checked, with a wait after each so the second click sees
        // the first one's effect.
        click(By.xpath("(//tr[@__gwt_row]//input[@type='checkbox'])[1]"));
        waitUntil(checkedBoxes(1));
        click(By.xpath("(//tr[@__gwt_row]//input[@type='checkbox'])[3]"));
        waitUntil(checkedBoxes(2));
        button("Marked documents").click();
        assertEquals(2, status("(\\d+) marked documents"));
        assertTrue(driver.getCurrentUrl().contains("mode=MARK"));
        // its history entry brings the marked selection back (Back here would step the document frame)
        Object marked = js("return location.hash;");
        clickMap(CONTOUR_LINE);
        status("(\\d+) documents in the contour");
        uncaughtErrors();
        js("location.hash = arguments[0];", marked);
        assertEquals(2, status("(\\d+) marked documents"));
        assertEquals(Collections.emptyList(), uncaughtErrors());
        // once the table lists the two, unchecking the header box clears the marks: all documents
        waitUntil(d -> js("return document.querySelectorAll('tr[__gwt_row] input[type=checkbox]').length;").equals(2L));
        uncaughtErrors();
        // descendant-or-self matches the checkbox whether the title sits on the input itself or on
        // an element around it.
        click(By.xpath("//*[@title='Mark or unmark all documents on this page']/descendant-or-self::input"));
        status("All (\\d+) documents on the map");
        assertEquals(Collections.emptyList(), uncaughtErrors());
    }

    @Test
    public void aMarkedPageIsSelectedAndClearingTheMarksShowsAllDocuments() {
        openDemo("");
        clickMap(CONTOUR_LINE);
        status("(\\d+) documents in the contour");
        // The table must list at least ten rows, the number the page-wide mark is expected to
        // mark.
        waitUntil(new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                return ((Number) js("return document.querySelectorAll('tr[__gwt_row] input[type=checkbox]').length;"))
                        .intValue() >= 10;
            }
        });
        button("Mark all documents on this page").click();
        button("Marked documents").click();
        assertEquals(10, status("(\\d+) marked documents"));
        click(By.xpath("//*[@title='Mark or unmark all documents on this page']/descendant-or-self::input"));
        status("All (\\d+) documents on the map");
    }

    @Test
    public void theDocumentDetailsMarkAndUnmarkIt() {
        openDemo("");
        clickMap(HILL);
        button("Mark this document").click();
        button("Unmark this document").click();
        button("Mark this document").click();
        // Only waits for the Unmark button, without clicking it, so the document stays marked
        // after two mark clicks and one unmark.
        button("Unmark this document");
        button("Marked documents").click();
        assertEquals(1, status("(\\d+) marked documents?"));
    }

    @Test
    public void resetShowsAllDocumentsAgain() {
        openDemo("");
        clickMap(CONTOUR_LINE);
        status("(\\d+) documents in the contour");
        double[] hill = screen(HILL);
        // Dark pixels are counted in a 221 by 221 square (2 * 110 + 1) around HILL's peak while
        // the contour is selected.
        int selectedDark = count(hill[0], hill[1], 110, "dark");
        button("All documents").click();
        assertTrue(status("All (\\d+) documents on the map") > 200);
        assertFalse(driver.getCurrentUrl().contains("mode="));
        // the documents of the former selection are drawn as plain dots again
        waitUntil(new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                // The wait ends once that square holds more than four times as many dark pixels
                // plus 500: with 100 before, more than 900.
                return count(hill[0], hill[1], 110, "dark") > 4 * selectedDark + 500;
            }
        });
    }

    @Test
    public void unselectingAllGroupsShowsAllDocuments() {
        openDemo("");
        gutterMenu("Published groups");
        button("Coral reefs").click();
        waitFor(By.xpath("//*[@title='Groups are selected']"));
        // The group selection must finish loading before the menu is opened again.
        settle();
        gutterMenu("Unselect all groups");
        waitFor(By.xpath("//*[text()='No group selected']"));
        // findElement rather than waitFor, because the indicator is expected to remain in the page
        // but be hidden.
        assertFalse(driver.findElement(By.xpath("//*[@title='Groups are selected']")).isDisplayed());
        button("Show the document table").click();
        assertTrue(status("All (\\d+) documents on the map") > 200);
    }

    // --- helpers

    private static void openDemo(String hash) {
        // The blank page first ensures the map below is a fresh load, not a hash change on a page
        // left by an earlier test.
        driver.get("about:blank");
        open("Themescape.html?mapid=demo" + hash);
        waitFor(By.xpath("//div[text()='Demo map']"));
        settle();
    }

    /** Waits until no answer from the map server has come in for a second. */
    private static void settle() {
        // Counts the resource timing entries whose URL contains 'dispatch', taken as the answers
        // of the map server.
        final String answers = "return performance.getEntriesByType('resource')"
                + ".filter(function(e) { return e.name.indexOf('dispatch') >= 0; }).length;";
        // Slot 0 holds the last count seen and slot 1 the time it last changed; an array lets the
        // anonymous condition update both.
        final long[] last = {-1, System.currentTimeMillis()};
        waitUntil(new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                long n = ((Number) js(answers)).longValue();
                if (n != last[0]) {
                    last[0] = n;
                    last[1] = System.currentTimeMillis();
                }
                // At least one answer must have come in, so the wait does not end on a page that
                // has not begun loading.
                return n > 0 && System.currentTimeMillis() - last[1] > 1000;
            }
        });
    }

    /** Selects a document at the hill's peak, draws the circle around it and returns its count. */
    private static int circleAtTheHill() {
        openDemo("");
        clickMap(HILL);
        waitUntil(urlContains("mode=DOCUMENT"));
        // The document selected by the click gives the circle its centre.
        button("Circle").click();
        return status("Documents inside the circle: (\\d+)");
    }

    private static WebElement button(String title) {
        // Matches any element by its title attribute, so it finds icon buttons too, unlike lookups
        // by visible text.
        return waitFor(By.xpath("//*[@title='" + title + "']"));
    }

    private static void gutterMenu(String item) {
        // The Groups button opens the menu; settle lets its content load before the item is looked
        // up by its cell text.
        waitFor(By.xpath("//button[text()='Groups']")).click();
        settle();
        waitFor(By.xpath("//td[text()='" + item + "']")).click();
    }

    private static ExpectedCondition<Boolean> checkedBoxes(final int n) {
        return new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                // Counts only the checked boxes in the table's data rows.
                return ((Number) js("return document.querySelectorAll('tr[__gwt_row] input[type=checkbox]:checked').length;"))
                        .intValue() == n;
            }
        };
    }

    private static double[] screen(int[] map) {
        // PX is sent with every call; 'window.PX || ...' defines it once per page and again after
        // each new page load.
        List<?> p = (List<?>) js(PX + "return PX.scr(arguments[0], arguments[1]);", map[0], map[1]);
        return new double[] {((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue()};
    }

    /** Map units per screen pixel, across and down. */
    private static double[] pixelSize() {
        List<?> b = (List<?>) js(PX + "return PX.box();");
        // Map units per pixel: an area 655 pixels wide gives 65535 / 655, about 100.05 across.
        return new double[] {65535 / ((Number) b.get(2)).doubleValue(), 65535 / ((Number) b.get(3)).doubleValue()};
    }

    private static int count(double sx, double sy, int d, String kind) {
        // The page point is scaled to canvas pixels, since the canvas's pixel size can differ from
        // its size on the page; only pixels with alpha above 200 count.
        return ((Number) js(PX + "return PX.count(arguments[0], arguments[1], arguments[2], arguments[3]);",
                sx, sy, d, kind)).intValue();
    }

    private static int red(double sx, double sy, int d) {
        // A radius of 0 tests the single canvas pixel at the point.
        return count(sx, sy, d, "red");
    }

    /** The rightmost red pixel within 6 pixels of the point on its row, or 0. */
    private static double ringRight(double sx, double sy) {
        // Scanning from right to left, the first hit is the rightmost; 0 is returned when none of
        // the 13 positions is red.
        for (int d = 6; d >= -6; d--) {
            if (red(sx + d, sy, 0) > 0) {
                return sx + d;
            }
        }
        return 0;
    }

    private static int redDown(double sx, double sy, int half) {
        int n = 0;
        // Sums single-pixel tests down a column of 2 * half + 1 pixels centred on the point.
        for (int d = -half; d <= half; d++) {
            n += red(sx, sy + d, 0);
        }
        return n;
    }

    /** Red pixels on an ellipse 8 pixels outside the circle of radius 2000 around HILL. */
    private static int redOutsideTheRing() {
        double[] c = screen(HILL), px = pixelSize();
        int n = 0;
        // 180 samples at 2-degree steps; the radii are converted separately across and down, so
        // the path is an ellipse when pixels are not square.
        for (int a = 0; a < 360; a += 2) {
            double t = Math.toRadians(a);
            n += red(c[0] + (2000 / px[0] + 8) * Math.cos(t), c[1] + (2000 / px[1] + 8) * Math.sin(t), 0);
        }
        return n;
    }

    private static void clickMap(int[] map) {
        double[] p = screen(map);
        // The screen position is truncated to whole pixels before the click.
        new Actions(driver).moveToLocation((int) p[0], (int) p[1]).click().perform();
    }

    private static void dragMap(int[] from, int[] to, Keys modifier) {
        double[] a = screen(from), b = screen(to);
        drag(a[0], a[1], b[0], b[1], modifier);
    }

    private static void drag(double x0, double y0, double x1, double y1, Keys modifier) {
        Actions actions = new Actions(driver);
        // The modifier is held from before the press until after the release, so the whole drag
        // counts as one modified gesture.
        if (modifier != null) {
            actions.keyDown(modifier);
        }
        actions.moveToLocation((int) Math.round(x0), (int) Math.round(y0)).clickAndHold();
        // Ten intermediate moves reach the end point exactly on the last step, s = 10.
        for (int s = 1; s <= 10; s++) {
            actions.moveToLocation((int) Math.round(x0 + (x1 - x0) * s / 10), (int) Math.round(y0 + (y1 - y0) * s / 10));
        }
        actions.release();
        if (modifier != null) {
            actions.keyUp(modifier);
        }
        actions.perform();
    }

    /** Waits until the page shows a text matching the pattern and returns its number. */
    private static int status(String regex) {
        // Integer.MIN_VALUE as the excluded value lets any number the page shows end the wait.
        return statusOtherThan(regex, Integer.MIN_VALUE);
    }

    private static int statusOtherThan(final String regex, final int old) {
        final Pattern pattern = Pattern.compile(regex);
        return waitUntil(new ExpectedCondition<Integer>() {
            @Override
            public Integer apply(WebDriver d) {
                // Every match in the page text is tried; the first number unlike old is returned,
                // and null keeps the wait polling.
                Matcher m = pattern.matcher((String) js("return document.body.innerText;"));
                while (m.find()) {
                    int n = Integer.parseInt(m.group(1));
                    if (n != old) {
                        return n;
                    }
                }
                return null;
            }
        });
    }

    private static ExpectedCondition<Boolean> urlContains(final String part) {
        return new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                return d.getCurrentUrl().contains(part);
            }
        };
    }

    private static ExpectedCondition<String> urlMatchesValue(final String regex) {
        return new ExpectedCondition<String>() {
            @Override
            public String apply(WebDriver d) {
                // The URL itself is returned once it matches, so the caller receives the URL that
                // satisfied the wait.
                return Pattern.compile(regex).matcher(d.getCurrentUrl()).find() ? d.getCurrentUrl() : null;
            }
        };
    }

    private static int urlNumber(String regex) {
        // Reads the current URL once, without waiting, and fails the test if the pattern is
        // absent.
        Matcher m = Pattern.compile(regex).matcher(driver.getCurrentUrl());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The URL's first number matching the pattern lies in [min, max]. */
    private static ExpectedCondition<Boolean> urlMatches(final String regex, final int min, final int max) {
        return new ExpectedCondition<Boolean>() {
            @Override
            public Boolean apply(WebDriver d) {
                Matcher m = Pattern.compile(regex).matcher(d.getCurrentUrl());
                // A URL where the pattern is absent, or whose number lies outside the range, keeps
                // the wait polling.
                return m.find() && Integer.parseInt(m.group(1)) >= min && Integer.parseInt(m.group(1)) <= max;
            }
        };
    }
}
