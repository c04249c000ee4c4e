package cern.fesa.plugin.view;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The plug-in's log console: an appender that shows the log in the console named after the
 * plug-in's log (FesaLog), the standard output of the workbench.
 */
public class ConsoleView extends AppenderSkeleton {

    public static final String CONSOLE_NAME = "FesaLog";

    /**
     * Names the console and sets how its lines read.
     */
    public void initialize() {
        setName(CONSOLE_NAME);
        setLayout(new PatternLayout("[" + CONSOLE_NAME + "] %d{HH:mm:ss} %-5p [%c{1}] %m%n"));
    }

    @Override
    protected void append(LoggingEvent event) {
        if (layout != null) {
            StringBuilder text = new StringBuilder(layout.format(event));
            String[] trace = event.getThrowableStrRep();
            for (int i = 0; trace != null && i < trace.length; i++) {
                text.append(trace[i]).append(System.lineSeparator());
            }
            System.out.print(text);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
