/*
 * Checks that a bean registered with MockServiceLocator takes precedence in both locators, and
 * that VersionedServiceLocator finds a bean in a Spring XML context stored in a jar.
 */
package cern.fesa.utils.service;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ServiceLocatorTest {

    @Test
    public void mockBeanWins() throws Exception {
        Runnable mock = () -> { };
        MockServiceLocator.setMockBean(Runnable.class, mock);
        assertSame(mock, ServiceLocator.getService(Runnable.class));
        // The jar does not exist, so the mock has to come back without the jar being read.
        assertSame(mock, VersionedServiceLocator.getService(new File("no-such.jar"), Runnable.class));
    }

    @Test
    public void beanIsFoundByDecapitalisedSimpleName() throws Exception {
        File jar = Files.createTempFile("versioned", ".jar").toFile();
        jar.deleteOnExit();
        // The bean id list is the simple name List with its first letter lower-cased, which is how
        // the lookup by type is expected to find it.
        String context = "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans.xsd'>"
                + "<bean id='list' class='java.util.ArrayList'/></beans>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // The context is stored at the jar's root under the entry name the locator reads.
            zip.putNextEntry(new ZipEntry("xmlApplicationContext.xml"));
            zip.write(context.getBytes(StandardCharsets.UTF_8));
        }
        Object bean = VersionedServiceLocator.getService(jar, List.class);
        assertTrue(bean instanceof java.util.ArrayList);
        // The lookup by class name must yield the very object of the lookup by type.
        assertSame(bean, VersionedServiceLocator.getService(jar, "java.util.List"));
    }
}
