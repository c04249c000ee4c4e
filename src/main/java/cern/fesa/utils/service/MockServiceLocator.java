/*
 * Holds beans in a static map keyed by the decapitalized simple name of their interface, so a
 * lookup with that same key finds them.
 */
package cern.fesa.utils.service;

import java.beans.Introspector;
import java.util.HashMap;
import java.util.Map;

/**
 * Service locator with mock capabilities.
 */
public final class MockServiceLocator {

    private static final Map<String, Object> mockBeans = new HashMap<>();

    /**
     * A second bean whose interface has the same simple name replaces the first.
     */
    public static <T> void setMockBean(final Class<T> interfaceType, final T bean) {
        String interfaceName = interfaceType.getSimpleName();
        interfaceName = Introspector.decapitalize(interfaceName);
        mockBeans.put(interfaceName, bean);
    }

    public static Object getMockBean(String interfaceName) {
        return mockBeans.get(interfaceName);
    }

}
