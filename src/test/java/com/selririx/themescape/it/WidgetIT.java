/*
 * Browser tests that open the widget example page and drive its window.api object through injected
 * script, then check the outcome in the DOM, the URL hash or counters the script leaves on window.
 * API callbacks are routed into window globals (selected, fetched, opened) that are reset to null
 * first and then polled by waitForJs. A callback called with no argument stores 'ok', and one
 * called with a message stores that message, so the tests can assert either. Each test starts with
 * openWidget. The helpers cover title lookups, the pager text and opening the document table.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * The widget example page, whose script drives the JavaScript API (window.api).
 */
public class WidgetIT extends BrowserTestBase {

    /**
     * Bare expression, with no return of its own, so callers prefix "return " or append a
     * comparison, as in RED_PIXELS + " > 100" passed to waitForJs. It sums over every canvas,
     * starting from 0, the pixels whose red is above 200 while green and blue are both below 80.
     * For example, (230, 40, 30) counts but (230, 90, 30) does not.
     */
    private static final String RED_PIXELS = "Array.prototype.reduce.call(document.querySelectorAll('canvas'), function (n, c) {"
            + " var d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data;"
            + " for (var i = 0; i < d.length; i += 4) if (d[i] > 200 && d[i + 1] < 80 && d[i + 2] < 80) n++; return n; }, 0)";

    /** Opens the example page and waits until its openMap callback has run. */
    private static void openWidget() {
        open("Widget.html");
        // Strict comparison: only the literal true set by the page's openMap callback ends the
        // wait.
        waitForJs("window.mapOpened === true");
        // The title is waited for as well, so the map view is on screen before a test touches it.
        waitFor(By.xpath("//div[text()='Demo map']"));
    }

    /** Waits until the script expression is truthy and returns its value. */
    private static Object waitForJs(final String expr) {
        // Only null and false count as not yet. Any other value, including 0 or an empty string,
        // is handed back as the result.
        return waitUntil(d -> {
            // The prefix makes expr a single expression, not a statement list.
            Object v = js("return " + expr);
            return v == null || Boolean.FALSE.equals(v) ? null : v;
        });
    }

    private static boolean shown(By by) {
        // findElements is used so that a missing element counts as not shown instead of throwing;
        // only the first match is checked.
        List<WebElement> found = driver.findElements(by);
        return !found.isEmpty() && found.get(0).isDisplayed();
    }

    private static By title(String title) {
        return By.cssSelector("[title='" + title + "']");
    }

    private static String pager() {
        // Looks for leaf elements (no child elements) that are rendered (offsetParent set) and
        // whose whole text reads like "11-20 of 300". It returns the first one's text, or null if
        // there is none.
        return (String) js("var t = Array.prototype.filter.call(document.querySelectorAll('*'), function (e) {"
                + " return e.children.length == 0 && e.offsetParent && /^\\d+-\\d+ of \\d+$/.test(e.textContent); });"
                + "return t.length ? t[0].textContent : null;");
    }

    /** Selects documents by id through the API and waits for its callback. */
    private static void select(String ids) {
        // ids is pasted verbatim into a JavaScript array literal, so callers quote each id, e.g.
        // "'DEMO00001', 'DEMO00002'". Nulling window.selected first stops a value left by an
        // earlier call from ending the wait.
        js("window.selected = null; api.getSelection().select([" + ids + "], true,"
                + " function (m) { window.selected = arguments.length ? m : 'ok'; });");
        // Asserting 'ok' makes any error message from the callback show up in the failure.
        assertEquals("ok", waitForJs("window.selected"));
    }

    /** Fetches the next items of window.cursor, adds their ids to window.ids and returns the callback's result. */
    private static String fetchNext(int n) {
        // The count goes in as arguments[0] rather than being concatenated. Results are pushed
        // onto window.ids only on success. Callers must have set window.cursor and window.ids
        // first.
        js("window.fetched = null; cursor.fetchNext(arguments[0], function (m) { window.fetched = arguments.length ? m : 'ok';"
                + " if (!arguments.length) cursor.getFetchResults().forEach(function (i) { ids.push(i.getId()); }); });", n);
        // Returns 'ok' on success or the callback's message, e.g. "End of the cursor".
        return (String) waitForJs("window.fetched");
    }

    /** Selects a document through the API, cancels the group popup, and opens the document table on all documents. */
    private static void showTheDocumentTable() {
        select("'DEMO00001'");
        // Selecting through the API brings up a popup whose Cancel button has to be dismissed
        // before the toolbar can be clicked.
        waitFor(By.xpath("//button[text()='Cancel']")).click();
        waitFor(title("Show the document table")).click();
        // Waiting for the exact first-page text means every caller starts on rows 1-10 of all 300
        // documents.
        waitUntil(d -> "1-10 of 300".equals(pager()) ? true : null);
    }

    @Test
    public void theWidgetPageOpensTheMapWithItsToolbarAndPanels() {
        openWidget();
        for (String tool : new String[]{"Options", "Publish", "Snapshot", "Print"}) {
            assertTrue(tool, waitFor(title(tool)).isDisplayed());
        }
        assertFalse("search_feature is not set", shown(title("Search")));
        driver.findElement(title("Show the side panel")).click();
        waitFor(By.xpath("//div[text()='Groups']")).click();
        waitFor(title("Coral reefs"));
        driver.findElement(title("Zoom in")).click();
        // In the hash, w=65535 is the full view (zoomOut and zoomReset below return to it) and
        // w=43690 is one zoom step in.
        waitForJs("location.hash.indexOf('w=43690') > 0");
    }

    @Test
    public void openMapReportsAnUnknownMapToItsCallbackAndKeepsTheOpenMap() {
        openWidget();
        js("api.openMap('nope', function (m) { window.opened = arguments.length ? m : 'ok'; });");
        assertEquals("Unknown map id: nope", waitForJs("window.opened"));
        // Resetting window.opened keeps the earlier error text from satisfying this wait.
        js("window.opened = null; api.openMap('demo', function (m) { window.opened = arguments.length ? m : 'ok'; });");
        assertEquals("ok", waitForJs("window.opened"));
        // The title still being shown after the failed call and the reopen shows the map stayed
        // open.
        assertTrue(shown(By.xpath("//div[text()='Demo map']")));
    }

    @Test
    public void statusMessageBaseSkinAndHistory() {
        openWidget();
        js("api.setStatusMessage('Hello from the host'); api.setBaseSkin('host.css');");
        waitFor(By.xpath("//div[text()='Hello from the host']"));
        // Exactly one BASE_SKIN element: setting the skin replaces the link rather than adding a
        // second.
        assertEquals(1L, js("return document.querySelectorAll('#BASE_SKIN').length;"));
        // href reads back as an absolute URL, hence endsWith instead of equals.
        assertTrue(((String) js("return document.getElementById('BASE_SKIN').href;")).endsWith("/host.css"));

        js("api.getViewport().zoomIn();");
        waitForJs("location.hash.indexOf('w=43690') > 0");
        js("api.getViewport().zoomOut();");
        waitForJs("location.hash.indexOf('w=65535') > 0");
        // goBack and goForward retrace the hash states set by zoomIn and zoomOut, so history
        // follows view changes.
        js("api.goBack();");
        waitForJs("location.hash.indexOf('w=43690') > 0");
        js("api.goForward();");
        waitForJs("location.hash.indexOf('w=65535') > 0");
    }

    @Test
    public void attachToAnElementAndResizeWithIt() {
        openWidget();
        // The box is placed at 50,60 with size 900x700; api.attach moves the map into it.
        js("var b = document.createElement('div'); b.id = 'box';"
                + "b.style.cssText = 'position:absolute;left:50px;top:60px;width:900px;height:700px';"
                + "document.body.appendChild(b); api.attach('box');");
        waitForJs("document.querySelector('#box > div') && document.querySelector('#box > div').offsetWidth == 900");
        assertEquals(700L, js("return document.querySelector('#box > div').offsetHeight;"));
        // The size checks that follow do not wait, so they rely on onResize laying out the map
        // before it returns.
        js("var b = document.getElementById('box'); b.style.width = '1100px'; b.style.height = '800px'; api.onResize();");
        assertEquals(1100L, js("return document.querySelector('#box > div').offsetWidth;"));
        assertEquals(800L, js("return document.querySelector('#box > div').offsetHeight;"));
        // Zooming still updates the hash after the map has moved into the box.
        driver.findElement(title("Zoom in")).click();
        waitForJs("location.hash.indexOf('w=43690') > 0");
    }

    @Test
    public void undoManagerUndoesAndRedoesALabelEdit() {
        openWidget();
        // The counter starts at 0 here, so the final count covers the edit, the undo, the redo and
        // the second undo.
        js("api.getViewport().setMouseMode('LABEL_EDIT');"
                + "window.commands = 0; api.getUndoManager().setStateHandler(function () { window.commands++; });");
        // a label under the pointer turns the map's cursor into a text cursor; click such points until one edits
        @SuppressWarnings("unchecked")
        List<List<Long>> points = (List<List<Long>>) waitForJs("(function () {"
                + " var g = document.elementFromPoint(700, 500), r = g.getBoundingClientRect(), p = [];"
                + " for (var y = Math.round(r.top) + 60; y < r.bottom - 10; y += 5) for (var x = Math.round(r.left) + 60; x < r.right - 10; x += 5) {"
                + "  g.dispatchEvent(new MouseEvent('mousemove', {clientX: x, clientY: y, bubbles: true}));"
                + "  if (getComputedStyle(g).cursor == 'text') p.push([x, y]); } return p.length ? p : null; })()");
        List<Long> at = null;
        // Tries every 20th candidate point and stops once a textarea editor appears. at keeps the
        // point that was last clicked so the same label can be reopened later.
        for (int i = 0; i < points.size() && driver.findElements(By.tagName("textarea")).isEmpty(); i += 20) {
            at = points.get(i);
            new Actions(driver).moveToLocation(at.get(0).intValue(), at.get(1).intValue()).click().perform();
        }
        WebElement editor = waitFor(By.tagName("textarea"));
        String oldText = editor.getAttribute("value");
        // Ctrl+A selects the old text so typing replaces it.
        editor.sendKeys(Keys.chord(Keys.CONTROL, "a"), "Renamed");
        // Blurring the editor commits the edit, which then shows up as an undoable command.
        js("arguments[0].blur();", editor);
        waitForJs("api.getUndoManager().hasUndo()");
        assertEquals("Edit label", js("return api.getUndoManager().getUndoableCommandName();"));
        assertEquals(false, js("return api.getUndoManager().hasRedo();"));

        js("api.getUndoManager().undo();");
        // isBusy is checked too, so the next call is not made while the undo is still running.
        waitForJs("api.getUndoManager().hasRedo() && !api.getUndoManager().isBusy()");
        assertEquals(false, js("return api.getUndoManager().hasUndo();"));
        assertEquals("Edit label", js("return api.getUndoManager().getRedoableCommandName();"));
        js("api.getUndoManager().redo();");
        waitForJs("api.getUndoManager().hasUndo() && !api.getUndoManager().isBusy()");
        assertEquals(false, js("return api.getUndoManager().hasRedo();"));
        js("api.getUndoManager().undo();");
        waitForJs("api.getUndoManager().hasRedo() && !api.getUndoManager().isBusy()");
        assertEquals(8L, js("return window.commands;"));

        // After the final undo, reopening the same label must show its original text.
        new Actions(driver).moveToLocation(at.get(0).intValue(), at.get(1).intValue()).click().perform();
        assertEquals(oldText, waitFor(By.tagName("textarea")).getAttribute("value"));
    }

    @Test
    public void viewportZoomsSwitchesMouseModesAndHidesItsTools() {
        openWidget();
        js("api.getViewport().zoom(2);");
        // zoom(2) gives w=32768, half of the full view's 65535 rounded up.
        waitForJs("location.hash.indexOf('w=32768') > 0");
        js("api.getViewport().zoomReset();");
        waitForJs("location.hash.indexOf('w=65535') > 0");

        // The modes come back in this fixed order as a comma-joined string.
        assertEquals("NAVIGATION,SIMPLE_SELECTION,FREE_SELECTION,LABEL_EDIT", js("return api.getViewport()"
                + ".getAvailableMouseModes().map(function (o) { return o.getValue(); }).join();"));
        js("window.modes = 0; api.getViewport().setMouseModeHandler(function () { window.modes++; });"
                + "api.getViewport().setMouseMode('FREE_SELECTION');");
        assertEquals("Free-hand selection", js("return api.getViewport().getMouseMode().getName();"));
        // One setMouseMode call fires the handler exactly once.
        assertEquals(1L, js("return window.modes;"));
        // The toolbar mirrors the current mode through aria-pressed on its buttons.
        assertEquals("true", driver.findElement(title("Free-hand selection")).getAttribute("aria-pressed"));
        assertEquals("false", driver.findElement(title("Navigate")).getAttribute("aria-pressed"));

        js("var v = api.getViewport(); v.getZoomVisibility().setVisible(false);"
                + "v.getMouseModeVisibility().setVisible(false); v.getTitleVisibility().setVisible(false);");
        assertFalse(shown(title("Zoom in")));
        assertFalse(shown(title("Navigate")));
        assertFalse(shown(By.xpath("//div[text()='Demo map']")));
        assertEquals(false, js("return api.getViewport().getZoomVisibility().isVisible();"));
    }

    @Test
    public void layoutManagerSizesDocksAndAddsTools() {
        openWidget();
        // The Zoom in button's top is measured first so the later checks can compare offsets
        // against it.
        long top = (Long) js("return Math.round(document.querySelector(\"[title='Zoom in']\").getBoundingClientRect().top);");
        js("window.layouts = 0; var root = api.getLayoutManager().getRoot();"
                + "root.setStateHandler(function () { window.layouts++; }); root.getNorth().setSize(72);");
        assertEquals(72.0, ((Number) js("return api.getLayoutManager().getRoot().getNorth().getSize();")).doubleValue(), 0);
        assertEquals(1L, js("return window.layouts;"));
        // Setting the root's north part to 72 moves the Zoom in button down by 40 px and fires the
        // state handler once.
        assertEquals(top + 40, js("return Math.round(document.querySelector(\"[title='Zoom in']\").getBoundingClientRect().top);"));

        js("var b = document.createElement('div'); b.textContent = 'Host banner'; document.body.appendChild(b);"
                + "var n = api.getLayoutManager().getViewport().getNorth(); n.setElement(b); n.setSize(30);");
        waitFor(By.xpath("//div[text()='Host banner']"));
        // No direct child of body holds the banner any more: setElement moved it into the layout.
        assertEquals(false, js("return Array.prototype.some.call(document.body.children, function (e) {"
                + " return e.textContent == 'Host banner'; });"));
        // The viewport's north part, set to 30, pushes the button down by a further 14 px.
        assertEquals(top + 40 + 14, js("return Math.round(document.querySelector(\"[title='Zoom in']\").getBoundingClientRect().top);"));

        js("var lm = api.getLayoutManager(); window.clicks = 0;"
                + "var t = lm.addTool('clear.cache.gif'); t.setTitle('Host tool'); t.setClickHandler(function () { window.clicks++; });"
                + "lm.addMenuButton('<b>Host menu</b>');"
                + "lm.getFeatureTool('print_feature').getVisibility().setVisible(false);"
                + "lm.getFeatureTool('publish_feature').getEnabled().setEnabled(false);");
        driver.findElement(title("Host tool")).click();
        assertEquals(1L, js("return window.clicks;"));
        assertTrue(shown(By.xpath("//button/b[text()='Host menu']")));
        assertFalse(shown(title("Print")));
        assertTrue(driver.findElement(title("Publish")).getAttribute("class").contains("disabled"));
        // An unknown feature name yields null rather than an error.
        assertNull(js("return api.getLayoutManager().getFeatureTool('nope');"));

        showTheDocumentTable();
        WebElement topic = waitFor(By.xpath("//th[text()='Topic']"));
        int x = topic.getLocation().getX();
        // The column at index 3 is the one headed Date, as the width check below shows.
        js("api.getLayoutManager().getDocSplit().getEast().setSize(480);"
                + "api.getLayoutManager().getDocTableColumnLayout().getColumn(3).setWidth('200px');"
                + "api.getLayoutManager().getDocSummaryColumnLayout().setEmptyDataMessage('Nothing chosen');");
        // Widening the east side of the doc split to 480 shifts the Topic header left by 200 px.
        assertEquals(x - 200, topic.getLocation().getX());
        assertEquals(200, driver.findElement(By.xpath("//th[text()='Date']")).getSize().getWidth());
        waitFor(By.xpath("//div[text()='Nothing chosen']"));
    }

    @Test
    public void selectionSelectsByIdsAndSwitchesModes() {
        openWidget();
        // with nothing selected, the selection holds every document of the map
        waitForJs("api.getSelection().getSize() == 300");
        assertEquals("All 300 documents on the map", js("return api.getSelection().getStatus();"));
        // a second handler replaces the first
        js("window.earlier = 0; api.getSelection().setStateHandler(function () { window.earlier++; });"
                + "window.changes = 0; api.getSelection().setStateHandler(function () { window.changes++; });");
        select("'DEMO00001', 'DEMO00002', 'DEMO00003'");
        waitFor(By.xpath("//div[text()='Group Properties']"));
        waitForJs("window.changes > 0");
        // The replaced handler never fires.
        assertEquals(0L, js("return window.earlier;"));
        assertEquals("3 documents in group Topic Index Search", js("return api.getSelection().getStatus();"));
        assertEquals(3L, js("return api.getSelection().getSize();"));
        assertEquals("GROUP", js("return api.getSelection().getMode().getValue();"));

        // Switching the mode to ALL and back to GROUP changes the status text each time, without
        // selecting again.
        js("api.getSelection().setMode('ALL');");
        waitForJs("api.getSelection().getStatus() == 'All 300 documents on the map'");
        js("api.getSelection().setMode('GROUP');");
        waitForJs("api.getSelection().getStatus() == '3 documents in group Topic Index Search'");
        // ids that match nothing leave the selection as it is
        select("'NOPE'");
        // select still passes, because its callback reported 'ok', yet the size stays at 3.
        assertEquals(3L, js("return api.getSelection().getSize();"));
    }

    @Test
    public void selectionCursorFetchesTheSelectedDocuments() {
        openWidget();
        select("'DEMO00001', 'DEMO00002', 'DEMO00003'");
        // select's callback comes before the group is selected
        waitForJs("api.getSelection().getSize() == 3");
        js("window.cursor = api.getSelection().getCursor(); window.ids = [];");
        // With three documents and pages of two, the first fetch leaves hasNext true and the
        // second fetch, which returns the last one, leaves it false.
        assertEquals("ok", fetchNext(2));
        assertEquals(2L, js("return cursor.getFetchResults().length;"));
        assertEquals(true, js("var i = cursor.getFetchResults()[0]; return i.getX() > 0 && i.getDate() > 19000000"
                + " && i.getTitle().length > 0 && cursor.hasNext();"));
        assertEquals("ok", fetchNext(2));
        assertEquals(false, js("return cursor.hasNext();"));
        // Sorting the ids first makes the check independent of the order in which the cursor
        // returns them.
        assertEquals("DEMO00001,DEMO00002,DEMO00003", js("return ids.sort().join();"));
        // A fetch past the end reports through the callback rather than throwing.
        assertEquals("End of the cursor", fetchNext(2));
        // A fresh cursor is taken, so the oversized request is judged on its own.
        js("window.cursor = api.getSelection().getCursor();");
        assertTrue(fetchNext(100000).startsWith("Requested count is over the allowed limit"));
    }

    @Test
    public void selectionSortReordersTheDocumentTable() {
        openWidget();
        showTheDocumentTable();
        js("api.getSelection().setSort('DATE_ORDER_DESCENDING');");
        assertEquals("Date (newest first)", js("return api.getSelection().getSort().getName();"));
        WebElement sortBox = waitFor(By.xpath("//select[option[text()='Date (newest first)']]"));
        assertEquals("Date (newest first)", js("return arguments[0].options[arguments[0].selectedIndex].text;", sortBox));
        // Collects the text of every visible cell shaped like yyyy-mm-dd. It needs exactly 10 such
        // cells and their order must match a reversed string sort, and yyyy-mm-dd strings sort the
        // same way as the dates they hold.
        waitForJs("(function () { var d = Array.prototype.map.call(document.querySelectorAll('td'), function (c) {"
                + " return c.offsetParent && /^\\d{4}-\\d\\d-\\d\\d$/.test(c.textContent.trim()) ? c.textContent.trim() : null; })"
                + ".filter(function (t) { return t; }); return d.length == 10 && d.join() == d.slice().sort().reverse().join(); })()");
    }

    @Test
    public void selectionPageMovesTheDocumentTablePage() {
        openWidget();
        showTheDocumentTable();
        js("window.earlier = 0; api.getSelectionPage().setStateHandler(function () { window.earlier++; });"
                + "window.pages = 0; api.getSelectionPage().setStateHandler(function () { window.pages++; });"
                + "api.getSelectionPage().requestNext();");
        // requestNext moves the table from rows 1-10 to 11-20.
        waitUntil(d -> "11-20 of 300".equals(pager()) ? true : null);
        // The first row index is zero-based: the second page of ten starts at 10.
        assertEquals(10L, js("return api.getSelectionPage().getFirstRowIndex();"));
        assertEquals(10L, js("return api.getSelectionPage().getRowCount();"));
        waitForJs("api.getSelectionPage().hasPrev() && api.getSelectionPage().hasNext()");
        assertTrue((Long) js("return window.pages;") > 0);
        assertEquals(0L, js("return window.earlier;"));

        js("window.fetched = null; api.getSelectionPage().fetch(function (m) { window.fetched = arguments.length ? m : 'ok'; });");
        assertEquals("ok", waitForJs("window.fetched"));
        String firstTitle = (String) js("return api.getSelectionPage().getFetchResults()[0].getTitle();");
        // The first fetched title must appear as a cell's title attribute in the table, tying the
        // API page to the table rows.
        waitFor(By.xpath("//td//div[@title=\"" + firstTitle + "\"]"));

        // on the last page, a further requestNext stays there
        click(By.cssSelector("img[aria-label='Last page']"));
        waitUntil(d -> "291-300 of 300".equals(pager()) ? true : null);
        uncaughtErrors();
        // On the last page, requestNext must leave the pager where it is and raise no uncaught
        // script error.
        js("api.getSelectionPage().requestNext();");
        assertEquals("291-300 of 300", pager());
        assertEquals(Collections.emptyList(), uncaughtErrors());

        js("window.pages = 0; api.getSelectionPage().requestFirst();");
        waitUntil(d -> "1-10 of 300".equals(pager()) ? true : null);
        waitForJs("!api.getSelectionPage().hasPrev()");
        // the top-ten pins (red placeholder art) show on the map from its next drawing on
        assertEquals(0L, js("return " + RED_PIXELS));
        // Making the pins visible only takes effect on the next drawing, so zoomIn is called to
        // force one.
        js("window.pages = 0; api.getSelectionPage().getPinsVisibility().setVisible(true); api.getViewport().zoomIn();");
        // Counted right after both calls, the page handler has fired exactly once.
        assertEquals(1L, js("return window.pages;"));
        waitForJs(RED_PIXELS + " > 100");
    }

    @Test
    public void helpOpensTheHelpPageOnlyWhenTheParameterIsSet() {
        openWidget();
        String main = driver.getWindowHandle();
        driver.findElement(By.linkText("Help")).click();
        // The Help link opens a second window; the loop below switches to whichever handle is not
        // the main one.
        waitUntil(d -> d.getWindowHandles().size() > 1 ? true : null);
        for (String handle : driver.getWindowHandles()) {
            if (!handle.equals(main)) {
                driver.switchTo().window(handle);
            }
        }
        waitUntil(d -> d.getCurrentUrl().endsWith("/help.html") ? true : null);
        assertEquals("Themescape help", driver.getTitle());
        // The help window is closed and control returns to the main window before the plain page
        // is checked.
        driver.close();
        driver.switchTo().window(main);

        // Opening the map page directly, without the widget page, leaves the Help link hidden.
        open("Themescape.html?mapid=demo");
        waitFor(By.xpath("//div[text()='Demo map']"));
        assertFalse(shown(By.linkText("Help")));
    }
}
