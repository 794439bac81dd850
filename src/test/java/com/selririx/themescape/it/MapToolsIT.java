/*
 * Exercises the toolbar and gutter tools on the demo map, opened on Themescape.html directly or
 * through Widget.html and its api object. Most checks read the drawn map: pixels counts opaque
 * canvas pixels meeting a JavaScript condition on r, g and b, and DOT is the near-black test the
 * dots pass. Tools that open a window go through switchToNewWindow and close it in a finally
 * block, switching back to the main handle so later tests start from the same window. Snapshot
 * downloads go to a temporary folder set by a Chrome DevTools command and are polled until
 * readable.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

/**
 * The tools of the toolbar and the gutter: options, snapshot, print, publishing and search.
 */
public class MapToolsIT extends BrowserTestBase {

    /**
     * Near-black: every channel below 40; the snapshot test applies the same bound to image pixels
     * in Java.
     */
    private static final String DOT = "r < 40 && g < 40 && b < 40";

    /** Counts the opaque pixels of the map's canvases whose r, g, b meet the condition. */
    private static long pixels(String condition) {
        // Only pixels with alpha over 200 count, across every canvas with a width; Selenium
        // returns a JavaScript whole number as Long, hence the cast.
        return (Long) js("var n = 0; document.querySelectorAll('canvas').forEach(function (c) { if (!c.width) return;"
                + " var d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data;"
                + " for (var i = 0; i < d.length; i += 4) { var r = d[i], g = d[i + 1], b = d[i + 2];"
                + " if (d[i + 3] > 200 && (" + condition + ")) n++; } }); return n;");
    }

    /** Opens a page and waits until the map and its dots are drawn. */
    private static void openMap(String page) {
        open(page);
        waitForMap();
    }

    private static void waitForMap() {
        waitFor(By.xpath("//div[text()='Demo map']"));
        // The map is drawn once over 1000 near-black pixels exist; null rather than false keeps
        // the wait polling.
        waitUntil(d -> pixels(DOT) > 1000 ? true : null);
    }

    /** Opens the widget example page and waits until its openMap callback has run and the map is drawn. */
    private static void openWidget() {
        openMap("Widget.html");
        // The page sets window.mapOpened once its openMap callback has run.
        waitUntil(d -> Boolean.TRUE.equals(js("return window.mapOpened;")) ? true : null);
    }

    private static By title(String title) {
        return By.cssSelector("[title='" + title + "']");
    }

    private static WebElement button(String text) {
        return waitFor(By.xpath("//button[text()='" + text + "']"));
    }

    private static void ctrl(String key) {
        new Actions(driver).keyDown(Keys.CONTROL).sendKeys(key).keyUp(Keys.CONTROL).perform();
    }

    /** Shows a page of the options popup. */
    private static void optionsPage(String name) {
        waitFor(By.xpath("//div[@role='treeitem' and text()='" + name + "']")).click();
    }

    /** Picks a value in the shown list that offers it. */
    private static void choose(String value) {
        new Select(waitFor(By.xpath("//select[option='" + value + "']"))).selectByVisibleText(value);
    }

    private static WebElement linesPerLabel() {
        // The number field is the first input before the text "labels on each peak".
        return waitFor(By.xpath("//div[text()='labels on each peak']/preceding::input[1]"));
    }

    private static WebElement regionLabel(String setting) {
        return waitFor(By.xpath("//div[text()='Region label " + setting + ":']/following::select[1]"));
    }

    private static void type(WebElement field, String text) {
        // Cleared first so the typed value does not join the old one.
        field.clear();
        field.sendKeys(text);
    }

    private static boolean shown(By by) {
        // True if any match is displayed, false when there is none.
        return driver.findElements(by).stream().anyMatch(WebElement::isDisplayed);
    }

    /** Waits for another window, switches to it and returns its URL once loaded. */
    private static String switchToNewWindow(String main) {
        // The first handle other than main; null keeps the wait going until the window exists.
        String other = waitUntil(d -> d.getWindowHandles().stream().filter(h -> !h.equals(main)).findFirst().orElse(null));
        driver.switchTo().window(other);
        // The URL is polled until it starts with http, so a blank page before the load is never
        // returned.
        return waitUntil(d -> d.getCurrentUrl().startsWith("http") ? d.getCurrentUrl() : null);
    }

    /** The size of the map's view (its canvas reaches a quarter past each side). */
    private static String mapSize() {
        // The view is the canvas's grandparent element; its client size is what snapshots and the
        // print image must match.
        return (String) js("var v = document.querySelector('canvas').parentElement.parentElement;"
                + " return v.clientWidth + 'x' + v.clientHeight;");
    }

    @Test
    public void optionsApplyAndOkChangeTheMapAtOnce() {
        openMap("Themescape.html?mapid=demo");
        // Baseline near-black count; before Islands no pixel has blue more than 50 above red.
        long dots = pixels(DOT);
        assertEquals(0, pixels("b > r + 50"));
        driver.findElement(title("Options")).click();
        optionsPage("Appearance");
        choose("Islands");
        optionsPage("Dots");
        type(waitFor(By.xpath("//td[div[text()='Dots']]/following-sibling::td//input")), "4");
        button("Apply").click();
        // the sea turns blue and the dots shrink to a quarter, their number staying
        waitUntil(d -> pixels("b > r + 50") > pixels("true") / 2 ? true : null);
        // Fewer than half but more than an eighth of the dots' pixels must remain: dot size 4
        // halves the radius in the SVG test, which quarters each dot's area.
        waitUntil(d -> pixels(DOT) < dots / 2 ? true : null);
        assertTrue(pixels(DOT) > dots / 8);
        assertTrue("Apply keeps the popup open", button("Cancel").isDisplayed());

        optionsPage("Groups");
        choose("Intersection");
        button("OK").click();
        // OK closes the popup; the wait ends once no About text is shown.
        waitUntil(d -> shown(By.xpath("//div[text()='About']")) ? null : true);
        // After Ctrl+G the operation list shows Intersection, the value chosen on the options'
        // Groups page.
        ctrl("g");
        assertEquals("Intersection", new Select(waitFor(By.xpath("//select[option='Intersection']")))
                .getFirstSelectedOption().getText());
    }

    @Test
    public void theSvgRendererDrawsTheDotsAtTheSizeSetInTheOptions() {
        open("Themescape.html?mapid=demo&graphics=svg");
        // the dots are use elements pointing at an ellipse of the defs, sized in percent of the view
        String rx = "var e = document.querySelector('svg defs ellipse'); return e && parseFloat(e.getAttribute('rx'));";
        // Polled until the defs ellipse exists, then kept as the radius before the change.
        double before = waitUntil(d -> (Double) js(rx));
        driver.findElement(title("Options")).click();
        optionsPage("Dots");
        type(waitFor(By.xpath("//td[div[text()='Dots']]/following-sibling::td//input")), "4");
        button("OK").click();
        // After OK the radius must be exactly half the earlier one, within floating-point error.
        waitUntil(d -> Math.abs((Double) js(rx) - before / 2) < 1e-9 ? true : null);
    }

    @Test
    public void linesPerLabelOutsideOneToThreeIsRefused() {
        openMap("Themescape.html?mapid=demo");
        driver.findElement(title("Options")).click();
        optionsPage("Map Labels");
        // Both 4, out of range, and x, not a number, must give the same message, whose OK button
        // closes the message box.
        for (String lines : new String[]{"4", "x"}) {
            type(linesPerLabel(), lines);
            button("Apply").click();
            waitFor(By.xpath("//div[text()='The number of labels must be a whole number from 1 to 3.']"));
            driver.findElement(By.xpath("//div[contains(@class,'gwt-DialogBox')]//button[text()='OK']")).click();
        }
        // Apply is still shown, so a refusal leaves the options popup open.
        assertTrue(button("Apply").isDisplayed());
    }

    @Test
    public void theWidgetSavesThePreferencesAndTheNextOpenLoadsThem() {
        openWidget();
        // changes are saved once the preferences have loaded, 3 s after their answer
        waitUntil(d -> js("var e = performance.getEntriesByType('resource').filter(function (r) {"
                + " return /PreferencesServlet/.test(r.name); }); return !!e.length && performance.now() > e[0].responseEnd + 3100;"));
        driver.findElement(title("Options")).click();
        optionsPage("Appearance");
        choose("Galaxies");
        optionsPage("Map Labels");
        type(linesPerLabel(), "1");
        new Select(regionLabel("size")).selectByVisibleText("Small");
        new Select(regionLabel("font")).selectByVisibleText("MS Gothic");
        button("OK").click();
        // Galaxies makes more than half of the opaque pixels near-black, which marks the new
        // scheme as drawn; the next script then fetches PreferencesServlet from within the page
        // and hands its text back through the callback in arguments[0] until it holds
        // COLOR_SCHEME=GALAXIES.
        waitUntil(d -> pixels(DOT) > pixels("true") / 2 ? true : null);
        // the save goes to the stand-in in the background
        waitUntil(d -> String.valueOf(((ChromeDriver) driver).executeAsyncScript("var done = arguments[0];"
                + " fetch('PreferencesServlet').then(function (r) { return r.text(); }).then(done);"))
                .contains("COLOR_SCHEME=GALAXIES") ? true : null);

        // Opening the widget again must bring back each saved value, checked in the options popup
        // once the scheme is drawn.
        openWidget();
        waitUntil(d -> pixels(DOT) > pixels("true") / 2 ? true : null);
        driver.findElement(title("Options")).click();
        optionsPage("Appearance");
        assertEquals("Galaxies", new Select(waitFor(By.xpath("//select[option='Galaxies']"))).getFirstSelectedOption().getText());
        optionsPage("Map Labels");
        assertEquals("1", linesPerLabel().getAttribute("value"));
        assertEquals("Small", new Select(regionLabel("size")).getFirstSelectedOption().getText());
        assertEquals("MS Gothic", new Select(regionLabel("font")).getFirstSelectedOption().getText());
        // a new session starts from the defaults again
        driver.manage().deleteAllCookies();
    }

    @Test
    public void snapshotDownloadsTheDrawnMapAsPngFromTheToolbarAndAsJpegWithCtrlM() throws Exception {
        File dir = Files.createTempDirectory("snapshots").toFile();
        Map<String, Object> downloads = new HashMap<String, Object>();
        downloads.put("behavior", "allow");
        downloads.put("downloadPath", dir.getAbsolutePath());
        ((ChromeDriver) driver).executeCdpCommand("Browser.setDownloadBehavior", downloads);
        openMap("Themescape.html?mapid=demo");

        driver.findElement(title("Snapshot")).click();
        choose("PNG");
        button("Save").click();
        // PNG through the toolbar, JPEG through Ctrl+M; downloaded polls for each file.
        BufferedImage png = downloaded(new File(dir, "snapshot.png"));
        ctrl("m");
        choose("JPEG");
        button("Save").click();
        BufferedImage jpeg = downloaded(new File(dir, "snapshot.jpeg"));

        for (BufferedImage image : new BufferedImage[]{png, jpeg}) {
            assertEquals(mapSize(), image.getWidth() + "x" + image.getHeight());
            int dots = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    // Red, green and blue are bits 16-23, 8-15 and 0-7 of the packed pixel, each
                    // compared with the DOT bound of 40.
                    if ((rgb >> 16 & 0xff) < 40 && (rgb >> 8 & 0xff) < 40 && (rgb & 0xff) < 40) {
                        dots++;
                    }
                }
            }
            assertTrue("the dots are in the picture: " + dots, dots > 1000);
            // the Hills background
            int corner = image.getRGB(2, image.getHeight() - 3);
            // The pixel two in from the left and three up from the bottom must have green more
            // than 30 above blue.
            assertTrue(Integer.toHexString(corner), (corner >> 8 & 0xff) > (corner & 0xff) + 30);
        }

        // the vector renderer saves its markup, sized like the view
        String[] size = mapSize().split("x");
        // The vector renderer's save also lands in snapshot.png; deleting the earlier PNG first
        // means the wait only matches the new file.
        File svg = new File(dir, "snapshot.png");
        assertTrue(svg.delete());
        open("Themescape.html?mapid=demo&graphics=xmlsvg");
        waitUntil(d -> js("var s = document.querySelector('svg'); return !!s && s.textContent.indexOf('Reef') >= 0;"));
        driver.findElement(title("Snapshot")).click();
        choose("PNG");
        button("Save").click();
        // For a view of 800x600 this is " width='800px' height='600px'".
        String wanted = " width='" + size[0] + "px' height='" + size[1] + "px'";
        waitUntil(d -> {
            try {
                // A file not yet written, unreadable or lacking the attributes yields null, so the
                // wait keeps polling.
                return new String(Files.readAllBytes(svg.toPath()), "UTF-8").contains(wanted) ? true : null;
            } catch (Exception e) {
                return null; // not written yet
            }
        });
    }

    private static BufferedImage downloaded(File file) {
        return waitUntil(d -> {
            try {
                // A partly written file can make ImageIO.read return null or throw; both keep the
                // wait polling.
                return file.exists() ? ImageIO.read(file) : null;
            } catch (Exception e) {
                return null; // still being written
            }
        });
    }

    @Test
    public void printUploadsTheMapAndOpensThePrintPageWithItsReference() {
        openWidget();
        String size = mapSize();
        // Kept to return here after the print window is closed.
        String main = driver.getWindowHandle();
        driver.findElement(title("Print")).click();
        String url = switchToNewWindow(main);
        try {
            // The print page must be ImageDownloadServlet with a refid of word characters.
            assertTrue(url, url.matches(".*/ImageDownloadServlet\\?refid=\\w+"));
            // The image's natural size must equal the map view's size.
            assertEquals(size, waitUntil(d -> js("var i = document.images[0];"
                    + " return i && i.naturalWidth ? i.naturalWidth + 'x' + i.naturalHeight : null;")));
        } finally {
            // Runs even when an assertion fails, so the print window never stays open for the next
            // test.
            driver.close();
            driver.switchTo().window(main);
        }
    }

    /** Opens the publish dialog from the gutter, reads its counts of published groups and slices, and closes it. */
    private static int[] publishCounts() {
        button("Publish").click();
        waitFor(By.xpath("//div[text()='Publish Map']"));
        int[] counts = new int[2];
        String[] labels = {"Groups: ", "Time slices: "};
        for (int i = 0; i < 2; i++) {
            // The number after each label: "Groups: 3" gives 3.
            counts[i] = Integer.parseInt(waitFor(By.xpath("//div[starts-with(text(),'" + labels[i] + "')]"))
                    .getText().substring(labels[i].length()));
        }
        button("Cancel").click();
        return counts;
    }

    @Test
    public void publishCopiesTheMapAndOpensItsPublishPage() {
        openWidget();
        button("Publish").click();
        waitFor(By.xpath("//div[text()='Publish Map']"));
        // The title must be non-empty; the description may be empty; both counts must be digits.
        String[] labels = {"Title: \\S.*", "Description: .*", "Groups: \\d+", "Time slices: \\d+"};
        for (String label : labels) {
            // Matches only visible leaf divs whose whole text fits the pattern.
            assertTrue(label, (Boolean) js("var re = new RegExp('^' + arguments[0] + '$');"
                    + " return Array.prototype.some.call(document.querySelectorAll('div'), function (e) {"
                    + " return e.offsetParent && !e.children.length && re.test(e.textContent); });", label));
        }
        button("Cancel").click();
        // Ctrl+U opens the Publish Map dialog again, whose Publish button is then clicked.
        ctrl("u");
        String main = driver.getWindowHandle();
        waitFor(By.xpath("//div[text()='Publish Map']/following::button[text()='Publish']")).click();
        String url = switchToNewWindow(main);
        try {
            // The copy's map id, demo-pub with digits, is captured to reopen it without pub=true.
            Matcher copy = Pattern.compile(".*/Themescape\\.html\\?pub=true&mapid=(demo-pub\\d+)").matcher(url);
            assertTrue(url, copy.matches());
            waitForMap();
            // On the published copy Publish is disabled.
            assertFalse(button("Publish").isEnabled());
            // the copy is itself published, so publishing stays off without pub=true too
            openMap("Themescape.html?mapid=" + copy.group(1));
            assertFalse(button("Publish").isEnabled());
        } finally {
            driver.close();
            driver.switchTo().window(main);
        }
    }

    private static void tab(String name) {
        waitFor(By.xpath("//div[contains(@class,'gwt-TabLayoutPanelTab')]//div[text()='" + name + "']")).click();
    }

    private static WebElement row(String name) {
        return waitFor(By.xpath("//div[@title='" + name + "']/ancestor::tr[1]"));
    }

    /** Clicks Publish or Unpublish beside the list with this label. */
    private static void move(String list, String button) {
        // The first button with this text after the list's label, as each list has its own pair.
        waitFor(By.xpath("//div[text()='" + list + "']/following::button[text()='" + button + "'][1]")).click();
    }

    private static WebElement field(int i) {
        // The i-th displayed textarea, counted from zero; hidden ones are skipped.
        return driver.findElements(By.tagName("textarea")).stream().filter(WebElement::isDisplayed).skip(i).findFirst().get();
    }

    /** Opens the publish setup with the toolbar's publish tool. */
    private static void openSetup() {
        // The toolbar's Publish tool, not the gutter button, opens the setup.
        driver.findElement(title("Publish")).click();
        waitFor(By.xpath("//div[text()='Publication Setup']"));
        tab("General");
    }

    @Test
    public void publishSetupSavesTitleDescriptionGroupsAndChildSlices() {
        openWidget();
        int[] before = publishCounts();
        openSetup();
        // The original title and description are kept to restore them at the end.
        String title = field(0).getAttribute("value");
        String description = field(1).getAttribute("value");
        type(field(0), "Reef survey");
        type(field(1), "Corals and plankton");
        tab("Groups");
        // Learning is moved from the unpublished to the published groups.
        row("Learning").click();
        move("Unpublished groups", "Publish");
        tab("Time Slices");
        // the decade slice is published with two of its three decades: expand it in the unpublished list
        row("By decade").findElement(By.tagName("td")).click();
        // 2010s is visible once the decade row's first cell has expanded it.
        row("2010s").click();
        move("Unpublished time slices", "Publish");
        button("Save").click();
        // Saving closes the setup; the wait ends once its title is gone.
        waitUntil(d -> shown(By.xpath("//div[text()='Publication Setup']")) ? null : true);

        openWidget();
        int[] after = publishCounts();
        // One more published group, Learning, and one more published time slice.
        assertEquals(before[0] + 1, after[0]);
        assertEquals(before[1] + 1, after[1]);
        openSetup();
        assertEquals("Reef survey", field(0).getAttribute("value"));
        assertEquals("Corals and plankton", field(1).getAttribute("value"));
        tab("Groups");
        // Learning's row must sit at or right of the Published groups heading, that is, in the
        // published list.
        int published = waitFor(By.xpath("//div[text()='Published groups']")).getLocation().getX();
        assertTrue(row("Learning").getLocation().getX() >= published);
        tab("Time Slices");
        assertEquals("all decades are published", 1,
                driver.findElements(By.xpath("//div[@title='By decade']")).stream().filter(WebElement::isDisplayed).count());

        // back as it was, through the other direction
        row("By decade").findElement(By.tagName("td")).click();
        row("2010s").click();
        // The Unpublish button after the same label moves 2010s back.
        move("Unpublished time slices", "Unpublish");
        tab("Groups");
        row("Learning").click();
        move("Unpublished groups", "Unpublish");
        tab("General");
        type(field(0), title);
        type(field(1), description);
        button("Save").click();
        waitUntil(d -> shown(By.xpath("//div[text()='Publication Setup']")) ? null : true);
        // Only the group count is checked after restoring.
        assertEquals(before[0], publishCounts()[0]);
    }

    @Test
    public void theSearchToolIsTrackedAndHandedToTheHost() {
        openWidget();
        // The widget hides the Search tool until the host shows it.
        assertFalse(shown(title("Search")));
        // Through the api, the test empties _gaq, shows the search tool and sets a click handler
        // that counts clicks.
        js("window._gaq = []; window.searches = 0; var tool = api.getLayoutManager().getFeatureTool('search_feature');"
                + " tool.getVisibility().setVisible(true); tool.setClickHandler(function () { window.searches++; });");
        waitFor(title("Search")).click();
        // 1L, because Selenium returns a JavaScript whole number as Long.
        assertEquals(1L, js("return window.searches;"));
        // The single click pushes one tracking entry, shown joined.
        assertEquals("_trackEvent,di-themescape-innovation-search,search-open-clicked", js("return window._gaq.join(';');"));
    }
}
