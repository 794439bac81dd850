package com.selririx.themescape.it;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;

/**
 * With graphics=webgl, WebGlGraphics draws the map as a landscape lifted from the server's
 * heightmap, and dragging or zooming moves its camera; hovering and selecting work on its pins.
 */
public class WebGlIT extends BrowserTestBase {

    /**
     * Copies the page's largest canvas, if it is a WebGL one, and samples its pixels: the share of
     * land (the contour colours are warm, sea and sky blue), the number of colours, a hash of the
     * picture and the page point of its lowest dark pixel: the foot of the lowest pin, which stands
     * on the ground that the pointer picks.
     */
    private static final String SAMPLE = "var c = Array.prototype.slice.call(document.querySelectorAll('canvas'))"
            + ".sort(function(a, b) { return b.width * b.height - a.width * a.height; })[0];"
            + "if (!c || !c.width || !c.getContext('webgl')) return null;"
            + "var copy = document.createElement('canvas'); copy.width = c.width; copy.height = c.height;"
            + "var g = copy.getContext('2d'); g.drawImage(c, 0, 0);"
            + "var d = g.getImageData(0, 0, c.width, c.height).data, land = 0, n = 0, hash = 0, colors = {};"
            + "for (var i = 0; i < d.length; i += 4 * 37, n++) {"
            + "  var rgb = d[i] << 16 | d[i + 1] << 8 | d[i + 2];"
            + "  if (Math.max(d[i], d[i + 1]) > d[i + 2] + 16) land++;"
            + "  colors[rgb] = 1; hash = (hash * 31 + rgb) | 0; }"
            + "var r = c.getBoundingClientRect(), pin = null;"
            + "for (var j = d.length - 4; j >= 0 && !pin; j -= 4)"
            + "  if (d[j] < 40 && d[j + 1] < 40 && d[j + 2] < 40) pin = [r.left + j / 4 % c.width, r.top + Math.floor(j / 4 / c.width)];"
            + "return {land: land / n, colors: Object.keys(colors).length, hash: hash, pin: pin};";

    @BeforeClass
    public static void smallWindow() {
        // fewer pixels for the software renderer: the camera's moves are stepped per frame
        driver.manage().window().setSize(new Dimension(900, 700));
    }

    @Test
    public void theMapIsDrawnAsALandscape() {
        Map<String, Object> drawn = openWebGl();
        assertTrue("land share " + drawn.get("land"), land(drawn) > 0.05);
    }

    @Test
    public void draggingTheMapTurnsTheView() {
        Map<String, Object> before = openWebGl();
        // press on the sea near the bottom, where no document or label takes the press
        WebElement canvas = driver.findElement(By.tagName("canvas"));
        new Actions(driver).moveToElement(canvas, 0, canvas.getSize().getHeight() * 2 / 5).clickAndHold()
                .moveByOffset(40, 0).moveByOffset(40, 0).moveByOffset(40, 0).release().perform();
        Map<String, Object> after = redrawnFrom(before);
        assertTrue("land share " + after.get("land"), land(after) > 0.05);
    }

    @Test
    public void zoomingInRedrawsTheMap() {
        Map<String, Object> before = openWebGl();
        driver.findElement(By.cssSelector("[title='Zoom in']")).click();
        Map<String, Object> after = redrawnFrom(before);
        // how close the camera ends up depends on the frame rate (the zoom coasts frame by frame)
        assertTrue("colours " + after.get("colors"), ((Number) after.get("colors")).intValue() > 20);
    }

    @Test
    public void hoveringAPinShowsItsDocumentsSummary() {
        pointAtPin().perform();
        driver.switchTo().frame(waitFor(By.cssSelector("iframe[src*='summary=1']")));
        waitUntil(d -> d.findElement(By.tagName("body")).getText().length() > 20);
        driver.switchTo().defaultContent();
    }

    @Test
    public void clickingAPinSelectsItsDocumentAndOpensItsDetails() {
        pointAtPin().click().perform();
        waitFor(By.xpath("//div[contains(@class,'gwt-TabLayoutPanelTab-selected')]//div[text()='Details']"));
        waitFor(By.xpath("//iframe[contains(@src,'DocumentServlet?id=') and not(contains(@src,'summary'))]"));
        waitUntil(d -> d.getCurrentUrl().contains("mode=DOCUMENT;r=0;doc="));
    }

    /** Opens the map and moves the pointer onto the foot of its lowest pin once the pins are drawn. */
    private static Actions pointAtPin() {
        openWebGl();
        List<?> pin = waitUntil(d -> (List<?>) sample().get("pin"));
        return new Actions(driver).moveToLocation(((Number) pin.get(0)).intValue(), ((Number) pin.get(1)).intValue());
    }

    /** Opens the demo map with the WebGL renderer and waits until its view has settled on land. */
    private static Map<String, Object> openWebGl() {
        open("Themescape.html?mapid=demo&graphics=webgl");
        return settled(new ExpectedCondition<Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(WebDriver d) {
                Map<String, Object> s = sample();
                return s != null && land(s) > 0 ? s : null;
            }
        });
    }

    /** Waits until the view differs from before and has settled. */
    private static Map<String, Object> redrawnFrom(final Map<String, Object> before) {
        return settled(new ExpectedCondition<Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(WebDriver d) {
                Map<String, Object> s = sample();
                return s.get("hash").equals(before.get("hash")) ? null : s;
            }
        });
    }

    /** Waits for the condition, then until two samples in a row (polled every 500 ms) are the same. */
    private static Map<String, Object> settled(final ExpectedCondition<Map<String, Object>> condition) {
        waitUntil(condition);
        return waitUntil(new ExpectedCondition<Map<String, Object>>() {
            private Map<String, Object> last;

            @Override
            public Map<String, Object> apply(WebDriver d) {
                Map<String, Object> s = sample();
                boolean same = last != null && s.get("hash").equals(last.get("hash"));
                last = s;
                return same ? s : null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sample() {
        return (Map<String, Object>) js(SAMPLE);
    }

    private static double land(Map<String, Object> sample) {
        return ((Number) sample.get("land")).doubleValue();
    }
}
