/*
 * Drives the host page in a browser: the demo map opens with its title, the four side panel
 * headers and the Publish button and with no dialog box, while an unknown map id, with debug on,
 * puts a message into the Debug log.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * The program starts from the host page and opens a map.
 */
public class StartIT extends BrowserTestBase {

    @Test
    public void theDemoMapOpensInTheMainWindow() {
        open("Themescape.html?mapid=demo");
        waitFor(By.xpath("//div[text()='Demo map']"));
        for (String header : new String[]{"Topics", "Groups", "Time Slices", "Search"}) {
            assertTrue(header, !driver.findElements(By.xpath("//div[text()='" + header + "']")).isEmpty());
        }
        waitFor(By.xpath("//button[text()='Publish']"));
        assertTrue(driver.findElements(By.className("gwt-DialogBox")).isEmpty());
    }

    @Test
    public void anUnknownMapIdIsReportedInTheDebugLog() {
        open("Themescape.html?mapid=nope&debug=true");
        waitFor(By.xpath("//div[text()='Debug']")).click();
        waitFor(By.xpath("//div[contains(text(),'Unknown map id: nope')]"));
    }
}
