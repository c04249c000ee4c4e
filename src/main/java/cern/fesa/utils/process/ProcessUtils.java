package cern.fesa.utils.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import cern.fesa.control.utils.ParallelStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to execute external processes.
 */
public class ProcessUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    /**
     * Executes the given command. Throws an exception if the execution fails.
     */
    public static void launchProcess(String command, final File dir) throws IOException, InterruptedException {
        // A null envp means the child process inherits this process's environment.
        launchProcess(command, null, dir);
    }

    /**
     * Executes the given command. Throws an exception if the execution fails.
     */
    public static void launchProcess(String command, String[] envp, final File dir) throws IOException, InterruptedException {
        LOGGER.debug("Executing command {} in {}", command, dir);

        // The command string is split on whitespace, so arguments with spaces cannot be passed
        // this way.
        Process process = Runtime.getRuntime().exec(command, envp, dir);

        // Both pipes are drained on separate threads so that the child cannot block on a full
        // buffer before it exits.
        ParallelStream output = new ParallelStream(process.getInputStream());
        ParallelStream errors = new ParallelStream(process.getErrorStream());

        output.start();
        errors.start();

        process.waitFor();

        int code = process.exitValue();
        if (code != 0) {
            // A nonzero exit raises an unchecked exception, not the declared IOException.
            throw new RuntimeException("Executing command " + command + " in " + dir + " failed. Error code " + code);
        }
    }


    /**
     * Executes the given command and returns its standard output.
     */
    public static InputStream processOutput(String command, final File dir) throws IOException {
        LOGGER.debug("Executing command {} in {}", command, dir);

        // Stderr is drained on its own thread, so a child that writes much there cannot block;
        // nobody waits on the process, so the caller must read the returned stream to the end.
        Process process = Runtime.getRuntime().exec(command, null, dir);
        new ParallelStream(process.getErrorStream()).start();

        return process.getInputStream();
    }

    /**
     * Checks if the given command is available.
     */
    public static boolean commandExists(String commandName) throws IOException, InterruptedException {
        // This relies on the "which" command being on the path, as on Unix-like systems.
        Process process = Runtime.getRuntime().exec("which " + commandName);
        process.waitFor();
        // Only the exit code is checked; output from "which" is not read.
        return process.exitValue() == 0;
    }
}
