package cern.fesa.model.document;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The test documents of src/test/resources/documents/src, copied where a test needs them.
 */
public final class TestDocuments {

    private TestDocuments() {
    }

    /**
     * A missing resource leaves in null and fails on readAllBytes. Reads and writes here both use
     * the platform charset, so copies keep their text.
     */
    public static String read(String resource) throws Exception {
        try (InputStream in = TestDocuments.class.getResourceAsStream("/documents/src/" + resource)) {
            return new String(in.readAllBytes());
        }
    }

    /** Writes content to folder/name and returns it as a document. */
    public static FesaDocument write(File folder, String name, String content) throws Exception {
        folder.mkdirs();
        FesaDocument document = new FesaDocument(new File(folder, name));
        Files.write(document.toPath(), content.getBytes());
        return document;
    }

    /** Copies a test document to folder/name. */
    public static FesaDocument copy(String resource, File folder, String name) throws Exception {
        return write(folder, name, read(resource));
    }

    /** Copies a test document into the src folder of a fresh project. */
    public static FesaDocument inProject(String resource) throws Exception {
        // Each call makes a new temporary directory, so no two tests share a file.
        return copy(resource, new File(Files.createTempDirectory("project").toFile(), "src"), resource);
    }

    /** A class header element, as relationships and deploy units hold them. */
    public static String header(String tag, String name, String version) {
        // The version must have three dot-separated parts, copied as text without checks: "1.2.3"
        // gives major 1, minor 2, tiny 3. Fewer parts throw ArrayIndexOutOfBoundsException.
        String[] v = version.split("\\.");
        return "<" + tag + "><class-name>" + name + "</class-name><class-major-version>" + v[0]
                + "</class-major-version><class-minor-version>" + v[1] + "</class-minor-version><class-tiny-version>"
                + v[2] + "</class-tiny-version></" + tag + ">";
    }

    /** MyClass.design renamed, with the given version and relationships, at workspace/name/src/name.design. */
    public static FesaDocument design(File workspace, String name, String version, String relationships) throws Exception {
        // The first pattern spans MyClass's name through its tiny version 3, which the header
        // replaces without the x wrapper. The second is greedy: it spans the first <relationships>
        // to the last </relationships>.
        String content = read("MyClass.design")
                .replaceFirst("(?s)<class-name>MyClass</class-name>.*?<class-tiny-version>3</class-tiny-version>",
                        header("x", name, version).replaceAll("</?x>", ""))
                .replaceFirst("(?s)<relationships>.*</relationships>", "<relationships>" + relationships + "</relationships>");
        return write(new File(workspace, name + "/src"), name + ".design", content);
    }
}
