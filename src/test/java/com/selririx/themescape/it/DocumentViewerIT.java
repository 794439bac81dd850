/*
 * Drives the document table, the Details tab, the topic summaries and the export of the demo map
 * in the class's one shared browser. Each test calls openAndSelect, which loads the page, records
 * the main window in main, waits for the dots and then sets the URL's history token to pick a
 * circle of 46 documents or two groups. Later checks read the live page through the ROWS, PIXELS
 * and DOC_FRAME scripts inside waitUntil, because the table, canvas and document frame redraw
 * asynchronously. Windows a test opens are left to closeOtherWindows, which runs after each test
 * and returns the driver to main.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

/**
 * The document table, its details, the topic summaries and the export, on a circle of 46
 * documents around the first hill of the demo map.
 */
public class DocumentViewerIT extends BrowserTestBase {

    /**
     * History token for the circle selection; the sort test builds a variant by dropping its first
     * seven characters, the "vp-sel;" prefix, and putting a sort field in front of the rest.
     */
    private static final String CIRCLE = "vp-sel;mode=CIRCLE;cx=14000;cy=16000;r=4000;type=CIRCLE";

    /**
     * Keeps each table row that is visible, has more than three cells and a non-empty title in its
     * third cell, and returns its title, its fourth-cell text (the date) and the colour of the
     * third cell's span; offsetParent drops rows on hidden tabs, which is the filter rowsAnyTab
     * strips out.
     */
    private static final String ROWS = "return [...document.querySelectorAll('tr[__gwt_row]')]"
            + ".filter(t => t.offsetParent && t.cells.length > 3 && t.cells[2].querySelector('div[title]:not([title=\"\"])'))"
            + ".map(t => [t.cells[2].querySelector('div[title]').title,"
            + " t.cells[3].innerText.trim(), t.cells[2].querySelector('span').style.color]);";

    /** Counts the canvas pixels of one colour, or finds a dot of it: the centre of a 5x5 patch. */
    private static final String PIXELS = "const c = [...document.querySelectorAll('canvas')].find(c => c.width);"
            + " if (!c) return arguments[3] ? null : 0; const d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data; const r = c.getBoundingClientRect();"
            + " const at = (x, y) => { const i = (y * c.width + x) * 4; return d[i] == arguments[0] && d[i + 1] == arguments[1]"
            + " && d[i + 2] == arguments[2] && d[i + 3] == 255; }; let n = 0;"
            + " for (let y = 2; y < c.height - 2; y++) for (let x = 2; x < c.width - 2; x++) if (at(x, y)) { n++;"
            + " if (arguments[3] && at(x - 2, y) && at(x + 2, y) && at(x, y - 2) && at(x, y + 2))"
            + " return [Math.round(r.left + x), Math.round(r.top + y)]; } return arguments[3] ? null : n;";

    /**
     * Finds the document frame (its src holds DocumentServlet?id= but not summary=1) and, only
     * once its content has fully loaded, returns its id parameter and its body text; before that
     * it returns null, so a wait keeps polling.
     */
    private static final String DOC_FRAME = "const f = [...document.querySelectorAll('iframe')]"
            + ".find(f => f.src.indexOf('DocumentServlet?id=') >= 0 && f.src.indexOf('summary=1') < 0);"
            + " return f && f.contentDocument && f.contentDocument.readyState == 'complete' && f.contentDocument.body"
            + " ? [f.src.match(/\\?id=([^&]*)/)[1], f.contentDocument.body.innerText] : null;";

    /**
     * Handle of the window opened by openAndSelect, set again on every call; static because
     * closeOtherWindows needs it after each test.
     */
    private static String main;

    @After
    public void closeOtherWindows() {
        // Each window other than main is closed, so a document or export window left by one test
        // is not found by the next, which uses the same browser.
        for (String handle : driver.getWindowHandles()) {
            if (!handle.equals(main)) {
                driver.switchTo().window(handle).close();
            }
        }
        // After closing a window the driver points at no window at all, so it must be switched
        // back to main explicitly.
        driver.switchTo().window(main);
    }

    @Test
    public void pagerAndPreviousNextMoveThroughTheTableAndPinsMarkThePage() {
        openAndSelect("", CIRCLE);
        List<List<String>> first = rows(10);
        // Baseline count of pixels in the pin colour; showing pins must add more than 1000 of
        // them, so the check does not depend on how many the map already had.
        long before = pixels(224, 48, 32);
        click(By.xpath("//label[text()='Show pins']"));
        waitUntil(d -> pixels(224, 48, 32) > before + 1000);

        click(By.cssSelector("img[aria-label='Next page']"));
        // With 46 documents at 10 rows a page, the second page covers 11-20 and the last page
        // 41-46, which rows(6) confirms.
        waitForPager("11-20 of 46");
        List<List<String>> second = rows(10);
        // The first row of page one must not reappear on page two.
        assertFalse(second.contains(first.get(0)));
        click(By.cssSelector("img[aria-label='Last page']"));
        waitForPager("41-46 of 46");
        rows(6);

        click(By.cssSelector("img[aria-label='First page']"));
        waitForPager("1-10 of 46");
        rows(10);
        // Showing the tenth row puts Next at the page boundary: it must open the first row of page
        // two and move the pager there, and Previous must cross back to page one.
        showInDetails(first.get(9).get(0));
        click(By.xpath("//button[text()='Next']"));
        waitForDocument(second.get(0).get(0));
        waitForPager("11-20 of 46");
        click(By.xpath("//button[text()='Previous']"));
        waitForDocument(first.get(9).get(0));
        waitForPager("1-10 of 46");
    }

    @Test
    public void eachSortOrderReRunsTheSelectionInThatOrderAndGoesIntoTheUrl() {
        openAndSelect("", CIRCLE);
        List<List<String>> sampled = rows(10);
        // Dates are compared as text; the export test shows these cells in yyyy-mm-dd form, where
        // text order is date order.
        Comparator<List<String>> byDate = Comparator.comparing(r -> r.get(1));
        Comparator<List<String>> byTitle = Comparator.comparing(r -> r.get(0), String.CASE_INSENSITIVE_ORDER);
        // Each entry pairs the label in the sort list, the value expected as sort= in the hash and
        // the comparator the visible rows must satisfy.
        Object[][] orders = {{"Date (newest first)", "DATE_ORDER_DESCENDING", byDate.reversed()},
            {"Date (oldest first)", "DATE_ORDER_ASCENDING", byDate}, {"Id", "TITLE_ORDER", byTitle},
            {"Id (descending)", "TITLE_ORDER_DESCENDING", byTitle.reversed()}};
        for (Object[] order : orders) {
            new Select(waitFor(By.tagName("select"))).selectByVisibleText((String) order[0]);
            @SuppressWarnings("unchecked")
            Comparator<List<String>> comparator = (Comparator<List<String>>) order[2];
            // Hash and row order are polled together until both hold; isSorted also requires a
            // full page of 10 rows, so a half-drawn table never passes.
            waitUntil(d -> hash().contains("sort=" + order[1]) && isSorted(rows(), comparator));
        }
        new Select(waitFor(By.tagName("select"))).selectByVisibleText("Random order");
        // Random order removes sort= from the hash and brings back exactly the rows first sampled,
        // so the unsorted order is reproducible.
        waitUntil(d -> !hash().contains("sort=") && rows().equals(sampled));

        // A token that already holds a sort must preset both the list and the table order when the
        // page opens.
        openAndSelect("", "vp-sel;sort=DATE_ORDER_ASCENDING;" + CIRCLE.substring(7));
        assertEquals("Date (oldest first)", new Select(waitFor(By.tagName("select"))).getFirstSelectedOption().getText());
        assertTrue(isSorted(rows(10), byDate));
    }

    @Test
    public void aColouredGroupSelectionColoursRowsAndDotsByGroup() {
        openAndSelect("", "vp-sel;mode=GROUP;groups=1,2;topics=none;color=Y;op=UNION");
        waitFor(By.xpath("//div[text()='78 documents in any of the selected groups']"));
        // Both group colours must cover more than 100 canvas pixels each before the table is
        // checked.
        waitUntil(d -> pixels(230, 25, 75) > 100 && pixels(204, 51, 0) > 100);
        // After Ctrl+D is sent to the page, the test waits for the table's pager to cover all 78
        // documents.
        new Actions(driver).keyDown(Keys.CONTROL).sendKeys("d").keyUp(Keys.CONTROL).perform();
        waitForPager("1-10 of 78");
        List<String> colours = new ArrayList<String>();
        for (List<String> row : rows(10)) {
            colours.add(row.get(2));
        }
        // Group 1 takes the scheme's first group colour, group 2 its own colour 0xCC3300.
        assertTrue(colours.toString(), colours.contains("rgb(230, 25, 75)") && colours.contains("rgb(204, 51, 0)"));
        // With both expected colours removed, any leftover entry is a row of some other colour,
        // and the empty-list assertion prints it.
        colours.removeAll(Arrays.asList("rgb(230, 25, 75)", "rgb(204, 51, 0)"));
        assertEquals(Arrays.asList(), colours);
    }

    @Test
    public void clickingARowOrADotShowsTheDocumentInTheDetailsTab() {
        openAndSelect("", CIRCLE);
        showInDetails(rows(10).get(2).get(0));
        // the enabled tab keeps its own class
        assertEquals("gwt-HTML", js("return [...document.querySelectorAll('.gwt-TabLayoutPanelTabInner > div')]"
                + ".find(e => e.textContent == 'Details').className;"));

        // A dot outside the circle (dimmed grey) selects its document and opens it in Details.
        click(By.xpath("//div[text()='Summary']"));
        // In find mode PIXELS returns the page position of a grey pixel whose neighbours two
        // pixels away on all four sides share the colour, so the click lands inside a dot rather
        // than on its edge.
        List<?> dot = (List<?>) js(PIXELS, 140, 140, 140, true);
        new Actions(driver).moveToLocation(((Number) dot.get(0)).intValue(), ((Number) dot.get(1)).intValue())
                .click().perform();
        // The dot click turns the selection into a single document: DOCUMENT mode, radius 0 and
        // exactly one row, counted with rowsAnyTab because the table may sit on a hidden tab.
        waitUntil(d -> hash().contains("mode=DOCUMENT") && hash().contains("r=0") && rowsAnyTab().size() == 1);
        waitForDocument(rowsAnyTab().get(0).get(0));
        waitFor(By.xpath("//button[text()='Next']"));
    }

    @Test
    public void withOdsAClickedRowOpensItsOriginalRecord() {
        openAndSelect("&ods=true", CIRCLE);
        // The title of the second row is kept to match the frame and the new window against it.
        String title = rows(10).get(1).get(0);
        clickRow(title);
        // The frame's id is only taken once the frame shows this row's document, so it cannot be
        // the id of a document shown earlier.
        String guid = (String) waitUntil(d -> {
            List<?> doc = (List<?>) js(DOC_FRAME);
            return doc != null && doc.get(1).toString().startsWith(title) ? doc.get(0) : null;
        });
        // Polls every other window for one opened at DocumentServlet with that id whose body
        // starts with the title; when found, the driver stays in it and closeOtherWindows closes
        // it.
        waitUntil(d -> {
            for (String handle : driver.getWindowHandles()) {
                if (!handle.equals(main) && driver.switchTo().window(handle).getCurrentUrl()
                        .endsWith("/DocumentServlet?id=" + guid)) {
                    return driver.findElement(By.tagName("body")).getText().startsWith(title);
                }
            }
            // Switching back after each unsuccessful pass keeps the next poll and later script
            // calls on the main page.
            driver.switchTo().window(main);
            return false;
        });
    }

    @Test
    public void theSelectionTopicsShowTheirShareOfTheSampledDocuments() {
        openAndSelect("", CIRCLE);
        // Waiting for the first page of rows first ties the topic summary to the loaded selection.
        rows(10);
        @SuppressWarnings("unchecked")
        List<List<String>> topics = (List<List<String>>) waitUntil(d -> {
            // Topic rows are the visible two-cell rows whose second cell ends in %, polled until
            // at least five are drawn.
            Object found = js("return [...document.querySelectorAll('tr[__gwt_row]')].filter(t => t.offsetParent"
                    + " && t.cells.length == 2 && /%$/.test(t.cells[1].innerText))"
                    + ".map(t => [t.cells[0].innerText.trim(), t.cells[1].innerText.trim()]);");
            return ((List<?>) found).size() >= 5 ? found : null;
        });
        assertTrue(topics.toString(), Arrays.asList("Reef", "Plankton", "Salinity", "Tide", "Coral")
                .contains(topics.get(0).get(0)));
        // Shares must not rise from one row to the next; 100 is the starting bound.
        double last = 100;
        for (List<String> topic : topics) {
            // Strips the percent sign, so 6.5% reads as 6.5, which the check below turns into 6.5
            // × 46 / 100 = 2.99 documents, within 0.06 of 3.
            double share = Double.parseDouble(topic.get(1).replace("%", ""));
            assertTrue(topics.toString(), share <= last);
            // The share is a count of the 46 sampled documents.
            assertEquals(topic.toString(), Math.round(share * 46 / 100), share * 46 / 100, 0.06);
            last = share;
        }
    }

    @Test
    public void theCurrentDocumentsTopicsCountTheirTermsInIt() {
        openAndSelect("", CIRCLE);
        // The fourth row's page text is lowercased so that counting the topic terms ignores case.
        String text = showInDetails(rows(10).get(3).get(0)).toLowerCase();
        waitFor(By.xpath("//div[text()='Occurrences']"));
        List<?> topics = (List<?>) waitUntil(d -> {
            // Here topic rows are the visible two-cell rows whose second cell is a whole number,
            // polled until there is at least one.
            Object found = js("return [...document.querySelectorAll('tr[__gwt_row]')].filter(t => t.offsetParent"
                    + " && t.cells.length == 2 && /^\\d+$/.test(t.cells[1].innerText.trim()))"
                    + ".map(t => [t.cells[0].innerText.trim(), t.cells[1].innerText.trim()]);");
            return ((List<?>) found).isEmpty() ? null : found;
        });
        for (Object topic : topics) {
            String term = ((List<?>) topic).get(0).toString().toLowerCase();
            // Splitting on the term between word boundaries with limit -1 keeps trailing empty
            // strings, so n matches always give n + 1 parts: "tide and tide" split on tide gives
            // "", " and ", "", a count of 2.
            int count = text.split("\\b" + term + "\\b", -1).length - 1;
            assertEquals(topic.toString(), ((List<?>) topic).get(1), String.valueOf(count));
        }
    }

    @Test
    public void exportWritesTheSelectionAsTabSeparatedLinesIntoANewWindow() {
        openAndSelect("&exps=20", CIRCLE);
        List<List<String>> first = rows(10);
        // The circle's status line is read before export, since the export window must carry it as
        // its title.
        String status = waitFor(By.xpath("//div[starts-with(text(),'Documents inside the circle')]")).getText();
        click(By.xpath("//button[text()='Export']"));
        waitFor(By.xpath("//div[text()='46 documents']"));
        click(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//button[text()='Export']"));
        waitFor(By.xpath("//button[text()='Close']"));
        String export = null;
        // The loop switches into each other window and keeps its pre text; the driver is returned
        // to main afterwards.
        for (String handle : driver.getWindowHandles()) {
            if (!handle.equals(main)) {
                driver.switchTo().window(handle);
                assertEquals(status, driver.getTitle());
                export = (String) js("return document.querySelector('pre').textContent;");
            }
        }
        driver.switchTo().window(main);
        String[] lines = export.split("\n");
        // One line for each of the 46 selected documents.
        assertEquals(46, lines.length);
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split("\t");
            // Each line is a date, a DEMO id and a title, separated by tabs.
            assertTrue(lines[i], fields.length == 3 && fields[0].matches("\\d{4}-\\d\\d-\\d\\d") && fields[1].matches("DEMO\\d+"));
            // The first ten lines must follow the table's first page in order, date and title
            // matching.
            if (i < first.size()) {
                assertEquals(first.get(i).get(1) + "\t" + first.get(i).get(0), fields[0] + "\t" + fields[2]);
            }
        }
    }

    @Test
    public void theExportCheckBoxesChooseTheFieldsAndNoneDisablesExport() {
        openAndSelect("", CIRCLE);
        String title = rows(10).get(0).get(0);
        click(By.xpath("//button[text()='Export']"));
        WebElement ok = waitFor(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//button[text()='Export']"));
        // Each label click toggles its box; after all three no field is chosen and Export is
        // disabled.
        for (String box : new String[]{"Date", "Id", "Title"}) {
            click(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//label[text()='" + box + "']"));
        }
        assertFalse(ok.isEnabled());
        // Export stays disabled when the popup is closed and opened again with no field ticked.
        click(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//button[text()='Cancel']"));
        // Reopening the popup must keep the boxes unticked and Export disabled.
        click(By.xpath("//button[text()='Export']"));
        ok = waitFor(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//button[text()='Export']"));
        assertFalse(ok.isEnabled());
        click(By.xpath("//div[contains(@class,'gwt-PopupPanel')]//label[text()='Title']"));
        // With only Title ticked, the first exported line is just the first row's title.
        ok.click();
        waitFor(By.xpath("//button[text()='Close']"));
        for (String handle : driver.getWindowHandles()) {
            if (!handle.equals(main)) {
                driver.switchTo().window(handle);
                assertEquals(title, js("return document.querySelector('pre').textContent.split('\\n')[0];"));
            }
        }
    }

    /** Opens the demo map, waits for its dots, then goes to the history token as a link would. */
    private static void openAndSelect(String params, String token) {
        open("Themescape.html?mapid=demo" + params);
        // Recorded on every open, since closeOtherWindows compares each handle with it.
        main = driver.getWindowHandle();
        // The dots are drawn once more than 100 canvas pixels have that exact colour.
        waitUntil(d -> pixels(32, 32, 32) > 100);
        // Setting location.hash from within the page changes the history token as a link would,
        // without loading the page again.
        js("location.hash = arguments[0];", token);
    }

    /**
     * Count mode of PIXELS: it scans the canvas except a two-pixel border and counts opaque pixels
     * of exactly this colour; with no sized canvas yet it returns 0.
     */
    private static long pixels(int r, int g, int b) {
        return ((Number) js(PIXELS, r, g, b, false)).longValue();
    }

    private static String hash() {
        return (String) js("return location.hash;");
    }

    /** Clicks the row of that title and opens the Details tab; returns the document's page text. */
    private static String showInDetails(String title) {
        clickRow(title);
        click(By.xpath("//div[text()='Details']"));
        return waitForDocument(title);
    }

    private static void clickRow(String title) {
        // The title is matched as the whole title attribute, quoted with double quotes.
        click(By.xpath("//div[@title=\"" + title + "\"]"));
    }

    private static void waitForPager(String text) {
        // Matches a div whose entire text content equals the pager text; false keeps the wait
        // polling.
        waitUntil(d -> js("return [...document.querySelectorAll('div')].some(e => e.textContent == arguments[0]);", text));
    }

    /** Waits until the Details tab shows the document of that title, and returns its page text. */
    private static String waitForDocument(String title) {
        // Polls until the frame's text starts with the title and returns that text, which
        // showInDetails passes on.
        return (String) waitUntil(d -> {
            List<?> doc = (List<?>) js(DOC_FRAME);
            return doc != null && doc.get(1).toString().startsWith(title) ? doc.get(1) : null;
        });
    }

    /** The visible document rows as title, date and dot colour. */
    @SuppressWarnings("unchecked")
    private static List<List<String>> rows() {
        return (List<List<String>>) js(ROWS);
    }

    private static List<List<String>> rows(int count) {
        // Waits for exactly count rows, then reads the rows again for the caller.
        waitUntil(d -> rows().size() == count);
        return rows();
    }

    @SuppressWarnings("unchecked")
    private static List<List<String>> rowsAnyTab() {
        // Without the offsetParent filter, rows on hidden tabs are counted too.
        return (List<List<String>>) js(ROWS.replace("t.offsetParent && ", ""));
    }

    private static boolean isSorted(List<List<String>> rows, Comparator<List<String>> comparator) {
        for (int i = 1; i < rows.size(); i++) {
            if (comparator.compare(rows.get(i - 1), rows.get(i)) > 0) {
                return false;
            }
        }
        // A sorted list only counts when it holds a full page of 10 rows, so the sort wait keeps
        // polling while the table is still filling.
        return rows.size() == 10;
    }
}
