/*
 * Tests editing of deploy-unit and instance entities built straight from XML text, with no files
 * involved. A deploy unit has class headers replaced, added and removed, and gains a default
 * concurrency layer. A deploy unit lacking an ownership element must refuse a class. Instance
 * setters are read back through getters and XPath lookups. The header helper derives each class
 * header from a renamed and re-versioned copy of the sample design, so headers keep the design's
 * own structure.
 */
package cern.fesa.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityEditingTest {

    /**
     * Builds a new DesignClass from the sample text on every call, so headers from separate calls
     * come from separate documents; OPTIONAL device presence is set so the test can see it survive
     * being copied into the deploy unit.
     */
    private static DesignClassHeader header(String name, String version) throws Exception {
        DesignClass design = new DesignClass(XmlUtils.buildDocument(TestDocuments.read("MyClass.design")));
        design.setName(name);
        design.setVersion(new Version(version));
        DesignClassHeader header = design.getHeader();
        header.setDevicePresence(DesignClassHeader.DevicePresence.OPTIONAL);
        return header;
    }

    @Test
    public void deployUnitClassesAndConcurrencyLayer() throws Exception {
        DeployUnit du = new DeployUnit(XmlUtils.buildDocument(TestDocuments.read("MyClass_DU.deploy")));
        // replaceDefaultClass takes the place of the unit's existing class entry, then addClass
        // brings in a second class.
        du.replaceDefaultClass(header("MyClass", "1.2.3"));
        du.addClass(header("Second", "2.0.0"));
        List<DesignClassHeader> classes = du.getClasses();
        assertEquals(2, classes.size());
        // The added class comes first, which fits addClass inserting its header right after the
        // ownership element, ahead of the existing class; the failing case below relies on that
        // same ownership element.
        assertEquals("Second", classes.get(0).getName());
        assertEquals("MyClass", classes.get(1).getName());
        assertEquals(new Version("1.2.3"), classes.get(1).getVersion());
        assertEquals(DesignClassHeader.DevicePresence.OPTIONAL, classes.get(1).getDevicePresence());

        // removeClass reports whether a header was removed: true on the first call, false once the
        // class is gone.
        assertTrue(du.removeClass("Second"));
        assertFalse(du.removeClass("Second"));

        Set<String> units = new LinkedHashSet<>();
        units.add("AcquireUnit");
        units.add("SetUnit");
        // The units are kept in insertion order by the LinkedHashSet, which the two reference
        // checks below rely on: AcquireUnit first, then SetUnit, each prefixed with the class name
        // and two colons.
        du.addConcurrencyLayer(units);
        Element layer = du.getConcurrencyLayerByName("Default");
        assertEquals("single", layer.getAttribute(DeployUnit.CONCURRENCY_LAYER_THREAD_POLICY_ATTR));
        List<Element> refs = du.getElements(layer, DeployUnit.SCHEDULING_UNIT_TAG);
        assertEquals("MyClass::AcquireUnit", refs.get(0).getAttribute(DeployUnit.SCHEDULING_UNIT_REF_ATTR));
        assertEquals("MyClass::SetUnit", refs.get(1).getAttribute(DeployUnit.SCHEDULING_UNIT_REF_ATTR));
        // Adding the layer also leaves a single mixed executable whose extension is _M, replacing
        // the rt and server kinds.
        assertEquals("[mixed]", du.getExecutables().toString());
        assertEquals("_M", du.getSingleElement("/deploy-unit/executable/mixed").getAttribute("extension"));
        // A layer name that does not exist yields null rather than an exception.
        assertNull(du.getConcurrencyLayerByName("Other"));
    }

    @Test
    public void deployUnitWithoutOwnershipTakesNoClass() throws Exception {
        // A minimal deploy unit holding only an information element.
        DeployUnit du = new DeployUnit(XmlUtils.buildDocument("<deploy-unit><information/></deploy-unit>"));
        try {
            du.addClass(header("MyClass", "1.0.0"));
            fail("no ownership element to insert after");
        } catch (FesaException expected) {
            // expected
        }
    }

    @Test
    public void instanceSetters() throws Exception {
        InstantiationClass instance = new InstantiationClass(XmlUtils.buildDocument(TestDocuments.read("MyClass_DU.instance")));
        instance.setFecName("fec02");
        instance.setServerName("server2");
        instance.setTimestamp("2026");
        instance.setVersion(new Version("1.1.0"));
        instance.setClassGlobalDeviceName("MyClass", "Global2");
        assertEquals("fec02", instance.getFecName());
        assertEquals("server2", instance.getServerName());
        assertEquals("2026", instance.getSingleNode(InstantiationClass.XPATH_TIMESTAMP).getTextContent());
        // The version set on the instance is read back as the deploy-unit version.
        assertEquals("1.1.0", instance.getDeployUnitVersion());
        assertEquals("[MyClass]", instance.getClassNames().toString());
        // MyClass has 2 device instances, while the document holds 3 device elements in all.
        assertEquals(2, instance.getDeviceInstanceElements("MyClass").size());
        assertEquals(3, instance.getAllDeviceElements().size());
        // After the rename, the global device is found by its new name; an unknown device name
        // yields null.
        assertEquals("Global2", instance.getAnyDeviceElement("Global2").getAttribute("name"));
        assertNull(instance.getAnyDeviceElement("dev9"));
        try {
            // Renaming the global device of a class that has none throws FesaException.
            instance.setClassGlobalDeviceName("Unknown", "x");
            fail("the class has no global instance");
        } catch (FesaException expected) {
            // expected
        }
    }
}
