/*
 * Tests Validator.validate, which checks a document against its XML schema and then against the
 * validation rules, returning errors that carry a level, line number and message. Its boolean
 * argument asks for the rules' fixes to be written back to the file. Each test copies a test
 * document into a fresh project with copy, which sets the schema path, then alters the raw text
 * with edit and validates again. The first test also checks that the 7.0.0 schema is held in the
 * shared FesaGrammarPool after validation.
 */
package cern.fesa.control.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.xerces.impl.xs.XSDDescription;
import org.junit.Test;

public class ValidatorTest {

    /** A copy of a test document in a fresh project, pointing at the given schema. */
    private static FesaDocument copy(String name, File schema) throws Exception {
        FesaDocument document = TestDocuments.inProject(name);
        FesaEntity entity = document.read();
        entity.setSchema(schema);
        document.write(entity);
        return document;
    }

    private static void edit(FesaDocument document, String from, String to) throws Exception {
        String content = new String(Files.readAllBytes(document.toPath()));
        Files.write(document.toPath(), content.replace(from, to).getBytes());
        // The document's cache is dropped after the raw text edit, so later reads start from the
        // edited file.
        document.invalidateCache();
    }

    @Test
    public void validatesAgainstTheSchemaThenTheRules() throws Exception {
        File schema = ResourceLocator.getInstance().getDesignClassSchema(new Version("7.0.0"));
        FesaDocument design = copy("MyClass.design", schema);
        Validator validator = new Validator();
        assertEquals("[]", validator.validate(design, false).toString());
        // The grammar is looked up by the schema's file URI, set as the expanded system id.
        XSDDescription cached = new XSDDescription();
        cached.setExpandedSystemId(schema.toURI().toString());
        assertNotNull(FesaGrammarPool.getInstance().retrieveGrammar(cached));

        // "one" is not a valid major version, so the schema check fails; the expected line is the
        // index of the first line containing ">one<" plus one, because indexOf counts from zero.
        edit(design, "<class-major-version>1<", "<class-major-version>one<");
        List<FesaDocumentError> errors = validator.validate(design, false);
        assertTrue(Validator.containsError(errors));
        List<String> lines = Files.readAllLines(design.toPath());
        int line = 1 + lines.indexOf(lines.stream().filter(l -> l.contains(">one<")).findFirst().get());
        assertEquals(ErrorLevel.ERROR, errors.get(0).getLevel());
        assertEquals(line, errors.get(0).getLineNumber());

        edit(design, ">one<", ">1<");
        // With the version valid again, an action renamed to a reserved name gives exactly one
        // error, from the rules.
        edit(design, "<rt-action name=\"Acquire\"/>", "<rt-action name=\"GetAlarmProperty\"/>");
        errors = validator.validate(design, false);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("\"GetAlarmProperty\" is a reserved action name"));

        // The unclosed "<broken/" tag makes the XML malformed, so the last error is FATAL;
        // printErrors is then run on the list.
        edit(design, "<equipment-model", "<equipment-model><broken/");
        errors = validator.validate(design, false);
        assertEquals(ErrorLevel.FATAL, errors.get(errors.size() - 1).getLevel());
        Validator.printErrors(errors);
    }

    @Test
    public void attemptToFixWritesTheRulesFixesBack() throws Exception {
        // This schema accepts any content below instantiation-unit without checking it, so only
        // the rules can report anything.
        File schema = new File(Files.createTempDirectory("schema").toFile(), "instance.xsd");
        Files.write(schema.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xs:element name='instantiation-unit'><xs:complexType><xs:sequence>"
                + "<xs:any processContents='skip' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:schema>").getBytes());
        FesaDocument instance = copy("MyClass_DU.instance", schema);
        // dev0 has no zone element; dev1 still gets its zone
        edit(instance, "<device-instance name=\"dev1\"/>", "<device-instance name=\"dev0\"><configuration>"
                + "<timingDomain value=\"TIMING_DOMAIN\"/><accelerator value=\"ACCELERATOR\"/></configuration>"
                + "</device-instance><device-instance name=\"dev1\"><configuration>"
                + "<timingDomain value=\"TIMING_DOMAIN\"/><accelerator value=\"\"/><acceleratorZone value=\"\"/>"
                + "</configuration></device-instance>");
        Validator validator = new Validator();
        // With fixing off the rules report nothing and the file is unchanged, as no
        // ACCELERATOR_ZONE text appears.
        assertEquals("[]", validator.validate(instance, false).toString());
        assertFalse(new String(Files.readAllBytes(instance.toPath())).contains("ACCELERATOR_ZONE"));
        // With fixing on, dev1's empty zone is filled and written back, and dev0's accelerator
        // keeps its value.
        assertEquals("[]", validator.validate(instance, true).toString());
        String fixed = new String(Files.readAllBytes(instance.toPath()));
        assertTrue(fixed, fixed.contains("<accelerator value=\"ACCELERATOR\"/>"));
        assertTrue(fixed, fixed.contains("<acceleratorZone value=\"ACCELERATOR_ZONE\"/>"));

        // A zone value the rules do not expect is reported at ERROR level.
        edit(instance, "value=\"ACCELERATOR_ZONE\"", "value=\"ELSEWHERE\"");
        List<FesaDocumentError> errors = validator.validate(instance, false);
        assertEquals(Arrays.asList(ErrorLevel.ERROR), Arrays.asList(errors.get(0).getLevel()));
    }
}
