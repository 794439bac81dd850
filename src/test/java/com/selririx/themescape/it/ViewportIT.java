/*
 * Opens the demo map in Chrome and checks what the page draws and how it reacts to the URL, the
 * mouse, keys and history. Before any page script runs, RECORDER, installed through the DevTools
 * protocol in recordDrawing, wraps the 2D canvas calls so that drawn can list the fill and stroke
 * styles, texts and image sources used; other checks read canvas pixels through pixel or read the
 * URL hash. Most tests load a fresh page through openMap or load. Helpers such as hover,
 * debugLabel and openLabelEditor repeat their action inside waitUntil until the page answers.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;

/**
 * Opening the demo map, its viewport and the navigation around it.
 */
public class ViewportIT extends BrowserTestBase {

    /** Notes what the page draws on its canvases: fill and stroke styles, texts and images. */
    private static final String RECORDER = "(function(){var P=CanvasRenderingContext2D.prototype;"
            + "window.drawn={fills:{},strokes:{},texts:{},images:{}};"
            + "function wrap(n,f){var o=P[n];P[n]=function(){f(this,arguments);return o.apply(this,arguments);};}"
            + "wrap('fill',function(c){drawn.fills[c.fillStyle]=1;});"
            + "wrap('stroke',function(c){drawn.strokes[c.strokeStyle]=1;});"
            + "wrap('fillText',function(c,a){drawn.texts[a[0]]=1;});"
            + "wrap('drawImage',function(c,a){if(a[0].src)drawn.images[a[0].src]=1;});})();";

    /** The Hills scheme's colours: sea, contour bands, dots, grid lines. */
    private static final String SEA = "#c9ddb0", DOTS = "#202020", GRID = "rgba(96, 96, 96, 0.5)";
    /**
     * SEA #c9ddb0 is rgb(201, 221, 176) and DOTS #202020 is rgb(32, 32, 32), the triples passed to
     * pixel below; the tests need at least two of these bands drawn, and #a2c785, rgb(162, 199,
     * 133), is the band the SVG test looks for.
     */
    private static final List<String> BANDS = Arrays.asList("#b5d39a", "#a2c785", "#8fba72", "#a8b66a", "#c2b465");

    /**
     * The script is registered once for the class, and Chrome runs it in every new document before
     * the page's own scripts, so drawing done while the map loads is recorded too; the cast needs
     * a ChromeDriver.
     */
    @BeforeClass
    public static void recordDrawing() {
        ((ChromeDriver) driver).executeCdpCommand("Page.addScriptToEvaluateOnNewDocument",
                Collections.<String, Object>singletonMap("source", RECORDER));
    }

    /** Opens the demo map (default canvas renderer) and waits until its labels are drawn. */
    private static void openMap(String params) {
        load(params);
        // The label Reef being drawn is taken as the map being ready.
        waitUntil(d -> drawn("texts").contains("Reef"));
    }

    private static void load(String params) {
        // a fresh page even when only the URL's hash differs from the last one
        driver.get("about:blank");
        open("Themescape.html?mapid=demo" + params);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> drawn(String kind) {
        // Object.keys turns the recorded object into its list of names; while the recorder has not
        // run, the list is empty.
        return new HashSet<String>((List<String>) js("return window.drawn ? Object.keys(drawn." + kind + ") : [];"));
    }

    private static String hash() {
        return (String) js("return location.hash;");
    }

    /** The width of the map window in the URL. */
    private static double width() {
        // The regex keeps the digits after ;w=, so ...;x=0;y=0;w=43690;h=43690 gives 43690.
        return Double.parseDouble(hash().replaceAll(".*;w=(\\d+).*", "$1"));
    }

    private static void waitForHash(String part) {
        waitUntil(d -> hash().contains(part));
    }

    private static void click(String title) {
        waitFor(By.cssSelector("[title='" + title + "']")).click();
    }

    private static void ctrl(String key) {
        new Actions(driver).keyDown(Keys.CONTROL).sendKeys(key).keyUp(Keys.CONTROL).perform();
    }

    private static String pressed(String title) {
        // The mode buttons report their state through aria-pressed, read as the string true or
        // false.
        return driver.findElement(By.cssSelector("[title='" + title + "']")).getAttribute("aria-pressed");
    }

    /** True when the element with this exact text is on screen, not hidden under or clipped by a panel. */
    private static boolean shown(String text) {
        // Only leaf elements whose trimmed text matches exactly count, and the element that
        // elementFromPoint finds at the middle of the box must be that element or inside it, so a
        // covered or scrolled-away element gives false.
        return (Boolean) js("var t = arguments[0]; return Array.prototype.some.call(document.querySelectorAll('div,td,label,button'),"
                + " function(e) { if (e.children.length || e.textContent.trim() != t) return false;"
                + " var r = e.getBoundingClientRect(); if (!r.width || !r.height) return false;"
                + " var h = document.elementFromPoint(r.left + r.width / 2, r.top + r.height / 2); return !!h && e.contains(h); });", text);
    }

    private static void waitShown(final String text, final boolean shown) {
        waitUntil(d -> shown(text) == shown);
    }

    /** A point of the map (CSS pixels) whose canvas pixel has this colour, away from the map's edges. */
    @SuppressWarnings("unchecked")
    private static List<Long> pixel(int r, int g, int b) {
        // The canvas's image data is scanned row by row from the top left; canvas pixel (x, y)
        // maps to page point (left + x, top + y), and the first match more than 100 px inside the
        // canvas's grandparent box, cut to the window, is returned, or null when there is none.
        return (List<Long>) js("var c = document.querySelector('canvas'), b = c.getBoundingClientRect(),"
                + " v = c.parentNode.parentNode.getBoundingClientRect(), d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data;"
                + " for (var y = 0; y < c.height; y++) for (var x = 0; x < c.width; x++) { var i = (y * c.width + x) * 4;"
                + " if (d[i] != arguments[0] || d[i + 1] != arguments[1] || d[i + 2] != arguments[2]) continue;"
                + " var px = Math.round(b.left + x), py = Math.round(b.top + y);"
                + " if (px > v.left + 100 && py > v.top + 100 && px < Math.min(v.right, innerWidth) - 100"
                + " && py < Math.min(v.bottom, innerHeight) - 100) return [px, py]; } return null;", r, g, b);
    }

    /**
     * Counts the hover calls; its parity adds 0 or 1 to x.
     */
    private static int wiggle;

    /** Moves the pointer to the point or a pixel beside it, so that each call is a move. */
    private static void hover(List<Long> at) {
        // Alternating x, x+1, x, ... makes each hover a real move even at the same point, so the
        // page gets a new mouse event.
        new Actions(driver).moveToLocation(at.get(0).intValue() + wiggle++ % 2, at.get(1).intValue()).perform();
    }

    /** The debug label's text once the pointer moves over the map's middle (a resize may write the label over). */
    private static String debugLabel() {
        // Moving the pointer to (700, 500) on each try makes the label show that position before
        // it is read.
        return waitUntil(d -> {
            hover(Arrays.asList(700L, 500L));
            List<WebElement> label = d.findElements(By.xpath("//div[contains(text(),'cur: [')]"));
            return label.isEmpty() ? null : label.get(0).getText();
        });
    }

    /** Clicks the topmost peak label (black text) in LABEL_EDIT mode until its editor opens. */
    private static WebElement openLabelEditor() {
        return waitUntil(d -> {
            // Black, (0, 0, 0), is taken as the peak label's text colour; the click is repeated
            // until a textarea appears.
            List<Long> at = pixel(0, 0, 0);
            new Actions(d).moveToLocation(at.get(0).intValue(), at.get(1).intValue()).click().perform();
            List<WebElement> editor = d.findElements(By.tagName("textarea"));
            return editor.isEmpty() ? null : editor.get(0);
        });
    }

    private static String tooltipFrame() {
        // The hover summary is an iframe whose src holds summary=1; its src changes with the
        // hovered document.
        return (String) js("var f = document.querySelector('iframe[src*=\"summary=1\"]'); return f ? f.src : null;");
    }

    @Test
    public void theMapOpensWithEveryLayerDrawnAndTheTitleFromTheUrl() {
        // tl sets the title both on the page and in the browser's title, after "Themescape - ".
        openMap("&tl=Field%20notes");
        waitFor(By.xpath("//div[text()='Field notes']"));
        assertEquals("Themescape - Field notes", driver.getTitle());
        // The shading arrives as an image from ImageServlet, which is waited for before the fills
        // are read.
        waitUntil(d -> drawn("images").stream().anyMatch(src -> src.contains("ImageServlet?provider=shading")));
        Set<String> fills = drawn("fills");
        assertTrue("sea", fills.contains(SEA));
        assertTrue("contours", fills.stream().filter(BANDS::contains).count() >= 2);
        assertTrue("dots", fills.contains(DOTS));
        assertTrue("grid", drawn("strokes").contains(GRID));
        assertTrue("labels", drawn("texts").containsAll(Arrays.asList("Reef", "Plankton", "Solar", "Harvest")));
        // pixel(32, 32, 32) finds the DOTS colour on screen, away from the edges.
        assertNotNull("dots on screen", pixel(32, 32, 32));
    }

    /** The map's canvas as a picture, once the shading image and the dots are drawn on it. */
    private static BufferedImage drawnCanvas() throws IOException {
        // Both the shading image and the dots must be drawn before the canvas is copied, or the
        // two pictures compared later would differ for that reason alone.
        waitUntil(d -> drawn("images").stream().anyMatch(src -> src.contains("provider=shading")) && drawn("fills").contains(DOTS));
        String png = (String) js("return document.querySelector('canvas').toDataURL();");
        // toDataURL gives data:image/png;base64,...; the part after the comma is decoded to PNG
        // bytes.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.substring(png.indexOf(',') + 1))));
    }

    @Test
    public void theGridLinesChangeNoPixelOffTheirRowsAndColumns() throws IOException {
        // the pointer off the map, so that no dot is highlighted
        new Actions(driver).moveToLocation(0, 0).perform();
        // dgln=false draws the map without grid lines; the same map with default settings then has
        // them.
        openMap("&dgln=false");
        BufferedImage off = drawnCanvas();
        openMap("");
        BufferedImage on = drawnCanvas();
        int w = on.getWidth(), h = on.getHeight();
        // rows and cols count, for each row and column, the pixels that differ between the two
        // pictures.
        int[] rows = new int[h], cols = new int[w];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (on.getRGB(x, y) != off.getRGB(x, y)) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        // a grid line changes its row or column across the map, two thirds of the canvas; the
        // contours' outlines stay as they were
        int elsewhere = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // A changed pixel is allowed when its row changed across at least a third of the
                // width or its column across a third of the height; on a 900 px wide canvas, for
                // example, a row needs 300 changed pixels.
                if (on.getRGB(x, y) != off.getRGB(x, y) && rows[y] < w / 3 && cols[x] < h / 3) {
                    elsewhere++;
                }
            }
        }
        assertEquals("pixels changed off the grid lines", 0, elsewhere);
    }

    @Test
    public void initialContoursComeWithTheMapUnlessRicIsFalse() {
        // This debug log line is written when contours come with the map.
        String initial = "//div[contains(text(),'contours. Populating collection')]";
        openMap("&debug=true");
        waitFor(By.xpath("//div[text()='Debug']")).click();
        waitFor(By.xpath(initial));

        openMap("&debug=true&ric=false");
        // The contours are waited for first, so the log line is checked for only after they are
        // drawn.
        waitUntil(d -> drawn("fills").stream().filter(BANDS::contains).count() >= 2);
        assertTrue(driver.findElements(By.xpath(initial)).isEmpty());
    }

    @Test
    public void viewportSortAndSelectionComeFromTheUrlAndBackForwardMoveBetweenStates() {
        // The hash gives viewport x=20000, y=0, w=h=30000, which the debug label shows as vp:
        // [20000,0 30000x30000]; doc=296 opens document DEMO00296, and the sort picks Date (oldest
        // first).
        openMap("&debug=true#vp-sel;mode=DOCUMENT;doc=296;r=0;type=CENTER;sort=DATE_ORDER_ASCENDING;x=20000;y=0;w=30000;h=30000");
        waitUntil(d -> debugLabel().contains("vp: [20000,0 30000x30000]"));
        waitUntil(d -> js("return document.querySelector('iframe[src*=\"DocumentServlet?id=DEMO00296\"]')") != null);
        assertEquals("Date (oldest first)", js("var s = document.querySelector('select'); return s.options[s.selectedIndex].text;"));

        click("Zoom in");
        // Zoom in divides the width by 1.5, so 30000 becomes 20000, and mode and sort stay in the
        // hash.
        waitForHash("w=20000");
        assertTrue(hash(), hash().contains("mode=DOCUMENT") && hash().contains("sort=DATE_ORDER_ASCENDING"));
        // Back and forward move between the two viewports, each read back from the debug label.
        driver.navigate().back();
        waitUntil(d -> debugLabel().contains("30000x30000"));
        driver.navigate().forward();
        waitUntil(d -> debugLabel().contains("20000x20000"));
    }

    /** Holds the OpenMap request back 1.5 s, so that the map answers after the presenters have loaded. */
    private static final String SLOW_MAP = "(function(){var send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.send=function(b){var x=this;"
            + "if(typeof b=='string'&&b.indexOf('OpenMap')>=0)setTimeout(function(){send.call(x,b);},1500);"
            + "else send.apply(x,arguments);};})();";

    @Test
    public void aSelectionFromTheUrlWaitsForAMapThatAnswersSlowly() {
        ChromeDriver chrome = (ChromeDriver) driver;
        // The identifier of the registered script lets the finally block remove it, so later tests
        // load without the delay.
        Object script = chrome.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument",
                Collections.<String, Object>singletonMap("source", SLOW_MAP)).get("identifier");
        try {
            uncaughtErrors();
            // Each load keeps this viewport and changes only the selection: a circle, a document,
            // a group, then a time-sliced contour over the whole map.
            String box = "#vp-sel;x=8000;y=30000;w=20000;h=20000;";
            load(box + "mode=CIRCLE;cx=15000;cy=46000;r=3000;type=CIRCLE");
            waitShown("Documents inside the circle: 35", true);
            // doc=2 opens DEMO00002, the number padded to five digits as with DEMO00296.
            load(box + "mode=DOCUMENT;doc=2;r=0;type=CENTER");
            waitUntil(d -> js("return document.querySelector('iframe[src*=\"DocumentServlet?id=DEMO00002\"]')") != null);
            load(box + "mode=GROUP;groups=0;topics=1");
            // A group with topics=1 comes back into the hash with op=SINGLE.
            waitForHash("op=SINGLE");
            load("#vp-sel;x=0;y=0;w=65535;h=65535;tsid=1;dr=19950101-20041231;mode=CONTOUR;contour=4;type=CONTOUR");
            waitShown("26 documents in the contour (time sliced)", true);
            // None of the four delayed openings has thrown in the page.
            assertEquals(Collections.emptyList(), uncaughtErrors());
        } finally {
            chrome.executeCdpCommand("Page.removeScriptToEvaluateOnNewDocument",
                    Collections.<String, Object>singletonMap("identifier", script));
        }
    }

    @Test
    public void aSliceFromTheUrlLightsItsLedAndClickingTheLedClearsIt() {
        // The hash selects slice 1, so the panel's LED reads A time slice is selected.
        openMap("#vp-sel;tsid=1;dr=20050101-20101231");
        click("Show the side panel");
        click("A time slice is selected");
        waitFor(By.cssSelector("[title='No time slice selected']"));
        // Zoom in rewrites the hash (65535 / 1.5 = 43690), and the cleared slice is no longer in
        // it.
        click("Zoom in");
        waitForHash("w=43690");
        assertFalse(hash(), hash().contains("tsid"));
    }

    @Test
    public void panelsShowAndHideByHeadersButtonsAndKeysAndTheTopicLedClearsTheTopics() {
        openMap("");
        // Coral is a row of the Topics panel; hidden at first, it is visible once the side panel
        // opens.
        assertFalse(shown("Coral"));
        click("Show the side panel");
        waitShown("Coral", true);
        waitFor(By.xpath("//div[text()='Groups']")).click();
        // Combine: belongs to the Groups panel, and opening that panel hides the Topics rows.
        waitShown("Combine:", true);
        assertFalse(shown("Coral"));
        waitFor(By.xpath("//div[text()='Topics']")).click();
        waitShown("Coral", true);
        click("Hide the side panel");
        waitShown("Coral", false);

        ctrl("g");
        waitShown("Combine:", true);
        ctrl("i");
        waitShown("Coral", true);
        ctrl("i");
        waitShown("Coral", false);
        // with nothing selected, the table lists every document of the map
        ctrl("d");
        waitShown("1-10 of 300", true);
        click("Hide the document table");
        waitShown("Summary", false);

        // the LEDs sit in the stack headers, seen with the side panel open; its button shows the
        // panel it hid, also once the table has been hidden after it
        click("Show the side panel");
        waitShown("Coral", true);
        waitFor(By.xpath("//div[text()='Coral']")).click();
        click("Topics are selected");
        waitFor(By.cssSelector("[title='No topics selected']"));
    }

    @Test
    public void withArpFalsePanelsLoadButStayHidden() {
        openMap("&arp=false&debug=true");
        ctrl("i");
        waitUntil(d -> (Boolean) js("return document.body.textContent.indexOf('Presenter loaded topics') >= 0;"));
        assertFalse(shown("Coral"));
    }

    @Test
    public void debugShowsTheLogEntryAndTheCoordinateLabel() {
        openMap("&debug=true");
        waitFor(By.xpath("//div[text()='Debug']")).click();
        waitFor(By.xpath("//div[contains(text(),'Opening map demo')]"));
        String label = debugLabel();
        // At full view the viewport is [0,0 65535x65535]; cur holds the pointer's position.
        assertTrue(label, label.matches(".*cur: \\[\\d+,\\d+\\].*vp: \\[0,0 65535x65535\\].*"));
        // A new pointer position at (900, 500) must change the label read at (700, 500).
        new Actions(driver).moveToLocation(900, 500).perform();
        waitUntil(d -> !waitFor(By.xpath("//div[contains(text(),'cur: [')]")).getText().equals(label));

        // sdl=true shows the coordinate label without the Debug panel header.
        openMap("&sdl=true");
        assertTrue(debugLabel().contains("cur: ["));
        assertTrue(driver.findElements(By.xpath("//div[text()='Debug']")).isEmpty());
    }

    @Test
    public void panAndZoomFetchTheNewWindowAndUpdateTheUrl() {
        openMap("");
        // Vaccine is not drawn at full view; it is a label of the smaller window, fetched after
        // the second zoom.
        assertFalse(drawn("texts").contains("Vaccine"));
        click("Zoom in");
        // Each Zoom in divides the width by 1.5: 65535 gives 43690, then 29126.7, rounded to
        // 29127.
        waitForHash("w=43690");
        click("Zoom in");
        waitForHash("w=29127");
        // a regional label of the smaller window, fetched for it
        waitUntil(d -> drawn("texts").contains("Vaccine"));

        // rgb(201, 221, 176) is SEA, so the drag starts on a sea pixel.
        List<Long> sea = pixel(201, 221, 176);
        String before = hash();
        // Three steps of (-40, -20) drag the map by (-120, -60); the hash changes, but the width
        // stays 29127.
        new Actions(driver).moveToLocation(sea.get(0).intValue(), sea.get(1).intValue()).clickAndHold()
                .moveByOffset(-40, -20).moveByOffset(-40, -20).moveByOffset(-40, -20).release().perform();
        waitUntil(d -> !hash().equals(before));
        assertTrue(hash(), hash().contains("w=29127"));

        sea = pixel(201, 221, 176);
        // A 100 px wheel step divides the width by 1.2, from 29127 to about 24272.5; the check
        // allows 2 units for rounding.
        new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(sea.get(0).intValue(), sea.get(1).intValue()), 0, 100).perform();
        waitUntil(d -> Math.abs(width() - 29127 / 1.2) < 2);
        sea = pixel(201, 221, 176);
        // A double click divides it by 1.5 more, to about 16181.7.
        new Actions(driver).moveToLocation(sea.get(0).intValue(), sea.get(1).intValue()).doubleClick().perform();
        waitUntil(d -> Math.abs(width() - 29127 / 1.2 / 1.5) < 2);
        click("Full view");
        // Full view goes back to the whole map, 0,0 to 65535.
        waitForHash("x=0;y=0;w=65535;h=65535");
    }

    @Test
    public void theFourMouseModesByToggleAndKeys() {
        openMap("");
        assertEquals("true", pressed("Navigate"));
        // The mode buttons act as one toggle group: pressing one releases Navigate.
        click("Rectangle selection");
        assertEquals("true", pressed("Rectangle selection"));
        assertEquals("false", pressed("Navigate"));
        // Ctrl with each key selects its mode; n comes last, so Edit labels is released at the
        // end.
        String[][] keys = {{"r", "Free-hand selection"}, {"l", "Edit labels"}, {"e", "Rectangle selection"}, {"n", "Navigate"}};
        for (String[] key : keys) {
            ctrl(key[0]);
            assertEquals(key[1], "true", pressed(key[1]));
        }
        assertEquals("false", pressed("Edit labels"));
    }

    @Test
    public void hoveringADocumentShowsItsSummaryAndArrowKeysMoveTheHighlight() {
        openMap("&sdsit=true");
        // The first dot found away from the edges is hovered until its summary frame exists and a
        // pixel of colour (255, 230, 0) is drawn.
        List<Long> dot = pixel(32, 32, 32);
        waitUntil(d -> {
            hover(dot);
            return tooltipFrame() != null && pixel(255, 230, 0) != null;
        });
        WebElement frame = driver.findElement(By.cssSelector("iframe[src*='summary=1']"));
        driver.switchTo().frame(frame);
        // The summary's body must have loaded more than 20 characters of text.
        waitUntil(d -> d.findElement(By.tagName("body")).getText().length() > 20);
        driver.switchTo().defaultContent();

        // a click on the dot gives the map the keyboard; the details it opens move the map, so a
        // dot (dimmed beside the selected one) is hovered again once they are shown
        new Actions(driver).moveToLocation(dot.get(0).intValue(), dot.get(1).intValue()).click().perform();
        // The details frame is a DocumentServlet frame without summary=1.
        waitUntil(d -> !d.findElements(By.cssSelector("iframe[src*='DocumentServlet?id=']:not([src*='summary=1'])")).isEmpty());
        String first = waitUntil(d -> {
            List<Long> again = pixel(140, 140, 140);
            if (again == null) {
                return null;
            }
            hover(again);
            return tooltipFrame();
        });
        // The right and down arrows move the highlight to other documents, each change seen as a
        // new summary src.
        new Actions(driver).sendKeys(Keys.ARROW_RIGHT).perform();
        waitUntil(d -> tooltipFrame() != null && !tooltipFrame().equals(first));
        String second = tooltipFrame();
        new Actions(driver).sendKeys(Keys.ARROW_DOWN).perform();
        waitUntil(d -> !tooltipFrame().equals(second));
    }

    @Test
    public void anEditedLabelIsSavedAndUndoRedoRestoreAndReapplyIt() {
        openMap("&sls=true");
        click("Edit labels");
        WebElement editor = openLabelEditor();
        // with sls the editor shows the scores too, so the label can be put back as it was
        String original = editor.getAttribute("value");
        // The first word is the text up to the first newline, space or [, so "Reef [..." gives
        // Reef.
        String first = original.split("[\\n \\[]")[0];
        try {
            // Ctrl+A replaces the whole text; the newline makes Fresh and Name two separate drawn
            // texts.
            editor.sendKeys(Keys.chord(Keys.CONTROL, "a"), "Fresh\nName");
            // Emptying the recorded texts before each step means the next wait sees only what is
            // drawn after it.
            js("drawn.texts = {};");
            // A click on the map title, outside the editor, ends the edit.
            waitFor(By.xpath("//div[text()='Demo map']")).click();
            waitUntil(d -> drawn("texts").contains("Fresh"));
            // The undo button's title names the last action.
            assertEquals("Undo edit label", driver.findElement(By.cssSelector("[title^='Undo']")).getAttribute("title"));

            js("drawn.texts = {};");
            click("Undo edit label");
            waitUntil(d -> drawn("texts").contains(first));
            js("drawn.texts = {};");
            // Ctrl+Y redoes and Ctrl+Z undoes, like the two buttons.
            ctrl("y");
            waitUntil(d -> drawn("texts").contains("Fresh"));
            js("drawn.texts = {};");
            ctrl("z");
            waitUntil(d -> drawn("texts").contains(first));
            js("drawn.texts = {};");
            click("Redo edit label");
            waitUntil(d -> drawn("texts").contains("Fresh"));

            // the server has the new text
            openMap("&sls=true");
            assertTrue(drawn("texts").containsAll(Arrays.asList("Fresh", "Name")));
            assertFalse(drawn("texts").contains(first));

            // a line past the limit is cut and ends the edit, which undo takes back
            click("Edit labels");
            uncaughtErrors();
            // The line is 64 characters with its trailing space, 65 with the x; only the first 63,
            // up to "lagoons", are drawn.
            String line = "Coral reef monitoring across the northern shelf and its lagoons ";
            openLabelEditor().sendKeys(Keys.chord(Keys.CONTROL, "a"), line + "x");
            waitUntil(d -> drawn("texts").contains(line.substring(0, 63)));
            assertEquals(Collections.emptyList(), uncaughtErrors());
            ctrl("z");
            waitUntil(d -> drawn("texts").contains("Fresh"));
        } finally {
            // However the test ends, the label is set back to its original text so that later runs
            // find it as it was.
            openMap("&sls=true");
            click("Edit labels");
            editor = openLabelEditor();
            editor.sendKeys(Keys.chord(Keys.CONTROL, "a"), original);
            waitFor(By.xpath("//div[text()='Demo map']")).click();
            waitUntil(d -> drawn("texts").contains(first));
        }
    }

    @Test
    public void theSvgRenderersDrawEveryLayerAndTheUrlPicksThem() {
        // The script reports each layer found in the first svg: sea as rgb(201,221,176), a contour
        // band as rgb(162,199,133), the shading image, dots as use elements or rgb(32,32,32)
        // paths, and the label Reef; all five must be present.
        String layers = "var s = document.querySelector('svg'); if (!s) return '';"
                + " var has = function(q) { return s.querySelector(q) ? 1 : 0; };"
                + " return [has('path[fill=\"rgb(201,221,176)\"]') ? 'sea' : '', has('path[fill=\"rgb(162,199,133)\"]') ? 'contours' : '',"
                + " has('image') && s.querySelector('image').outerHTML.indexOf('provider=shading') > 0 ? 'shading' : '',"
                + " has('use') || has('path[fill=\"rgb(32,32,32)\"]') ? 'dots' : '',"
                + " s.textContent.indexOf('Reef') >= 0 ? 'labels' : ''].join(' ');";
        String[][] renderers = {{"svg", "SvgGraphics"}, {"xmlsvg", "XmlSvgGraphics"}};
        for (String[] renderer : renderers) {
            // graphics picks the renderer, whose class name ends the debug label after g:.
            open("Themescape.html?mapid=demo&debug=true&graphics=" + renderer[0]);
            waitUntil(d -> "sea contours shading dots labels".equals(js(layers)));
            assertTrue(debugLabel().endsWith("g:" + renderer[1]));
        }
    }
}
