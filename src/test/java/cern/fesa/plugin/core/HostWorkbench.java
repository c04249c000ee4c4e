package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import host.Launcher;

/**
 * The host example run as host/run.sh runs it, with the plug-in bundle in the workbench, for the
 * plug-in start tests; SWT allows one workbench in a JVM, so each test class runs in its own.
 */
class HostWorkbench {

    /**
     * Relative to the working directory, so tests must run from a folder beside host.
     */
    private static final File HOST = new File("../host");

    /**
     * Set by run; call and service depend on it, so use them only inside run.
     */
    Bundle plugin;

    /** What a user does in the workbench once the plug-in has started */
    interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the workbench with the documents; once they are open and the plug-in has started, does
     * the work on another thread, as a user would, then closes the window and stops the framework.
     *
     * @return what the host printed
     */
    String run(File runDir, Work work, String... documents) throws Exception {
        // Starts the OSGi framework with the plug-in jar and the host's libraries and bundles.
        Framework framework = Launcher.start(runDir, new File("../cern.fesa.plugin.ui-1.0.0.jar"), new File(HOST, "lib"),
                new File(HOST, "bundles"));
        // get() throws if the plug-in bundle was not installed.
        plugin = Arrays.stream(framework.getBundleContext().getBundles())
                .filter(b -> "cern.fesa.plugin.ui".equals(b.getSymbolicName())).findFirst().get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // A one-element array, so the lambda can hand its failure back.
        Throwable[] failure = { null };
        Thread user = new Thread(() -> {
            try {
                // Waits up to 600 × 100 ms = 60 s for the plug-in to be active and one " opened in
                // " line per document. n lines split into n + 1 pieces. The work runs even on
                // timeout.
                for (int i = 0; i < 600 && (plugin.getState() != Bundle.ACTIVE
                        || printed.toString().split(" opened in ").length <= documents.length); i++) {
                    Thread.sleep(100);
                }
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                // The window is closed even if the work failed; otherwise runWorkbench would never
                // return.
                try {
                    Object workbench = call(null, "org.eclipse.ui.PlatformUI", "getWorkbench");
                    Runnable close = () -> {
                        try {
                            call(workbench, null, "close");
                        } catch (Exception e) {
                            e.printStackTrace(out);
                        }
                    };
                    // Closing is posted to the display thread with asyncExec, since SWT widgets
                    // belong to the UI thread.
                    call(call(workbench, null, "getDisplay"), null, "asyncExec", close);
                } catch (Exception e) {
                    e.printStackTrace(out);
                }
            }
        });
        // Redirected before the user thread starts, so the " opened in " lines it waits for land
        // in printed; errors go to the original stream.
        System.setOut(new PrintStream(printed, true));
        user.start();
        try {
            assertEquals(0, Launcher.runWorkbench(framework, documents));
        } finally {
            System.setOut(out);
            // Joined before failure is read and before the framework stops.
            user.join();
            out.print(printed);
            framework.stop(); // flushes the workspace's preferences
            framework.waitForStop(30000);
        }
        // The work's failure is rethrown only after the framework has stopped.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        return printed.toString();
    }

    /** Calls a public static method of a plug-in class, or an instance method on a target. */
    Object call(Object target, String className, String method, Object... args) throws Exception {
        // Plug-in classes load through the bundle's class loader. Overloads are told apart only by
        // name, parameter count and first argument type; the first match wins.
        Class<?> type = target != null ? target.getClass() : plugin.loadClass(className);
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    Object service(String interfaceName) throws Exception {
        return call(null, "cern.fesa.utils.service.ServiceLocator", "getService", plugin.loadClass(interfaceName));
    }

    int repositoryLocations() throws Exception {
        Object storage = call(null, "org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage", "instance");
        return ((Object[]) call(storage, null, "getRepositoryLocations")).length;
    }

    /**
     * Writes the plug-in's instance preferences where the workspace keeps them; returns that
     * folder.
     */
    static File preferences(File runDir, String content) throws Exception {
        File settings = new File(runDir, "workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings");
        settings.mkdirs();
        Files.write(new File(settings, "cern.fesa.plugin.ui.prefs").toPath(), content.getBytes());
        return settings;
    }
}
