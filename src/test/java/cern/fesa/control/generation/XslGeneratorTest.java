/*
 * Tests XslGenerator with a small stylesheet that prints the class name, a dash and a suffix
 * parameter. One design is rendered several times into a temporary folder to show how the output
 * name template is filled from the parameter map, how only listed parameters reach the stylesheet,
 * how the overwrite flag treats an existing file, and how a condition XPath decides whether any
 * file is written.
 */
package cern.fesa.control.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XslGeneratorTest {

    /**
     * Text output "<class-name>-<suffix>", with the suffix defaulting to 'none' when the parameter
     * isn't passed; for MyClass this gives "MyClass-gen" or "MyClass-none".
     */
    private static final String XSLT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:param name='suffix' select=\"'none'\"/>"
            + "<xsl:template match='/'><xsl:value-of select='/equipment-model/information/class-name'/>"
            + "-<xsl:value-of select='$suffix'/></xsl:template></xsl:stylesheet>";

    @Test
    public void generatesWithParametersOverwriteAndCondition() throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        File xslt = new File(dir, "name.xsl");
        Files.write(xslt.toPath(), XSLT.getBytes());
        FesaDocument design = TestDocuments.inProject("MyClass.design");
        Map<String, String> parameters = Collections.singletonMap("suffix", "gen");

        // The last argument lists the parameters handed to the stylesheet, and "${suffix}.txt" is
        // filled from the map, giving gen.txt.
        XslGenerator generator = new XslGenerator(xslt, "${suffix}.txt", false, Arrays.asList("suffix"));
        List<File> files = generator.generate(design, dir, parameters);
        assertEquals(new File(dir, "gen.txt"), files.get(0));
        assertEquals("MyClass-gen", new String(Files.readAllBytes(files.get(0).toPath())));

        // without overwrite an existing file is kept; with it the file is generated again
        Files.write(files.get(0).toPath(), "kept".getBytes());
        generator.generate(design, dir, parameters);
        assertEquals("kept", new String(Files.readAllBytes(files.get(0).toPath())));
        // This generator lists no stylesheet parameters, so the output reads "none", yet its file
        // name is still filled from the map and it writes the same gen.txt.
        new XslGenerator(xslt, "${suffix}.txt", true).generate(design, dir, parameters);
        assertEquals("MyClass-none", new String(Files.readAllBytes(files.get(0).toPath())));

        // a condition that selects nothing writes no file
        XslGenerator conditional = new XslGenerator(xslt, "conditional.txt", true, "//no-such-element",
                Collections.<String>emptyList());
        // The condition is evaluated on the DOM built from the design; it matches nothing, so no
        // file appears.
        conditional.generate(design, dir, parameters, XmlUtils.buildDocument(design));
        assertFalse(new File(dir, "conditional.txt").exists());
        // The design does contain scheduling-unit elements, so this condition lets the file be
        // written.
        new XslGenerator(xslt, "conditional.txt", true, "//scheduling-unit", Collections.<String>emptyList())
                .generate(design, dir, parameters, XmlUtils.buildDocument(design));
        assertEquals("MyClass-none", new String(Files.readAllBytes(new File(dir, "conditional.txt").toPath())));
    }
}
