package cern.fesa.plugin.message;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The plug-in's messages, in the locale set by the plug-in at start.
 */
public class Messages {

    private static final String BUNDLE = "cern.fesa.plugin.message.messages";

    /**
     * Uses the default locale until setLocale replaces the bundle.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());

    public static void setLocale(Locale locale) {
        bundle = ResourceBundle.getBundle(BUNDLE, locale);
    }

    public static String get(Message message) {
        // A missing key throws MissingResourceException.
        return bundle.getString(message.name());
    }
}
