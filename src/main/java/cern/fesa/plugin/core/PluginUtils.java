package cern.fesa.plugin.core;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the plug-in's views and dialogs.
 */
public class PluginUtils {

    /**
     * @param fec the folder of a FEC in a deploy-unit project
     * @return the instance files of the FEC, in name order
     */
    public static List<File> findInstanceFiles(File fec) {
        List<File> instances = new ArrayList<>();
        // Matching is by case-sensitive file-name suffix; files keep the order listFiles returns,
        // with no sorting done here.
        for (File file : FileUtils.listFiles(fec)) {
            if (file.getName().endsWith(FesaDocument.INSTANTIATION_EXTENSION)) {
                instances.add(file);
            }
        }
        return instances;
    }
}
