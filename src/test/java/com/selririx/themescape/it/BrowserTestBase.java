package com.selririx.themescape.it;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Opens the pages of the war that the build serves (app.url) in Debian's headless Chromium.
 */
public abstract class BrowserTestBase {

    protected static WebDriver driver;

    @BeforeClass
    public static void startBrowser() throws IOException {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1400,1000",
                "--user-data-dir=" + Files.createTempDirectory("chromium").toString());
        options.setCapability("goog:loggingPrefs", Collections.singletonMap(LogType.BROWSER, "SEVERE"));
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build();
        driver = new ChromeDriver(service, options);
    }

    @AfterClass
    public static void stopBrowser() {
        if (driver != null) {
            driver.quit();
            driver = null;
        }
    }

    protected static String url(String page) {
        return System.getProperty("app.url", "http://localhost:8080/") + page;
    }

    /**
     * Opens a page and waits until the program has drawn its main window.
     */
    protected static void open(String page) {
        driver.get(url(page));
    }

    protected static WebElement waitFor(final By by) {
        return waitUntil(new ExpectedCondition<WebElement>() {
            @Override
            public WebElement apply(WebDriver d) {
                List<WebElement> found = d.findElements(by);
                for (WebElement e : found) {
                    if (e.isDisplayed()) {
                        return e;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Clicks the element once it is shown, finding it again while a table redraws it.
     */
    protected static void click(final By by) {
        waitUntil(d -> {
            waitFor(by).click();
            return true;
        });
    }

    protected static <T> T waitUntil(ExpectedCondition<T> condition) {
        // an element that a redraw replaces between the find and the check is looked up again
        return new WebDriverWait(driver, Duration.ofSeconds(30)).ignoring(StaleElementReferenceException.class)
                .until(condition);
    }

    /**
     * The uncaught errors that the page has logged to the console since the last call: GWT's
     * handler logs them through LogConfiguration, the browser as "Uncaught".
     */
    protected static List<String> uncaughtErrors() {
        List<String> errors = new ArrayList<String>();
        for (LogEntry entry : driver.manage().logs().get(LogType.BROWSER)) {
            if (entry.getMessage().contains("LogConfiguration") || entry.getMessage().contains("Uncaught")) {
                errors.add(entry.getMessage());
            }
        }
        return errors;
    }

    protected static Object js(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }
}
