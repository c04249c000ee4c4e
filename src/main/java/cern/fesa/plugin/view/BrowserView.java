package cern.fesa.plugin.view;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's browser view, which shows web pages such as the FESA documentation; the context
 * gives it the page it opens on.
 */
public class BrowserView {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserView.class);

    /**
     * Stays null until setHomePage is called, and init logs it as it is.
     */
    private String homePage;

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getHomePage() {
        return homePage;
    }

    /**
     * Prepares the view at plug-in start.
     */
    public void init() {
        // Nothing is opened here; this only logs.
        LOGGER.info("Browser view opens on {}", homePage);
    }
}
