/*
 * Tests FileUtils, StringUtils and ProcessUtils against real temporary folders and real shell
 * commands.
 */
package cern.fesa.utils.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void fileUtilities() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        FileUtils.writeFile(new File(dir, "a.cpp"), "int a;");
        FileUtils.writeFile(new File(dir, "a.h"), "");
        FileUtils.writeFile(new File(dir, ".hidden"), "");
        new File(dir, "sub").mkdir();
        // Expected are only the .cpp and .h files, not .hidden or the sub folder, and the expected
        // string relies on the set iterating them by name.
        Set<File> sources = FileUtils.listCppSources(dir);
        assertEquals("[a.cpp, a.h]", sources.stream().map(File::getName).toList().toString());
        assertEquals(1, FileUtils.listDirectories(dir).size());
        // The extension starts at the last dot: "a.tar.gz" gives ".gz" and leaves "a.tar" as the
        // name.
        assertEquals(".gz", FileUtils.getExtension(new File("a.tar.gz")));
        assertEquals("a.tar", FileUtils.getNameWithoutExtension(new File("a.tar.gz")));

        // The copy goes to a sibling folder named "<dir>-copy", which is read from and deleted
        // further down.
        FileUtils.copy(dir, new File(dir.getParentFile(), dir.getName() + "-copy"));
        assertEquals("int a;", FileUtils.readFile(new File(dir.getParentFile(), dir.getName() + "-copy/a.cpp")));
        // Marking is expected to rename a.cpp to a.cpp.obsolete.
        FileUtils.markObsolete(Collections.singleton(new File(dir, "a.cpp")));
        assertTrue(new File(dir, "a.cpp.obsolete").isFile());

        // With false, only .hidden is expected to remain; a.h, a.cpp.obsolete and the sub folder
        // go.
        FileUtils.deleteFolderContent(dir, false);
        assertEquals("[.hidden]", java.util.Arrays.toString(dir.list()));
        FileUtils.delete(new File(dir.getParentFile(), dir.getName() + "-copy"));
        assertTrue(FileUtils.delete(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void stringUtilities() {
        Map<String, String> parameters = Collections.singletonMap("v", "1.0.0");
        assertEquals("lib/1.0.0/x", StringUtils.replaceParameters("lib/${v}/x", parameters));
        assertEquals("lib/1.0.0/x", StringUtils.replaceParameters("lib/$(v)/x", parameters, "(", ")"));
        // A trailing separator is dropped ("a,b," gives "a,b"), but a builder holding only the
        // separator comes back unchanged.
        assertEquals("a,b", StringUtils.finalize(new StringBuilder("a,b,"), ","));
        assertEquals(",", StringUtils.finalize(new StringBuilder(","), ","));
    }

    /**
     * The timeout fails the test instead of letting it hang if the child process blocks on a full
     * pipe.
     */
    @Test(timeout = 30000)
    public void processUtilitiesRunRealCommands() throws Exception {
        File dir = Files.createTempDirectory("process").toFile();
        ProcessUtils.launchProcess("touch made", dir);
        assertTrue(new File(dir, "made").exists());
        assertEquals("made\n", new String(ProcessUtils.processOutput("ls", dir).readAllBytes()));
        // more on standard error than its pipe holds
        Files.write(new File(dir, "noisy.sh").toPath(), "yes 0123456789012345678901234567890123456789 | head -n 2000 >&2\necho done\n".getBytes());
        assertEquals("done\n", new String(ProcessUtils.processOutput("sh noisy.sh", dir).readAllBytes()));
        assertTrue(ProcessUtils.commandExists("sh"));
        assertFalse(ProcessUtils.commandExists("no-such-command-here"));
        try {
            // false exits with status 1, which launchProcess is expected to report as a
            // RuntimeException mentioning "Error code 1".
            ProcessUtils.launchProcess("false", dir);
            throw new AssertionError("a non-zero exit must fail");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Error code 1"));
        }
        FileUtils.delete(dir);
    }
}
