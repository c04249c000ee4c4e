package cern.fesa.control.resource;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class related to locating class location.
 */
public abstract class ClassProjectLocator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassProjectLocator.class);

    /**
     * Find all projects declared as FESA Classes inside a workspace
     * 
     * @param workspace
     *            The directory where FESA Class projects are located.
     * @return The names of all classes in the workspace
     */
    public static List<String> getLocalClassNames(File workspace) {
        Set<File> projects = FileUtils.listDirectories(workspace);
        List<String> classNames = new ArrayList<String>(projects.size());
        for (File p : projects) {
            // A project directory counts as a FESA class only if it holds src/<dirName>.design, so
            // other folders in the workspace are skipped.
            FesaDocument d = new FesaDocument(p, "src" + File.separator + p.getName() + ".design");
            if (d.exists()) {
                classNames.add(p.getName());
            }
        }
        return classNames;
    }

    /**
     * Find all released classes
     * 
     * @return The names of all classes released in release repository
     */
    public static List<String> getReleasedClassNames() {
        File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();

        Set<File> projects = FileUtils.listDirectories(releaseLocation);
        List<String> classNames = new ArrayList<String>(projects.size());
        for (File p : projects) {
            // Every directory in the release location is listed, with no check that it holds a
            // design file.
            classNames.add(p.getName());
        }
        return classNames;
    }

    /**
     * Retrieves the FESA Model corresponding to a given class name and
     * version in the given workspace
     * 
     * @param workspace
     *            Where the project is located.
     * @param className
     *            The class name
     * @param version
     *            The class version.
     * @return The FesaDocument corresponding to the searched class, null
     *         if no such class exists or has the desired version.
     */
    public static FesaDocument getLocalClass(File workspace, String className, Version version) {
        String fileName = className + ".design";
        FesaDocument local = new FesaDocument(workspace, className + File.separator + "src" + File.separator + fileName);
        try {
            // A local project whose design file holds another version counts as absent, so
            // getClass can fall back to the released copy.
            if (!local.exists() || !version.equals(local.read().getVersion())) {
                return null;
            }
            return local;
        } catch (FesaException e) {
            // An unreadable design file is treated like a missing one and yields null.
            LOGGER.debug("Could not read local file {}", local);
        }
        return null;
    }

    /**
     * Retrieves a FESA Model corresponding to a given class name and version.
     * 
     * @param className
     *            The class name.
     * @param version
     *            The class version to be retrieved.
     * @return The FesaDocument corresponding to the searched class,
     *         null if no such class exists or has the desired version.
     */
    public static FesaDocument getReleasedClass(String className, Version version) {
        String fileName = className + ".design";
        File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();

        // Released classes are laid out as <className>/<version>/<className>.design under the
        // release location.
        FesaDocument released = new FesaDocument(releaseLocation, className + File.separator + version + File.separator + fileName);
        if (released.exists()) {
            return released;
        }
        return null;
    }

    /**
     * Retrieves a FESA Model corresponding to a given class name and version.
     * 
     * @param workspace
     *            The workspace where the class is located
     * @param className
     *            The class name.
     * @param version
     *            The class version to be retrieved.
     * @return The FesaDocument corresponding to the searched class, null
     *         if no such class exists or has the desired version.
     */
    public static FesaDocument getClass(File workspace, String className, Version version) {
        return getClass(workspace, className, version, true, true);
    }

    /**
     * Retrieves an FESA Model corresponding to a given class name and version.
     * 
     * @param workspace
     *            The workspace where the class is located
     * @param className
     *            The class name.
     * @param version
     *            The class version to be retrieved.
     * @param searchLocally
     *            Whether the locally checked out class should be searched.
     * @param searchReleased
     *            Should we seek inside released classes
     * @return The FesaDocument corresponding to the searched class,
     *         null if no such class exists or has the desired version.
     */
    public static FesaDocument getClass(File workspace, String className, Version version, boolean searchLocally, boolean searchReleased) {
        FesaDocument fesaDocument = null;
        if (searchLocally) {
            fesaDocument = getLocalClass(workspace, className, version);
        }
        // Local search wins; the release repository is consulted only when no matching local copy
        // was found.
        if (searchReleased && fesaDocument == null) {
            fesaDocument = getReleasedClass(className, version);
        }
        return fesaDocument;
    }

    /**
     * Retrieves all the versions of a given class name
     * 
     * @param workspace
     *            Where the project is located
     * @param className
     *            The class name.
     * @return The list of versions of this class.
     */
    public static List<Version> getClassVersions(File workspace, String className) {
        File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
        String fileName = className + ".design";
        FesaDocument local = new FesaDocument(workspace, className + File.separator + "src" + File.separator + fileName);
        // Each directory under <releaseLocation>/<className> is taken as one released version.
        Set<File> releasedVersions = FileUtils.listDirectories(new File(releaseLocation, className));
        List<Version> classVersions = new ArrayList<Version>();
        if (local.exists()) {
            try {
                // The local version comes first and may duplicate a released one; duplicates are
                // not removed.
                classVersions.add(local.read().getVersion());
            } catch (FesaException e) {
                // no version found
                LOGGER.debug("Could not get version for local FESA class {}", className);
            }
        }
        for (File v : releasedVersions) {
            try {
                // Folders whose names do not parse as a Version are skipped rather than failing
                // the whole listing.
                classVersions.add(new Version(v.getName()));
            } catch (FesaException e) {
                // no version found
                LOGGER.debug("Released class folder {} is not a correct version", v);
            }
        }
        return classVersions;
    }
}
