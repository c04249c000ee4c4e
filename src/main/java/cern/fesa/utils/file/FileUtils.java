package cern.fesa.utils.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Various utility methods for files and directories.
 */
public class FileUtils {

    /**
     * Returns the sorted list of .cpp and .h files found in the given directory.
     */
    public static Set<File> listCppSources(final File directory) {
        // Only direct children are listed, and the match is case-sensitive, so ".CPP" or ".hpp"
        // files are left out.
        final File[] sources = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.endsWith(".cpp") || name.endsWith(".h");
            }
        });

        // listFiles returns null when the path is not a directory or cannot be read; that case
        // yields an empty, immutable set instead of an error.
        if (sources != null) {
            // TreeSet orders by File's natural ordering, which compares the abstract path names.
            return new TreeSet<File>(Arrays.asList(sources));
        }

        return Collections.emptySet();
    }

    /**
     * Returns the sorted list of directories found in the given directory.
     */
    public static Set<File> listDirectories(final File directory) {
        // Only immediate subdirectories are returned; nothing is searched recursively.
        final File[] directories = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (directories != null) {
            return new TreeSet<File>(Arrays.asList(directories));
        }

        return Collections.emptySet();
    }

    /**
     * Returns the sorted list of files found in the given directory.
     */
    public static Set<File> listFiles(final File directory) {
        // Only regular files are kept, so subdirectories are skipped.
        final File[] files = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        if (files != null) {
            return new TreeSet<File>(Arrays.asList(files));
        }

        return Collections.emptySet();
    }

    /**
     * The given set of files are marked obsolete by renaming them.
     *
     * @param obsoleteSources
     *            the set of files to mark obsolete
     */
    public static void markObsolete(Set<File> obsoleteSources) {
        // Directories in the set are left alone, and a name such as "a.cpp" becomes
        // "a.cpp.obsolete".
        for (File f: obsoleteSources) {
            if (f.isFile()) {
                // The boolean from renameTo is not checked, so a failed rename passes silently.
                f.renameTo(new File(f.getParent(), f.getName() + ".obsolete"));
            }
        }
    }

    public static void copy(final File src, final File dest) throws IOException {
        // A null argument, or a source that is neither a file nor a directory, makes this a no-op.
        if (src != null && dest != null) {
            if (src.isFile())
                org.apache.commons.io.FileUtils.copyFile(src, dest);
            else if (src.isDirectory()) {
                org.apache.commons.io.FileUtils.copyDirectory(src, dest);
            }
        }
    }

    /**
     * The result is true for a regular file or a directory that was deleted.
     */
    public static boolean delete(final File file) throws IOException {
        if (file != null) {
            if (file.isDirectory()) {
                org.apache.commons.io.FileUtils.deleteDirectory(file);
                return true;
            } else if (file.isFile()){
                return file.delete();
            }
        }
        return false;
    }

    public static String readFile(final File file) throws IOException {
        // The whole file is loaded into memory at once.
        byte[] encoded = Files.readAllBytes(Paths.get(file.toURI()));
        // The bytes are decoded with the platform default charset, so the result can differ
        // between machines.
        Charset charset = Charset.defaultCharset();
        return charset.decode(ByteBuffer.wrap(encoded)).toString();
    }

    public static void writeFile(final File file, String content) throws IOException {
        // The PrintWriter below creates or truncates the file in any case.
        if (!file.exists()) {
            file.createNewFile();
        }
        // The writer uses the default charset, matching readFile, and try-with-resources closes it
        // even if printing fails.
        try (PrintWriter out = new PrintWriter(file)) {
            out.print(content);
        }
    }

    /**
     *
     * @param file Any file including its extension, if there is.
     * @return The extension of the given file, including the dot. If the given file has no
     * extension, an empty string is returned.
     */
    public static String getExtension(final File file) {
        final String name = file.getName();
        // Only the last dot counts, so "a.tar.gz" gives ".gz" and ".bashrc" gives ".bashrc".
        final int extensionDotIndex = name.lastIndexOf('.');
        if (extensionDotIndex != -1) {
            return name.substring(extensionDotIndex);
        } else {
            return "";
        }
    }

    /**
     * Removes the extension from the given file's name.
     *
     * @param file Any file including its extension.
     * @return Returns the name of the given file without the extension.
     */
    public static String getNameWithoutExtension(final File file) {
        String name = file.getName();
        // Since the last dot is used, "a.tar.gz" gives "a.tar", and a hidden name like ".git"
        // gives "".
        final int extensionDotIndex = name.lastIndexOf('.');
        if (extensionDotIndex != -1) {
            name = name.substring(0, extensionDotIndex);
        }
        return name;
    }

    /**
     *
     * @param fileName Base name used to look for the sources. E.g. "com.feed.Feed".
     * @param folder   Folder where the source files are located.
     * @return Always returns the list of sources files (.cpp and .h) located in the specified path
     * and with the specified file name. Even if both files don't exist.
     */
    public static List<File> getSourceFiles(final String fileName, final File folder) {
        // The .h file always comes first and the .cpp file second, and neither is checked for
        // existence.
        final List<File> sourceFiles = new ArrayList<>();
        final File hFile = new File(folder.getAbsolutePath(), fileName + ".h");
        sourceFiles.add(hFile);
        final File cppFile = new File(folder.getAbsolutePath(), fileName + ".cpp");
        sourceFiles.add(cppFile);
        return sourceFiles;
    }

    public static void deleteFolderContent(final File folder, final boolean includeHiddenFiles) throws IOException {
        if (folder.exists() && folder.isDirectory()) {
            // Entries are deleted one at a time, so an IOException can leave the folder partly
            // cleared.
            final String[] files = folder.list();
            for (final String file : files) {
                // If includeHiddenFiles is false, all files starting with '.' will be ignored (e.g. ".git").
                if (includeHiddenFiles || !file.startsWith(".")) {
                    File toDelete = new File(folder, file);
                    delete(toDelete);
                }
            }
        }
    }

}
