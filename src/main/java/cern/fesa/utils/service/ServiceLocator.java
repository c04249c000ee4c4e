package cern.fesa.utils.service;

import java.beans.Introspector;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Clients of the plug-in application context should find the required beans using this class, giving the interface that they want.
 */
public class ServiceLocator {

    private static ApplicationContext applicationContext;

    public static final String APPLICATION_CONTEXT_PROP = "APPLICATION_CONTEXT";
    /**
     * The value is read once at class load, so setting the property later has no effect.
     */
    private static final String APPLICATION_CONTEXT = System.getProperty(APPLICATION_CONTEXT_PROP, "classpath*:pluginApplicationContext.xml");

    /**
     * The Spring configuration files MUST contain ONE and ONLY ONE bean that implements the given interface.
     *
     * NO methods MUST be called on the returned instance during creation as at that time it has not yet autowired all of its
     * dependencies.
     */
    public static <T> T getService(final Class<T> interfaceClass) {
        // The cast is unchecked, so a bean of the wrong type only fails where the caller uses it.
        return (T)getService(interfaceClass.getName());
    }

    public static Object getService(String interfaceName) {
        String theInterfaceName = interfaceName;
        // Only the simple class name is kept, so interfaces with the same name in different
        // packages resolve to the same bean.
        int lastDotPos = interfaceName.lastIndexOf(".");
        if (lastDotPos != -1) {
            theInterfaceName = interfaceName.substring(lastDotPos + 1);
        }
        return getServiceFromName(theInterfaceName);
    }

    private static Object getServiceFromName(String interfaceName) {
        // Bean ids are looked up by decapitalized name, so "FooService" maps to "fooService", and
        // "URLService" stays as it is.
        String theInterfaceName = Introspector.decapitalize(interfaceName);
        // Returns mock bean in case there is one.
        Object mock = MockServiceLocator.getMockBean(theInterfaceName);
        // A registered mock takes precedence, and the Spring context is never created if a mock is
        // found.
        if (mock != null) {
            return mock;
        }
        return getAppContext().getBean(theInterfaceName);
    }

    /**
     * Lazily loads the Spring application context from the configured files. This method is synchronized so that the context is created only once.
     */
    private static synchronized ApplicationContext getAppContext() {

        if (applicationContext == null) {
            applicationContext = new ClassPathXmlApplicationContext(APPLICATION_CONTEXT);
        }

        return applicationContext;
    }

}
