package com.selririx.themescape.it;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The tool column's panels of the demo map, as the topic, search and group tests use them.
 */
public abstract class PanelTestBase extends BrowserTestBase {

    /** Opens the demo map and shows one panel of the tool column. */
    protected static void openPanel(String params, String header) {
        open("Themescape.html?mapid=demo" + params);
        waitFor(By.xpath("//div[text()='Demo map']"));
        showPanel(header);
    }

    /** Clicks the icon of a panel's header, which also opens the collapsed tool column. */
    protected static void showPanel(String header) {
        click(By.xpath("//div[text()='" + header + "']/ancestor::table[1]//img"));
    }

    /** Runs a query of that type in the Search panel. */
    protected static void search(String type, String text) {
        new Select(waitFor(By.xpath("//select[option[text()='Boolean']]"))).selectByVisibleText(type);
        WebElement box = waitFor(By.tagName("textarea"));
        box.clear();
        box.sendKeys(text);
        button("Search").click();
    }

    protected static WebElement button(String text) {
        return waitFor(By.xpath("//button[text()='" + text + "']"));
    }

    protected static String hash() {
        return (String) js("return location.hash;");
    }
}
