/*
 * Tests reading and writing model documents through FesaDocument. Each test copies sample files
 * into a fresh temporary project and reads each of the four file kinds into its entity type. A
 * design class is edited, written, and read back through a new document on the same path. The read
 * cache is checked for handing out independent copies and for ignoring disk changes until
 * invalidated. Content with an unknown root or broken XML must surface as FesaXmlException;
 * because every test works on its own copy, overwriting files never affects another test.
 */
package cern.fesa.model.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;

public class FesaDocumentTest {

    @Test
    public void readsAndWritesTheFourKinds() throws Exception {
        FesaDocument design = TestDocuments.inProject("MyClass.design");
        assertTrue(design.isDesignClass());
        // read returns the general entity type, so this cast succeeds only when the document maps
        // the file's root to a DesignClass.
        DesignClass designClass = (DesignClass) design.read();
        assertEquals("MyClass", designClass.getName());
        assertEquals(new Version("1.2.3"), designClass.getVersion());
        assertEquals(new Version("7.0.0"), designClass.getFesaVersion());
        assertEquals("operational", designClass.getHeader().getState());

        DeployUnit deployUnit = (DeployUnit) TestDocuments.inProject("MyClass_DU.deploy").read();
        assertEquals("MyClass_DU", deployUnit.getHeader().getName());
        // The expected text fixes the order rt before server, so a change in the order of the
        // returned collection fails this assertion even if the same kinds are present.
        assertEquals("[rt, server]", deployUnit.getExecutables().toString());

        InstantiationClass instance = (InstantiationClass) TestDocuments.inProject("MyClass_DU.instance").read();
        assertEquals("MyClass_DUInstance", instance.getName());
        assertEquals("fec01", instance.getFecName());
        assertEquals(new Version("1.0.0"), instance.getVersion());

        FesaEntity documentation = TestDocuments.inProject("MyClass.xmldoc").read();
        assertTrue(documentation instanceof DocumentationClass);
        assertEquals(new Version("7.0.0"), documentation.getFesaVersion());
        // Header equality is checked two ways: a header equals itself, and it is never equal to a
        // plain string, even one that reads like the document kind.
        assertEquals(documentation.getHeader(), documentation.getHeader());
        assertFalse(documentation.getHeader().equals("Documentation Class"));

        // write, then read back from a fresh document on the same file
        designClass.setVersion(new Version("1.2.4"));
        // A schema path containing a space checks that the location survives a write and read
        // round trip unchanged.
        designClass.setSchema(new File("/fesa schemas/design.xsd"));
        designClass.setCreator("someone");
        design.write(designClass);
        // A new FesaDocument on the same path has nothing cached yet, so this read must parse what
        // write put on disk.
        DesignClass reread = (DesignClass) new FesaDocument(design.getPath()).read();
        assertEquals(new Version("1.2.4"), reread.getVersion());
        assertEquals(new File("/fesa schemas/design.xsd"), reread.getSchema());
        // The creator given to setCreator is expected back as the login attribute of
        // ownership/creator.
        assertEquals("someone", reread.getSingleElement("/*/ownership/creator").getAttribute("login"));
        Element information = reread.getSingleElement("/*/information");
        // The XPath * is evaluated from the root element and must match information, so the write
        // must leave that element as a direct child of the root.
        assertTrue(XmlUtils.elementMatchXPath(reread, reread.getXmlDocument().getDocumentElement(), "*", information));
    }

    @Test
    public void readServesClonesFromItsCacheUntilInvalidated() throws Exception {
        FesaDocument design = TestDocuments.inProject("MyClass.design");
        // Renaming the returned entity must leave the next read unaffected, so each read hands out
        // its own copy rather than the cached object.
        DesignClass first = (DesignClass) design.read();
        first.setName("Changed");
        assertEquals("MyClass", design.read().getName());

        // a change on disk with an old time stamp is not seen until the cache is invalidated
        String content = new String(Files.readAllBytes(design.toPath())).replace(">MyClass<", ">Other<");
        Files.write(design.toPath(), content.getBytes());
        // Moving the time stamp back to 1000 ms after the epoch makes it older than what the first
        // read saw, so the new content cannot be detected from the time stamp alone.
        design.setLastModified(1000);
        assertEquals("MyClass", design.read().getName());
        design.invalidateCache();
        assertEquals("Other", design.read().getName());
    }

    @Test
    public void unknownRootOrBrokenFileIsAnError() throws Exception {
        FesaDocument unknown = TestDocuments.inProject("MyClass.design");
        // A well-formed file whose root tag names no known entity kind.
        Files.write(unknown.toPath(), "<something/>".getBytes());
        try {
            unknown.read();
            fail("an unknown root must be refused");
        } catch (FesaXmlException e) {
            assertTrue(e.getMessage().contains("Unknown entity type: something"));
        }
        // An unclosed root element makes the XML unparseable; invalidateCache makes the next read
        // parse this content instead of answering from any earlier state.
        Files.write(unknown.toPath(), "<equipment-model>".getBytes());
        unknown.invalidateCache();
        try {
            unknown.read();
            fail("a broken file must be refused");
        } catch (FesaXmlException e) {
            assertTrue(e.getMessage().contains("could not be parsed"));
        }
    }
}
