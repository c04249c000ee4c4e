package cern.fesa.plugin.preference;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The logging preferences of the plug-in: fesaLog.level (a log4j level value) and
 * fesaLog.directory, where the log file is written.
 */
public class LoggingPreferencePage {

    /** Default log directory, relative to the working directory; also the preference's default */
    public static final String DEFAULT_LOG_DIRECTORY = "fesaLog";

    private static final String LOG_FILE = "fesa.log";

    private static final String LOG_FILE_APPENDER = "fesaLogFile";

    /**
     * @param level a log4j level value, e.g. 20000 for INFO
     * @return the level, INFO for an unknown value
     */
    public static Level getLevel(int level) {
        return Level.toLevel(level, Level.INFO);
    }

    /**
     * Writes the logger's log to the log file of the directory from now on.
     */
    public static void configureLogDirectory(Logger logger, File directory) {
        directory.mkdirs();
        System.setProperty("fesaLog.directory", directory.getAbsolutePath());
        // Removing the old appender by name first keeps repeated calls from writing to two files
        // at once.
        logger.removeAppender(LOG_FILE_APPENDER);
        try {
            // The last argument appends to an existing fesa.log rather than truncating it.
            FileAppender appender = new FileAppender(new PatternLayout("%d %-5p [%c{1}] %m%n"),
                    new File(directory, LOG_FILE).getPath(), true);
            appender.setName(LOG_FILE_APPENDER);
            logger.addAppender(appender);
        } catch (IOException e) {
            // On failure the logger keeps no file appender, since the old one was already removed
            // above.
            logger.error("Could not write the log to " + directory + ": " + e.getMessage());
        }
    }
}
