/*
 * Checks the Groups panel of the demo map with the panel helpers it inherits: combining groups,
 * the Groups menu, the group popup, a search group's query, a time slice, recolouring, deleting, a
 * folder row and copying on a version 8 map. Groups are found by the title of their span in the
 * grid, and ROW is a script prefix binding that span's row to r, onto which cell, checked and
 * dotColour append their own reads. Each step waits for an exact status text through status, or an
 * exact pager text inside the dialog through pager, before the next action, so redraws finish
 * first.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The Groups panel of the demo map: combining groups, the Groups menu, the edit popup,
 * deleting, recolouring and a folder row.
 */
public class GroupsIT extends PanelTestBase {

    /** Counts the map canvas pixels of one colour. */
    private static final String PIXELS = "const c = [...document.querySelectorAll('canvas')].find(c => c.width);"
            + " const d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data; let n = 0;"
            + " for (let i = 0; i < d.length; i += 4) if (d[i] == arguments[0] && d[i + 1] == arguments[1]"
            + " && d[i + 2] == arguments[2] && d[i + 3] == 255) n++; return n;";

    /**
     * XPath prefix that limits a lookup to the dialog box, so labels such as Save, Cancel or a
     * pager text are not matched elsewhere on the page.
     */
    private static final String DIALOG = "//div[contains(@class,'gwt-DialogBox')]";

    /** Finds the grid row r of the group named arguments[0] (null if none). */
    private static final String ROW = "const s = [...document.querySelectorAll('td span[title]')]"
            + ".find(s => s.title == arguments[0] && s.offsetParent); const r = s && s.closest('tr');";

    @Test
    public void eachCombineOperationSelectsItsSetWithStatusAndGroupColours() {
        openGroups("");
        // Tides sits under the Fields folder and is hidden until the folder is opened.
        click(By.xpath("//span[text()='Fields']"));
        clickGroup("Tides");
        clickGroup("Coral reefs");
        status("53 documents in any of the selected groups");
        for (String group : new String[]{"Tides", "Coral reefs"}) {
            assertTrue(checked(group));
            int[] rgb = dotColour(group);
            // Each selected group's dot colour in the grid must also cover more than 20 pixels of
            // the map canvas.
            waitUntil(d -> pixels(rgb) > 20);
        }
        assertFalse(java.util.Arrays.equals(dotColour("Tides"), dotColour("Coral reefs")));

        combine("Intersection");
        status("23 documents in all of the selected groups");
        combine("Difference");
        // The three counts fit together: 22 in the first group only plus 23 in both gives that
        // group 45, and 53 minus 22 leaves 31 for the other, the count Coral reefs shows on its
        // own in another test.
        status("22 documents in the first group but not in the others");
        // Single group drops the selection altogether.
        combine("Single group");
        status("No group selected");
        clickGroup("Early documents");
        status("12 documents in the selected group");
        // The URL token then lists only groups=3.
        assertTrue(hash().contains("groups=3;"));
    }

    @Test
    public void theGroupsMenuOffersRecentAndPublishedGroupsUnselectAllAndTheGroupTool() {
        openGroups("");
        clickGroup("Energy core");
        status("8 documents in the selected group");
        menu();
        // The first menu item is the group just selected, Energy core.
        assertEquals("Energy core", waitFor(By.cssSelector("td.gwt-MenuItem")).getText());
        click(By.xpath("//td[text()='Published groups']"));
        // The sub-menu is the last menu opened.
        click(By.xpath("(//div[contains(@class,'gwt-MenuBar-vertical')])[last()]//td[normalize-space()='Coral reefs']"));
        // A group picked from the menu joins the selection with the current operation.
        waitFor(By.xpath("//div[contains(text(),' documents in any of the selected groups')]"));
        // Both stay ticked: the menu choice joined the selection instead of replacing it.
        assertTrue(checked("Coral reefs"));
        assertTrue(checked("Energy core"));

        menu();
        click(By.xpath("//td[text()='Unselect all groups']"));
        status("No group selected");
        assertFalse(checked("Coral reefs"));

        // The menu is opened from the Topics panel, where Group tool... still shows the tool with
        // its Combine label.
        showPanel("Topics");
        menu();
        click(By.xpath("//td[text()='Group tool...']"));
        waitFor(By.xpath("//div[text()='Combine:']"));
    }

    @Test
    public void aNewGroupFromTheSelectionIsEditedInThePopupSavedAndSelected() {
        // With gips=10 the popup pages by ten: 47 documents show as 1-10, then 11-20.
        openGroups("&gips=10");
        clickGroup("Learning");
        status("47 documents in the selected group");
        button("New").click();
        waitFor(By.xpath(DIALOG + "//div[text()='Group Properties']"));
        pager("1-10 of 47");
        click(By.cssSelector("img[aria-label='Next page']"));
        pager("11-20 of 47");

        // The second text field of the dialog filters the list; TAB commits the filter.
        WebElement filter = waitFor(By.xpath("(" + DIALOG + "//input[@type='text'])[2]"));
        filter.sendKeys("Notes", Keys.TAB);
        pager("1-10 of 10");
        click(By.xpath(DIALOG + "//div[text()='Notes on learning patterns']"));
        // Removing one of the ten filtered documents leaves 9, and clearing the filter shows 46,
        // one fewer than the 47.
        click(By.xpath(DIALOG + "//button[text()='Remove']"));
        pager("1-9 of 9");
        filter.clear();
        filter.sendKeys(Keys.TAB);
        pager("1-10 of 46");

        // The first text field holds the group's name.
        WebElement name = waitFor(By.xpath("(" + DIALOG + "//input[@type='text'])[1]"));
        name.clear();
        name.sendKeys("Fewer notes");
        click(By.xpath(DIALOG + "//label[text()='Publish this group']"));
        click(By.xpath(DIALOG + "//button[text()='Save']"));
        status("46 documents in the selected group");
        assertTrue(checked("Fewer notes"));
        // The grid's fourth cell holds the count, 46, and the fifth a div titled Published.
        assertEquals("46", cell("Fewer notes", 3));
        assertEquals("Published", js(ROW + " return r.cells[4].querySelector('div[title]').title;", "Fewer notes"));
    }

    @Test
    public void theQueryOfASearchGroupIsEditedAndTheGroupReselected() {
        openGroups("");
        // A search group named apart from its query shows its count while the query is unchanged.
        clickGroup("Coral reefs");
        status("31 documents in the selected group");
        button("Edit").click();
        pager("31 documents");
        click(By.xpath(DIALOG + "//button[text()='Cancel']"));

        // A Boolean search for salinity finds 42 documents and yields a group named after the
        // query, which is then selected.
        searchGroup("salinity", "42");
        assertTrue(checked("salinity"));

        button("Edit").click();
        waitFor(By.xpath(DIALOG + "//div[text()='Edit Group']"));
        WebElement query = waitFor(By.xpath(DIALOG + "//textarea"));
        // The dialog's textarea holds the search group's query text.
        assertEquals("salinity", query.getAttribute("value"));
        // A query that finds nothing is refused; the corrected query then saves.
        query.clear();
        query.sendKeys("zzqx & qqzz", Keys.TAB);
        click(By.xpath(DIALOG + "//button[text()='Save']"));
        // The refusal comes as a message with an OK button; closing it leaves the dialog open for
        // the corrected query.
        click(By.xpath("//*[text()='No documents match the query.']/following::button[text()='OK']"));
        query.clear();
        query.sendKeys("salinity & tide", Keys.TAB);
        // After the query changes, the dialog shows To be computed in place of a count until the
        // group is saved.
        waitFor(By.xpath(DIALOG + "//div[text()='To be computed']"));
        click(By.xpath(DIALOG + "//button[text()='Save']"));
        status("31 documents in the selected group");
        assertEquals("31", cell("salinity", 3));
    }

    @Test
    public void aGroupChosenAfterATimeSliceIsSelectedWithinTheSlice() {
        openPanel("", "Time Slices");
        click(By.xpath("//td//div[@title='Recent']"));
        status("Time slice Recent: 2010-01-01 to 2014-12-31");
        showPanel("Groups");
        clickGroup("Learning");
        // Learning holds 47 documents with no slice, in another test, and only 12 within Recent,
        // so the group is cut to the slice.
        status("12 documents in the selected group");
        assertTrue(checked("Learning"));
    }

    @Test
    public void aGroupIsRecolouredThroughThePaletteAndDeletedAfterTheConfirmBox() {
        openGroups("");
        searchGroup("hydrogen", "43");

        // The row's edit icon opens the colour picker; hex 00c000 is rgb (0, 192, 0), which both
        // the grid dot and more than 20 canvas pixels must take.
        row("hydrogen").findElement(By.cssSelector("span[id^=editicon]")).click();
        WebElement hex = waitFor(By.cssSelector(".colpick_hex_field input"));
        hex.clear();
        hex.sendKeys("00c000", Keys.ENTER);
        waitUntil(d -> java.util.Arrays.equals(new int[]{0, 192, 0}, dotColour("hydrogen")));
        waitUntil(d -> pixels(new int[]{0, 192, 0}) > 20);

        driver.findElement(By.tagName("body")).sendKeys(Keys.ESCAPE);
        click(By.xpath("//div[text()='Combine:']"));
        button("Remove").click();
        // Remove asks for confirmation naming the group; after OK the selection is empty and no
        // span titled hydrogen remains.
        waitFor(By.xpath("//div[text()='Delete the group(s) hydrogen?']"));
        button("OK").click();
        status("No group selected");
        waitUntil(d -> d.findElements(By.xpath("//span[@title='hydrogen']")).isEmpty());
    }

    @Test
    public void aFolderRowShowsAndHidesTheGroupsUnderIt() {
        openGroups("");
        By tides = By.xpath("//span[@title='Tides']");
        // findElement rather than waitFor, because the span exists in the page but is hidden while
        // the folder is closed.
        assertFalse(driver.findElement(tides).isDisplayed());
        click(By.xpath("//span[text()='Fields']"));
        waitFor(tides);
        click(By.xpath("//span[text()='Fields']"));
        // The second click closes the folder and hides the span again.
        waitUntil(d -> !d.findElement(tides).isDisplayed());
    }

    @Test
    public void aGroupIsCopiedOnANewerMapVersion() {
        // version 8 maps show the Copy button; the widget page opens one with its content set
        open("Widget.html");
        waitUntil(d -> js("return window.mapOpened === true ? true : null;"));
        // Clears opened, sets the content parameter to LIT and opens demo8, whose callback sets
        // opened to 'ok' for the next wait.
        js("window.opened = null; api.setParameter('content', 'LIT');"
                + " api.openMap('demo8', function () { window.opened = 'ok'; });");
        waitUntil(d -> js("return window.opened;"));
        showPanel("Groups");
        click(By.xpath("//span[text()='My Groups']"));
        clickGroup("Coral reefs");
        // Copy Topics is polled until it becomes enabled with Coral reefs selected.
        waitUntil(d -> button("Copy Topics").isEnabled() ? true : null);
        button("Copy Topics").click();
        // The copy fills a textarea with the name, a tab and the count 31.
        waitUntil(d -> js("return [...document.querySelectorAll('textarea')].map(t => t.value)"
                + ".find(v => v == 'Coral Reefs\\t31 \\n') ? true : null;"));
    }

    /** Opens the demo map and shows the Groups panel. */
    private static void openGroups(String params) {
        openPanel(params, "Groups");
        // The grid counts as drawn once the Coral reefs span is shown.
        waitFor(By.xpath("//span[@title='Coral reefs']"));
    }

    /** Selects the search group that a Boolean query makes, and shows the Groups panel. */
    private static void searchGroup(String query, String found) {
        showPanel("Search");
        search("Boolean", query);
        // The status waits for the search's count before the Groups panel is shown.
        status(found + " documents found");
        showPanel("Groups");
    }

    /** The grid row of a group, by the group's name. */
    private static WebElement row(String name) {
        // The nearest row above the group's span, not an outer layout row.
        return waitFor(By.xpath("//td//span[@title='" + name + "']/ancestor::tr[1]"));
    }

    private static void clickGroup(String name) {
        click(By.xpath("//td//span[@title='" + name + "']"));
    }

    private static String cell(String name, int index) {
        // ROW followed by a read of cell arguments[1] as trimmed text; index 3 is the document
        // count.
        return (String) js(ROW + " return r.cells[arguments[1]].innerText.trim();", name, index);
    }

    private static boolean checked(String name) {
        // !!r makes a group with no visible row read as unchecked instead of failing.
        return (Boolean) js(ROW + " return !!r && r.querySelector('input').checked;", name);
    }

    /** The fill colour of a selected row's dot in the grid, as r, g, b. */
    private static int[] dotColour(String name) {
        // Takes the computed colour of the first span in the row whose inline style names a
        // colour, or 'none' when the row or the span is absent.
        String css = (String) js(ROW + " const dot = r && r.querySelector('span[style*=color]');"
                + " return dot ? getComputedStyle(dot).color : 'none';", name);
        // A missing dot gives -1 for each channel, which never equals a real colour, so waits
        // comparing colours keep polling.
        if (!css.startsWith("rgb")) {
            return new int[]{-1, -1, -1};
        }
        // "rgb(0, 192, 0)" keeps only digits and commas, "0,192,0", and splits into 0, 192 and 0.
        String[] parts = css.replaceAll("[^0-9,]", "").split(",");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    private static long pixels(int[] rgb) {
        // Counts opaque pixels of exactly this colour across the whole first sized canvas.
        return ((Number) js(PIXELS, rgb[0], rgb[1], rgb[2])).longValue();
    }

    private static void combine(String operation) {
        // The operation list is the select that offers Intersection.
        new Select(waitFor(By.xpath("//select[option[text()='Intersection']]"))).selectByVisibleText(operation);
    }

    private static void menu() {
        click(By.xpath("//button[text()='Groups']"));
    }

    private static void status(String text) {
        // Waits for a div whose text is exactly the status.
        waitFor(By.xpath("//div[text()='" + text + "']"));
    }

    private static void pager(String text) {
        // Same exact match, but only inside the dialog.
        waitFor(By.xpath(DIALOG + "//div[text()='" + text + "']"));
    }
}
