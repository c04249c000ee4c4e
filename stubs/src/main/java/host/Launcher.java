package host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Stand-in for the Eclipse IDE that hosts the plug-in: an embedded Equinox framework that installs
 * the Eclipse bundles, the host's workbench bundle (host.workbench) and the plug-in bundle, starts
 * them as an Eclipse product does, runs the workbench with the documents given until its window is
 * closed, reports the plug-in's state and stops.
 * Usage: java -cp org.eclipse.osgi.jar:LAUNCHER host.Launcher RUN_DIR PLUGIN_JAR BUNDLE_DIR... [-- DOCUMENT...]
 * RUN_DIR holds the framework's configuration and the workspace (instance area).
 */
public class Launcher {

    /** Eclipse bundles that an Eclipse product starts at once */
    private static final String[] EAGER = { "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime" };

    public static void main(String[] args) throws Exception {
        int documents = Arrays.asList(args).indexOf("--");
        int end = documents < 0 ? args.length : documents;
        Framework framework = start(new File(args[0]), new File(args[1]),
                Arrays.stream(args, 2, end).map(File::new).toArray(File[]::new));
        runWorkbench(framework, Arrays.copyOfRange(args, Math.min(end + 1, args.length), args.length));
        Bundle plugin = framework.getBundleContext().getBundle(new File(args[1]).getAbsoluteFile().toURI().toString());
        boolean active = plugin != null && plugin.getState() == Bundle.ACTIVE;
        System.out.println("plug-in bundle " + (plugin == null ? "not installed" : plugin.getSymbolicName()) + ": "
                + (active ? "ACTIVE" : "not active"));
        framework.stop(); // flushes the workspace's preferences
        framework.waitForStop(30000);
        System.exit(active ? 0 : 1);
    }

    /**
     * Runs the workbench of the host's workbench bundle on this thread until its window is closed.
     *
     * @return the workbench's exit code
     */
    public static int runWorkbench(Framework framework, String... documents) throws Exception {
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if ("host.workbench".equals(bundle.getSymbolicName())) {
                return (Integer) bundle.loadClass("host.workbench.Workbench").getMethod("run", String[].class)
                        .invoke(null, (Object) documents);
            }
        }
        throw new IllegalStateException("the host's workbench bundle is not installed");
    }

    /**
     * Starts the framework with the bundles of the folders and the plug-in; the Eclipse bundles that
     * a product starts at once start, every other bundle starts by its activation policy, so that
     * the plug-in starts when a class of it is first needed.
     *
     * @return the running framework
     */
    public static Framework start(File runDir, File pluginJar, File... bundleDirs) throws Exception {
        Map<String, String> configuration = new HashMap<>();
        configuration.put(Constants.FRAMEWORK_STORAGE, new File(runDir, "configuration").getAbsolutePath());
        configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        configuration.put("osgi.instance.area", new File(runDir, "workspace").getAbsoluteFile().toURI().toString());
        configuration.put("osgi.user.area", new File(runDir, "user").getAbsoluteFile().toURI().toString());
        configuration.put("eclipse.consoleLog", "true");
        // the svg fragment of SWT is not on Maven Central; jface and the workbench require it
        configuration.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "eclipse.swt;image.format=svg");

        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
        framework.init();
        BundleContext context = framework.getBundleContext();
        List<Bundle> installed = new ArrayList<>();
        for (File dir : bundleDirs) {
            File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
            Arrays.sort(jars);
            for (File jar : jars) {
                String name = symbolicName(jar);
                if (name != null && !name.equals("org.eclipse.osgi")) {
                    installed.add(context.installBundle(jar.toURI().toString()));
                }
            }
        }
        installed.add(context.installBundle(pluginJar.getAbsoluteFile().toURI().toString()));
        framework.start();
        framework.adapt(FrameworkWiring.class).resolveBundles(installed);
        for (Bundle bundle : installed) {
            if (bundle.getState() == Bundle.INSTALLED) {
                try {
                    bundle.start(); // reports why it does not resolve
                } catch (BundleException e) {
                    System.out.println("UNRESOLVED: " + bundle.getSymbolicName() + ": " + e.getMessage());
                }
            }
        }
        for (String eager : EAGER) {
            for (Bundle bundle : installed) {
                if (eager.equals(bundle.getSymbolicName())) {
                    bundle.start();
                }
            }
        }
        for (Bundle bundle : installed) {
            if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                try {
                    bundle.start(Bundle.START_ACTIVATION_POLICY);
                } catch (BundleException e) {
                    e.printStackTrace(System.out);
                }
            }
        }
        return framework;
    }

    private static String symbolicName(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            return name == null ? null : name.split(";")[0].trim();
        } catch (Exception e) {
            return null;
        }
    }
}
