package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * The time slice panel, its dialogs and the gutter's time slice menu on the demo map
 * (slices 1 "1995 to 2004", 2 "By decade", 3 "Years 2005 to 2009", 4 "Recent").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeSlicesIT extends BrowserTestBase {

    @Test
    public void aSliceFromTheTableOrTheGutterMenuFiltersEveryViewAndGoesIntoTheUrl() {
        openSlices("");
        // Ctrl+D opens the document table, whose heading gives the filtered counts waited for
        // below.
        new Actions(driver).keyDown(Keys.CONTROL).sendKeys("d").keyUp(Keys.CONTROL).perform();
        waitForText("Sort by:");

        // Recent holds 75 documents (its row is checked in the deletion test), so selecting it
        // cuts the map's 300 down to 75; its range goes into the hash without dashes, 2010-01-01
        // to 2014-12-31 becoming dr=20100101-20141231.
        cell("Recent").click();
        waitForText("All 75 documents on the map (time sliced)");
        waitFor(By.xpath("//*[text()='Time slice Recent: 2010-01-01 to 2014-12-31']"));
        waitUntil(d -> hash().contains("tsid=4;dr=20100101-20141231"));

        waitFor(By.xpath("//button[text()='Time Slices']")).click();
        // Slice 3 is reached through the unpublished submenu of the gutter's Time Slices menu,
        // while Recent is listed at the top level of that menu, as the wait two steps on checks.
        waitFor(By.xpath("//td[text()='Unpublished time slices']")).click();
        waitFor(By.xpath("//div[text()='Years 2005 to 2009 2005-01-01 - 2009-12-31']")).click();
        waitForText("All 74 documents on the map (time sliced)");
        waitUntil(d -> hash().contains("tsid=3;dr=20050101-20091231"));

        waitFor(By.xpath("//button[text()='Time Slices']")).click();
        waitFor(By.xpath("//div[text()='Recent 2010-01-01 - 2014-12-31']"));
        // Unselecting every slice takes the count back to all 300 documents and drops tsid from
        // the hash.
        waitFor(By.xpath("//td[text()='Unselect all time slices']")).click();
        waitForText("All 300 documents on the map");
        waitUntil(d -> !hash().contains("tsid"));
    }

    @Test
    public void aSliceInTheUrlIsSelectedWhenTheMapOpens() {
        // The hash carries slice 3 and its range, so the map opens already sliced and the panel's
        // indicator reports a slice as selected.
        openSlices("#vp-sel;tsid=3;dr=20050101-20091231");
        waitForText("Time slice Years 2005 to 2009: 2005-01-01 to 2009-12-31");
        waitFor(By.cssSelector("[title='A time slice is selected']"));
    }

    @Test
    public void pressingTheResizeGripOfTheLastColumnRaisesNoError() {
        openSlices("");
        // The XPath picks the last header cell after the one reading Start, whatever the number of
        // columns.
        String last = "//th[normalize-space()='Start']/following-sibling::th[last()]";
        // The errors collected so far are read and dropped here, so the assertion at the end
        // covers only the press on the grip.
        uncaughtErrors();
        // The pointer goes over the header first; the grip is looked for only after that.
        new Actions(driver).moveToElement(waitFor(By.xpath(last))).perform();
        WebElement grip = waitFor(By.xpath(last + "//span[@title='Drag to resize the column']"));
        new Actions(driver).moveToElement(grip).clickAndHold().release().perform();
        assertEquals(Collections.emptyList(), uncaughtErrors());
    }

    @Test
    public void aSliceIsCreatedWithItsCountRefusedWithABadRangeAndRenamed() {
        openSlices("");
        waitFor(By.xpath("//button[text()='New' and not(@disabled)]")).click();
        // The new slice dialog opens with 295 documents, which is 81 + 139 + 75, the three decade
        // rows checked in the expanding test.
        waitForText("295 documents");
        WebElement name = waitFor(By.xpath("//div[text()='Name:']/../following-sibling::td//input"));
        name.clear();
        name.sendKeys("Some years");
        // The end date is set first and the start after it, giving a start (2010) later than the
        // end (2005), which OK must refuse with a message box.
        setDate("End date:", "2005-01-01");
        setDate("Start date:", "2010-01-01");
        button("OK");
        answer("The dates lie outside the date range of the map.", "OK");
        setDate("Start date:", "2000-01-01");
        // From 2000-01-01 on the slice holds 214 documents, 139 from the 2000s plus 75 from the
        // 2010s.
        setDate("End date:", "2014-11-22");
        waitForText("214 documents");
        waitFor(By.xpath("//label[text()='Create slices:']")).click();
        waitFor(By.xpath("//label[text()='By year']")).click();
        waitFor(By.xpath("//label[text()='Publish this time slice']")).click();
        button("OK");

        // The row reads name, count, start and end joined by single spaces, as row builds it; the
        // new slice is published and becomes the selected one.
        waitUntil(d -> row("Some years").equals("Some years 214 2000-01-01 2014-11-22"));
        assertFalse(driver.findElements(By.xpath("//tr[td//div[@title='Some years']]//div[@title='Published']")).isEmpty());
        waitForText("Time slice Some years: 2000-01-01 to 2014-11-22");

        button("Edit");
        WebElement edited = waitFor(By.xpath("//div[text()='Name:']/../following-sibling::td//input"));
        // The wait makes sure the dialog has written the current name into the field before it is
        // cleared; TAB then moves the focus off the field before OK.
        waitUntil(d -> "Some years".equals(edited.getAttribute("value")));
        edited.clear();
        edited.sendKeys("Renamed years", Keys.TAB);
        button("OK");
        waitUntil(d -> row("Renamed years").equals("Renamed years 214 2000-01-01 2014-11-22"));
        // No element with the old title is left once the rename has been saved.
        assertTrue(driver.findElements(By.xpath("//div[@title='Some years']")).isEmpty());
    }

    @Test
    public void expandingTheDecadeSliceShowsItsDecadesWithTheirCounts() {
        openSlices("");
        // The image in the first cell of the By decade row expands it into its decade rows.
        waitFor(By.xpath("//tr[td//div[@title='By decade']]/td[1]//img")).click();
        waitUntil(d -> row("1990s").equals("1990s 81 1990-01-01 1999-12-31"));
        // Once the 1990s row is there, the 2000s row is read a single time, without waiting.
        assertEquals("2000s 139 2000-01-01 2009-12-31", row("2000s"));
        waitUntil(d -> row("2010s").equals("2010s 75 2010-01-01 2019-12-31"));
    }

    @Test
    public void oneSliceAndThenAllAreDeletedAfterTheConfirmBox() {
        openSlices("");
        // A null interval and false publish skip both optional steps of createSlice.
        createSlice("One year", "2001-01-01", "2001-12-31", null, false);
        waitUntil(d -> !row("One year").isEmpty());
        cell("One year").click();
        button("Remove");
        answer("Delete the selected time slice?", "OK");
        waitUntil(d -> row("One year").isEmpty());
        // The other slices stay as they were after the single removal.
        assertEquals("Recent 75 2010-01-01 2014-12-31", row("Recent"));

        // Remove All runs on the newer copy of the map, so the demo's own slices stay for the
        // other tests.
        openNewerMapSlices();
        button("Remove All");
        answer("Delete all time slices?", "OK");
        waitUntil(d -> row("Recent").isEmpty() && row("1995 to 2004").isEmpty() && row("By decade").isEmpty());
        // Reopening the map shows that the removal was saved, not only taken out of the table.
        openNewerMapSlices();
        waitForText("No time slices saved");
    }

    @Test
    public void cloneOpensATabWithTheSlicesRange() {
        openSlices("");
        new Actions(driver).keyDown(Keys.CONTROL).sendKeys("d").keyUp(Keys.CONTROL).perform();
        waitFor(By.xpath("//tr[td//div[@title='By decade']]/td[1]//img")).click();
        // Selecting the 2000s sub-slice puts its range, 2000-01-01 to 2009-12-31, into the hash as
        // dr=20000101-20091231.
        cell("2000s").click();
        waitUntil(d -> hash().contains("dr=20000101-20091231"));
        String home = driver.getWindowHandle();
        button("Open in Tabs");
        // The confirm text counts the selected slices, here the single 2000s row.
        answer("This opens 1 new browser tabs, one for each selected time slice. Continue?", "OK");
        waitUntil(d -> d.getWindowHandles().size() == 2);
        // The driver is switched back to the first window before asserting, so a failed check does
        // not leave it on the closed tab.
        for (String handle : driver.getWindowHandles()) {
            if (!handle.equals(home)) {
                driver.switchTo().window(handle);
                String tab = driver.getCurrentUrl();
                driver.close();
                driver.switchTo().window(home);
                // The tab's title parameter joins the parent slice and the sub-slice, By decade -
                // 2000s, URL-encoded.
                assertTrue(tab, tab.contains("&arp=false&tl=By%20decade%20-%202000s#vp-sel;"));
                assertTrue(tab, tab.contains(";dr=20000101-20091231;"));
            }
        }
    }

    @Test
    public void newGroupFromASliceOpensTheGroupEditorNamedAfterIt() {
        openSlices("");
        cell("Recent").click();
        button("New Group");
        waitFor(By.xpath("//div[text()='Group Properties']"));
        // The group dialog counts the 75 documents of Recent.
        waitForText("75 documents");
        List<String> names = new ArrayList<String>();
        // Every text input's value is collected and the slice name is looked for among them, so
        // the name field's position does not matter.
        for (WebElement input : driver.findElements(By.xpath("//input[@type='text']"))) {
            names.add(input.getAttribute("value"));
        }
        assertTrue(names.toString(), names.contains("Recent"));
        // Cancel closes the group dialog without saving the group.
        button("Cancel");
    }

    /** Opens the demo map with the time slice panel shown and its rows loaded. */
    private static void openSlices(String hash) {
        // Loading about:blank first makes the next open a full page load, even when only the hash
        // differs from the current URL.
        driver.get("about:blank");
        open("Themescape.html?mapid=demo" + hash);
        showSlices();
    }

    /** The demo map as map version 8, opened from the widget page, with its Time Slices panel. */
    private static void openNewerMapSlices() {
        // Widget.html opens map demo8 through the page's api object; window.opened is reset before
        // the call and set to 'ok' by its callback, and the wait below polls for it.
        driver.get("about:blank");
        open("Widget.html");
        // The script yields null, not false, until window.mapOpened is true.
        waitUntil(d -> js("return window.mapOpened === true ? true : null;"));
        js("window.opened = null; api.setParameter('content', 'LIT');"
                + " api.openMap('demo8', function () { window.opened = 'ok'; });");
        waitUntil(d -> js("return window.opened;"));
        showSlices();
    }

    private static void showSlices() {
        waitFor(By.xpath("//div[text()='Demo map']"));
        // Every visible button titled Show the side panel is pressed; none is visible when the
        // panel is already open.
        for (WebElement show : driver.findElements(By.cssSelector("[title='Show the side panel']"))) {
            if (show.isDisplayed()) {
                show.click();
            }
        }
        waitFor(By.xpath("//div[text()='Time Slices']")).click();
        // The Remove All button is waited for as the sign that the Time Slices panel is open.
        waitFor(By.xpath("//button[text()='Remove All']"));
    }

    /** Fills the new slice dialog and saves it; the interval is a radio label or null. */
    private static void createSlice(String name, String start, String end, String interval, boolean publish) {
        waitFor(By.xpath("//button[text()='New' and not(@disabled)]")).click();
        WebElement box = waitFor(By.xpath("//div[text()='Name:']/../following-sibling::td//input"));
        // The dialog has filled in its default name before the field is cleared and typed over.
        waitUntil(d -> "New Time Slice".equals(box.getAttribute("value")));
        box.clear();
        box.sendKeys(name);
        setDate("Start date:", start);
        setDate("End date:", end);
        // interval is the label of a radio button, such as By year; null leaves the dialog's
        // default.
        if (interval != null) {
            waitFor(By.xpath("//label[text()='Create slices:']")).click();
            waitFor(By.xpath("//label[text()='" + interval + "']")).click();
        }
        if (publish) {
            waitFor(By.xpath("//label[text()='Publish this time slice']")).click();
        }
        button("OK");
        // Saving counts as done once the row exists and no Time Slice Properties dialog is still
        // displayed.
        waitUntil(d -> !row(name).isEmpty() && driver.findElements(By.xpath("//div[text()='Time Slice Properties']"))
                .stream().noneMatch(WebElement::isDisplayed));
    }

    private static void setDate(String label, String date) {
        WebElement box = waitFor(By.xpath("//div[text()='" + label + "']/../following-sibling::td//input"));
        box.clear();
        // ENTER after the date commits it; the document count waited for after setDate in the
        // creation test follows from that.
        box.sendKeys(date, Keys.ENTER);
    }

    private static void button(String text) {
        // Only an enabled button matches, so waitFor also waits for a disabled one to become
        // enabled.
        waitFor(By.xpath("//button[text()='" + text + "' and not(@disabled)]")).click();
    }

    /** Clicks a button of the box that shows the message. */
    private static void answer(String message, String button) {
        // The button is taken from those following the message in document order, which puts it in
        // the message's box.
        waitFor(By.xpath("//*[text()=" + quote(message) + "]/following::button[text()='" + button + "']")).click();
    }

    private static WebElement cell(String name) {
        // Slices are found by the title attribute of their name cell, which holds the exact name.
        return waitFor(By.xpath("//td//div[@title='" + name + "']"));
    }

    /** The row of a slice as shown (name, count, start, end), or "" when there is none. */
    private static String row(String name) {
        // The name cell is found by exact title, then its row's innerText has each whitespace run
        // collapsed to one space, e.g. "Recent 75 2010-01-01 2014-12-31".
        return (String) js("var d = [...document.querySelectorAll('td div[title]')].find(e => e.title === arguments[0]);"
                + "return d ? d.closest('tr').innerText.replace(/\\s+/g, ' ').trim() : '';", name);
    }

    private static void waitForText(String text) {
        waitFor(By.xpath("//*[text()=" + quote(text) + "]"));
    }

    private static String quote(String text) {
        // XPath 1.0 has no escape for quotes, so a text with an apostrophe is put in double
        // quotes: Don't becomes "Don't".
        return text.contains("'") ? "\"" + text + "\"" : "'" + text + "'";
    }

    private static String hash() {
        // location.hash includes the leading #.
        return (String) js("return location.hash;");
    }
}
