package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class related to retrieving specific files from a deployment
 * unit project.
 */
public abstract class DeployUnitProjectLocator {
    /**
     * Find all Instantiation classes declared inside a DU
     * project
     * 
     * @param deployUnitProject
     *            The DU project.
     * @return The list of FesaDocument corresponding to instantiation classes.
     */
    public static List<FesaDocument> getInstantiationClasses(File deployUnitProject) {
        List<FesaDocument> instances = new ArrayList<FesaDocument>();
        File testFolder = new File(deployUnitProject, "src" + File.separator
                + "test");
        // Only subfolders of src/test containing <folderName>Timing.xml are treated as FECs;
        // others are ignored.
        for (File r : FileUtils.listDirectories(testFolder)) {
            File timing = new File(r, r.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File f : FileUtils.listFiles(r)) {
                    // Only files ending in .instance are collected; other files in the FEC folder
                    // are skipped.
                    if (f.getName().endsWith(".instance")) {
                        instances.add(new FesaDocument(f));
                    }
                }
            }
        }
        return instances;
    }

    /**
     * Gets the FESA document corresponding to the instances of
     * the corresponding FECs
     * 
     * @param deployUnitProject
     *            the DU project
     * @return The instance documents grouped by FEC name
     */
    public static Map<String, List<FesaDocument>> getFecsInstances(File deployUnitProject) {
        Map<String, List<FesaDocument>> instances = new HashMap<String, List<FesaDocument>>();
        File testFolder = new File(deployUnitProject, "src" + File.separator
                + "test");
        for (File fecFolder : FileUtils.listDirectories(testFolder)) {
            File timing = new File(fecFolder, fecFolder.getName() + "Timing.xml");
            if (timing.exists()) {
                for (File f : FileUtils.listFiles(fecFolder)) {
                    if (f.getName().endsWith(".instance")) {
                        // Lists are created on first instance, so FEC folders without any
                        // .instance file get no map entry.
                        List<FesaDocument> fecInstances = instances.get(fecFolder.getName());
                        if (fecInstances == null) {
                            fecInstances = new ArrayList<FesaDocument>();
                            instances.put(fecFolder.getName(), fecInstances);
                        }
                        fecInstances.add(new FesaDocument(f));
                    }
                }
            }
        }
        return instances;
    }

    /**
     * Lists the FEC folders of a DU project
     * 
     * @param deployUnitProject
     *            the DU project
     * @return The FEC folders found in the test folder
     */
    public static List<File> getFECs(File deployUnitProject) {
        List<File> fecs = new ArrayList<File>();
        File testFolder = new File(deployUnitProject, "src" + File.separator
                + "test");
        for (File r : FileUtils.listDirectories(testFolder)) {
            // Unlike the other methods, no Timing.xml check is made, so every subfolder of
            // src/test is returned.
            fecs.add(new FesaDocument(r));
        }
        return fecs;
    }
}
