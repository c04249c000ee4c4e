package cern.fesa.utils.service;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Service Locator that is able to instance beans from other versions of a library, given as a jar file.
 */
public class VersionedServiceLocator {

    /**
     * Contexts are cached by canonical path, so different paths that point to the same jar share
     * one context.
     */
    private final static Map<File, ApplicationContext> versionedContexts = new HashMap<>();
    private static boolean forceReload = false;

    /**
     * The versioned Spring configuration jar file (given by the File) MUST contain ONE and ONLY ONE bean that implements the
     * given interface.
     *
     * NO methods MUST be called on the returned instance during creation as at that time it has not yet autowired all of its
     * dependencies.
     *
     * The returned object will only be castable to the given class if the versioned jar corresponds to the same version as the local
     * jar.
     */
    public static <T> T getService(final File versionedJar, final Class<T> interfaceClass) throws IOException {
        // The cast succeeds only when the jar's class is loaded by the same loader as
        // interfaceClass.
        return (T)getService(versionedJar, interfaceClass.getName());
    }

    public static Object getService(final File versionedJar, String interfaceName) throws IOException {
        String theInterfaceName = interfaceName;
        int lastDotPos = interfaceName.lastIndexOf(".");
        if (lastDotPos != -1) {
            theInterfaceName = interfaceName.substring(lastDotPos + 1);
        }
        return getServiceFromName(versionedJar, theInterfaceName);
    }

    private static Object getServiceFromName(File versionedJar, String interfaceName) throws IOException
    {
        // Bean ids are decapitalized simple names, just as in ServiceLocator.
        String theInterfaceName = Introspector.decapitalize(interfaceName);
        // Returns mock bean in case there is one.
        Object mock = MockServiceLocator.getMockBean(theInterfaceName);
        if (mock != null) {
            return mock;
        }

        try {
        // Only IOException falls back to the default locator, and here it can only come from
        // getCanonicalFile or toURL; Spring bean errors are still thrown.
        return getAppContext(versionedJar).getBean(theInterfaceName);
        } catch (IOException e) {
            // We fall back on the ServiceLocator if the versioned jar cannot be resolved.
            return ServiceLocator.getService(interfaceName);
        }
    }


    private static synchronized ApplicationContext getAppContext(File versionedJar) throws IOException {

        ApplicationContext ctx;
        // getCanonicalFile can throw IOException, for example when the path cannot be resolved.
        File key = versionedJar.getCanonicalFile();
        if (!versionedContexts.containsKey(key)) {

            // Classes are looked up in the parent loader first, so versions already on the parent
            // classpath win over the jar.
            final ClassLoader classLoader =
                    new URLClassLoader(new URL[] {key.toURI().toURL()}, Thread.currentThread().getContextClassLoader());

            ctx = new ClassPathXmlApplicationContext("xmlApplicationContext.xml") {
                @Override
                protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
                    // Bean classes must load from the jar; otherwise the local versions would be
                    // used instead.
                    super.initBeanDefinitionReader(reader);
                    reader.setBeanClassLoader(classLoader);
                    setClassLoader(classLoader);
                }
            };
            // While forceReload is set, a new context is built on every call and never cached, and
            // an already cached entry is still returned.
            if (!forceReload) {
                versionedContexts.put(key, ctx);
            }
        } else {
            ctx = versionedContexts.get(key) ;
        }

        return ctx;

    }

    public static void setForceReload(boolean forceReload) {
        VersionedServiceLocator.forceReload = forceReload;
    }

    public static synchronized void clear() throws IOException {
        // Cached contexts are closed with the class loaders of their jars, then dropped.
        for (ApplicationContext ctx : versionedContexts.values()) {
            ((ClassPathXmlApplicationContext) ctx).close();
            ((URLClassLoader) ctx.getClassLoader()).close();
        }
        versionedContexts.clear();
    }

}
