package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.TestDocuments;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import host.Launcher;

/**
 * Starts the plug-in bundle in the host example, as host/run.sh does, and looks at what its start
 * did from inside the framework.
 */
public class PluginStartIT {

    private static final File HOST = new File("../host");

    private Framework framework;
    private Bundle plugin;

    private void start(File runDir) throws Exception {
        framework = Launcher.start(runDir, new File("../cern.fesa.plugin.ui-1.0.0.jar"), new File(HOST, "lib"),
                new File(HOST, "bundles"));
        plugin = Arrays.stream(framework.getBundleContext().getBundles())
                .filter(b -> "cern.fesa.plugin.ui".equals(b.getSymbolicName())).findFirst().get();
    }

    private void stop() throws Exception {
        framework.stop();
        framework.waitForStop(30000);
    }

    /** Calls a public static method of a plug-in class, or an instance method on a target. */
    private Object call(Object target, String className, String method, Object... args) throws Exception {
        Class<?> type = target != null ? target.getClass() : plugin.loadClass(className);
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    private Object service(String interfaceName) throws Exception {
        return call(null, "cern.fesa.utils.service.ServiceLocator", "getService", plugin.loadClass(interfaceName));
    }

    private static File preferences(File runDir, String content) throws Exception {
        File settings = new File(runDir, "workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings");
        settings.mkdirs();
        Files.write(new File(settings, "cern.fesa.plugin.ui.prefs").toPath(), content.getBytes());
        return settings;
    }

    @Test
    public void pluginStartsWithThePreferences() throws Exception {
        File runDir = Files.createTempDirectory("host").toFile();
        File logs = new File(runDir, "logs");
        File settings = preferences(runDir, "fesaLog.level=10000\nfesaLog.directory=" + logs + "\nREPOSITORY_USER=alice\n"
                + "REPOSITORY_PASSWORD=secret\nINSTALL_COMMAND=install -m 644\nDONT_CHECK_REPOSITORY=true\nNB_BUILD_THREADS=2\n");
        TestDocuments.copy("MyClass_DU.deploy", new File(runDir, "workspace/MyClass_DU/src"), "MyClass_DU.deploy");
        TestDocuments.copy("MyClass.design", new File(runDir, "workspace/MyClass/src"), "MyClass.design");

        start(runDir);
        assertEquals(Bundle.ACTIVE, plugin.getState());
        assertTrue(new File("fesaLog").isDirectory());
        assertEquals(logs.getAbsolutePath(), System.getProperty("fesaLog.directory"));
        Object root = call(null, "org.apache.log4j.Logger", "getRootLogger");
        assertEquals("DEBUG", call(root, null, "getLevel").toString());
        assertEquals("install -m 644", plugin.loadClass("cern.fesa.control.configuration.LabParameters").getField("INSTALL_COMMAND").get(null));
        assertTrue((Boolean) plugin.loadClass("cern.fesa.control.configuration.LabParameters").getField("DONT_CHECK_REPOSITORY").get(null));
        assertEquals(2, call(service("cern.fesa.control.build.BuildManager"), null, "getNumberOfThreads"));
        assertEquals(Arrays.asList(new File(runDir, "workspace/MyClass_DU")),
                call(service("cern.fesa.plugin.finder.DeployUnitFinder"), null, "getDeployUnitProjects"));
        Object storage = call(null, "org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage", "instance");
        assertEquals(2, ((Object[]) call(storage, null, "getRepositoryLocations")).length);

        // the plug-in's error reports land in the workspace's log
        call(null, "cern.fesa.control.errorreporting.AutomaticErrorReportProduction", "report", "disk full");
        Object fesaException = plugin.loadClass("cern.fesa.model.exception.FesaException").getConstructor(int.class, String.class)
                .newInstance(42, "no such device");
        call(null, "cern.fesa.control.errorreporting.AutomaticErrorReportProduction", "reportFesaException", fesaException);
        stop();
        String log = new String(Files.readAllBytes(new File(runDir, "workspace/.metadata/.log").toPath()));
        assertTrue(log, log.contains("!ENTRY cern.fesa.plugin.ui 4 0") && log.contains("!MESSAGE disk full"));
        assertTrue(log, log.contains("!MESSAGE 42: no such device"));
        assertTrue(new String(Files.readAllBytes(new File(logs, "fesa.log").toPath())).contains("Enable line numbers in the editors."));
        assertTrue(new String(Files.readAllBytes(new File(settings, "org.eclipse.ui.editors.prefs").toPath()))
                .contains("lineNumberRuler=true"));

        // the repository locations are added once
        start(runDir);
        storage = call(null, "org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage", "instance");
        assertEquals(2, ((Object[]) call(storage, null, "getRepositoryLocations")).length);
        stop();
        List<String> locations = Files.readAllLines(new File(runDir,
                "workspace/.metadata/.plugins/org.eclipse.team.svn.core/repositories").toPath());
        assertEquals(2, locations.size());
    }

    @Test
    public void withoutCredentialsNoRepositoryLocationIsAdded() throws Exception {
        File runDir = Files.createTempDirectory("host").toFile();
        preferences(runDir, "fesaLog.level=40000\n");
        start(runDir);
        Object root = call(null, "org.apache.log4j.Logger", "getRootLogger");
        assertEquals("ERROR", call(root, null, "getLevel").toString());
        assertEquals("install -m 664 -g fesa", plugin.loadClass("cern.fesa.control.configuration.LabParameters").getField("INSTALL_COMMAND").get(null));
        Object storage = call(null, "org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage", "instance");
        assertEquals(0, ((Object[]) call(storage, null, "getRepositoryLocations")).length);
        stop();
        assertFalse(new File(runDir, "workspace/.metadata/.plugins/org.eclipse.team.svn.core").exists());
    }
}
