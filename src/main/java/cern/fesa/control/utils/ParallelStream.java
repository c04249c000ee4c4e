package cern.fesa.control.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains a process stream on its own thread, logging each line, so that the process cannot block
 * on a full pipe.
 */
public class ParallelStream extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelStream.class);

    private final InputStream stream;

    public ParallelStream(InputStream stream) {
        this.stream = stream;
        // As a daemon thread it never keeps the JVM running after the other threads have ended.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            // readLine returns null once the process closes its end of the stream, and that ends
            // the thread.
            while ((line = reader.readLine()) != null) {
                LOGGER.info(line);
            }
        } catch (IOException e) {
            LOGGER.error("Could not read process stream: {}", e.getMessage());
        }
    }
}
