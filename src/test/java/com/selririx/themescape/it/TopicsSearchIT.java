/*
 * Drives the Topics and Search panels of the demo map. Selecting topics and running a search each
 * build a group whose number shows in the hash as groups=n, while empty or refused queries end in
 * an alert that alert closes. The counts agree across panels: Reef has 45 documents and Plankton
 * 46, they share 39, so reef & !plankton finds 45 - 39 = 6 and any of the two words finds 45 + 46
 * - 39 = 52.
 */
package com.selririx.themescape.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Topics selected in the Topics panel select the documents they share. The Search panel
 * selects what a query finds as a search group, and reports what the server refuses.
 */
public class TopicsSearchIT extends PanelTestBase {

    @Test
    public void topicsSelectTheDocumentsTheyShareCopyListsThemAndUnselectAllClears() {
        openPanel("", "Topics");
        click(By.xpath("//td//div[text()='Reef']"));
        waitUntil(d -> button("Copy").isEnabled() && button("Unselect All").isEnabled());
        // Ctrl-click adds Plankton to the selected Reef instead of replacing it.
        new Actions(driver).keyDown(Keys.CONTROL).click(waitFor(By.xpath("//td//div[text()='Plankton']")))
                .keyUp(Keys.CONTROL).perform();
        showPanel("Groups");
        // The topic index row holds the documents that have both topics.
        waitUntil(d -> js("return [...document.querySelectorAll('span[title=\"Topic Index\"]')]"
                + ".some(s => s.closest('tr').cells[3].innerText.trim() == '39');"));
        // The topics' group is group 0, and the hash shows it.
        waitUntil(d -> hash().contains("groups=0;"));

        showPanel("Topics");
        button("Copy").click();
        WebElement copied = waitFor(By.tagName("textarea"));
        // Copy lists each selected topic as its name, a tab, its count and a space, one topic per
        // line.
        assertEquals("Reef\t45 \nPlankton\t46 \n", copied.getAttribute("value"));
        // the open popup takes the focus once and leaves it where the user puts it next
        showPanel("Search");
        WebElement query = waitFor(By.tagName("textarea"));
        query.click();
        // The pause lets any later focus move show up before the active element is compared.
        sleep(300);
        assertEquals(query, driver.switchTo().activeElement());
        showPanel("Topics");
        // The popup is closed from the Topics panel, where it was opened.
        button("Close").click();

        button("Unselect All").click();
        waitUntil(d -> !hash().contains("groups="));
        // With no topic selected, Copy is disabled again.
        assertFalse(button("Copy").isEnabled());
    }

    @Test
    public void eachWordQueryTypeSelectsWhatItFindsAsASearchGroup() {
        openPanel("", "Search");
        String[][] queries = {{"Boolean", "reef & !plankton", "6"}, {"All the words", "reef plankton", "39"},
            {"Any of the words", "reef plankton", "52"}, {"Exact phrase", "reef design", "2"}};
        for (String[] query : queries) {
            // The hash before each query is kept so the wait sees the new group's hash, not the
            // previous one's.
            String before = hash();
            search(query[0], query[1]);
            waitFor(By.xpath("//div[text()='" + query[2] + " documents found']"));
            waitUntil(d -> !hash().equals(before) && hash().matches(".*mode=GROUP;groups=\\d+;.*"));
        }
        showPanel("Groups");
        waitFor(By.xpath("//span[@title='reef & !plankton']"));
        // The group of the last query is the ticked one, while the earlier search groups stay
        // listed.
        assertTrue(waitFor(By.xpath("//span[@title='reef design']/ancestor::tr[1]//input")).isSelected());
        assertEquals("Search group", waitFor(By.xpath("//span[@title='reef design']/preceding-sibling::span"))
                .getAttribute("title"));
    }

    @Test
    public void titlesAndDocumentNumbersMakeASelectionGroupToEdit() {
        openPanel("&debug=true", "Search");
        // the search group's colours are still on the dots while the selection group is drawn
        search("Boolean", "reef & !plankton");
        waitFor(By.xpath("//div[text()='6 documents found']"));
        // Errors so far are read and dropped; the final assertion covers the queries that follow.
        uncaughtErrors();
        // A Document ids query with a wildcard finds 41 documents and opens the group dialog for a
        // selection group.
        search("Document ids", "A survey*");
        waitFor(By.xpath("//div[text()='41 documents found']"));
        waitFor(By.xpath("//div[text()='Group Properties']"));
        waitFor(By.xpath("//div[text()='Selection group']"));
        click(By.xpath("//div[contains(@class,'gwt-DialogBox')]//button[text()='Cancel']"));

        // Three numbers give three documents, and the group dialog reports the same count.
        search("Document numbers", "3 17 42");
        waitFor(By.xpath("//div[text()='3 documents found']"));
        waitFor(By.xpath("//div[contains(@class,'gwt-DialogBox')]//div[text()='3 documents']"));
        assertEquals(Collections.emptyList(), uncaughtErrors());
    }

    @Test
    public void cancelDropsTheResultOfTheRunningQuery() {
        openPanel("", "Search");
        waitFor(By.tagName("textarea")).sendKeys("coral");
        // Search and Cancel are clicked within one script, so the cancel lands before the query's
        // answer can come back.
        js("const b = [...document.querySelectorAll('button')];"
                + " b.find(x => x.textContent == 'Search').click(); b.find(x => x.textContent == 'Cancel').click();");
        waitUntil(d -> button("Search").isEnabled() && !button("Cancel").isEnabled());
        // The answer comes back and is dropped.
        sleep(1500);
        assertFalse(hash().contains("groups="));
        assertTrue(driver.findElements(By.xpath("//div[text()='37 documents found']")).isEmpty());
        // nothing is selected: the table lists every document of the map
        click(By.cssSelector("[title='Show the document table']"));
        waitFor(By.xpath("//div[text()='All 300 documents on the map']"));

        // The same word run to the end finds the 37 documents that the cancelled query must not
        // have shown.
        search("Boolean", "coral");
        waitFor(By.xpath("//div[text()='37 documents found']"));
    }

    @Test
    public void anEmptyOrTooLongQueryAndTheServerRefusalsShowAnAlert() {
        // tsql=20 sets the limit named in the alert below: "reef coral plankton tide" is 24
        // characters, over 20.
        openPanel("&tsql=20", "Search");
        // An empty query ends in the syntax alert.
        button("Search").click();
        alert("The query could not be run. Check its syntax.");

        search("Boolean", "reef coral plankton tide");
        alert("The search text is too long: at most 20 characters are allowed.");
        String[][] refused = {{"the", "The query contains terms that are too frequent."},
            {"re*", "The query expands to too many terms. Make it more specific."},
            {"reef &", "The query could not be run. Check its syntax."},
            {"zzzz", "No documents match the query."}};
        for (String[] query : refused) {
            search("Boolean", query[0]);
            alert(query[1]);
        }
        // No refused query has left a group in the hash.
        assertFalse(hash().contains("groups="));
    }

    /** Waits for the alert with that message and closes it. */
    private static void alert(String message) {
        // Waiting until the message is hidden keeps the next alert, which may carry the same text,
        // from matching this one.
        waitFor(By.xpath("//div[text()='" + message + "']"));
        button("OK").click();
        waitUntil(d -> d.findElements(By.xpath("//div[text()='" + message + "']")).stream()
                .noneMatch(WebElement::isDisplayed));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
