package cern.fesa.plugin.view;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The plug-in's log console: an appender that shows the log in the workbench's console named after
 * the plug-in's log (FesaLog).
 */
public class ConsoleView extends AppenderSkeleton {

    public static final String CONSOLE_NAME = "FesaLog";

    private MessageConsoleStream stream;

    /**
     * Adds the console to the workbench's consoles and sets how its lines read.
     */
    public void initialize() {
        setName(CONSOLE_NAME);
        MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
        // append prints to this stream, so initialize must run before the appender receives
        // events.
        stream = console.newMessageStream();
        setLayout(new PatternLayout("%d{HH:mm:ss} %-5p [%c{1}] %m%n"));
    }

    @Override
    protected void append(LoggingEvent event) {
        if (layout != null) {
            StringBuilder text = new StringBuilder(layout.format(event));
            String[] trace = event.getThrowableStrRep();
            // Stack trace lines, if any, follow the formatted message, each ending in the platform
            // line separator.
            for (int i = 0; trace != null && i < trace.length; i++) {
                text.append(trace[i]).append(System.lineSeparator());
            }
            stream.print(text.toString());
        }
    }

    @Override
    public void close() {
        // Only marks the appender closed; the console stays in the workbench.
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
