/*
 * Releases FESA classes and deploy units by running make in the project root, with fixed
 * parameters plus a CPU argument. It also copies a prepared navigator zip into the deploy-unit
 * release tree, checks for released binaries on disk, and orders documents for release. Every path
 * is built from releaseLocation and binaryLocation, which the setters make end with a separator,
 * so the setters must run before any path method. Here the binary-location getters throw
 * UnsupportedOperationException, so isReleased only answers for class or deploy-unit types when a
 * subclass overrides them.
 */
package cern.fesa.control.release;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic implementation of {@link ReleaseManager}.
 * This generic implementation can be used as base class when creating a customized release manager.
 */
public class DefaultReleaseManager implements ReleaseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);

    /**
     * Fixed make arguments. releaseParams appends " CPU=<cpu>", so cpu "x86" gives
     * "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO CPU=x86".
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";

    /**
     * Relative subdirectories with a trailing slash, appended to the release or binary root by
     * both the File getters and the String path getters.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";
    private static final String ZIP_EXTENSION = ".zip";

    private ResourceLocator resourceLocator;

    private String releaseLocation;

    private String binaryLocation;

    /**
     * @param resourceLocator the resourceLocator to set
     */
    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * Sets location where source files are released.
     *
     * @param releaseLocation the location to set
     */
    public void setReleaseLocation(String releaseLocation) {
        // Calling endsWith on a null location throws NullPointerException.
        this.releaseLocation = releaseLocation;
        // The trailing separator keeps plain string concatenation correct: "/rel" becomes "/rel/",
        // so getClassReleasePath yields "/rel/fesa-class/" rather than "/relfesa-class/".
        if (!releaseLocation.endsWith(File.separator)) {
            this.releaseLocation += File.separator;
        }
    }

    /**
     * Sets location where binary files are released.
     *
     * @param binaryLocation the location to set
     */
    public void setBinaryLocation(String binaryLocation) {
        this.binaryLocation = binaryLocation;
        if (!binaryLocation.endsWith(File.separator)) {
            this.binaryLocation += File.separator;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getClassReleaseLocation() {
        // The File constructors drop the trailing slash of CLASS_LOCATION, giving a File for
        // <releaseLocation>/fesa-class.
        File relLoc = new File(releaseLocation);
        return new File(relLoc, CLASS_LOCATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getDeployUnitReleaseLocation() {
        File relLoc = new File(releaseLocation);
        return new File(relLoc, DEPLOY_LOCATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getClassBinaryLocation(String cpu) {
        // isReleased calls this for CLASS_PROJECT, so that check throws here unless a subclass
        // overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getDeployUnitBinaryLocation(String cpu) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassReleasePath() {
        // If setReleaseLocation was never called, concatenation gives "nullfesa-class/".
        return releaseLocation + CLASS_LOCATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeployUnitReleasePath() {
        return releaseLocation + DEPLOY_LOCATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassBinaryPath() {
        return binaryLocation + CLASS_LOCATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeployUnitBinaryPath() {
        return binaryLocation + DEPLOY_LOCATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException {
        LOGGER.debug("Releasing {} for CPU {}", fesaDocument, cpu);
        try {
            File projectRoot = fesaDocument.getProjectPath();
            // make runs with the project root as its working directory. Any exception from reading
            // the path or running the process is wrapped with the document and CPU.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception exception) {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu, exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu, String fec) throws FesaException {
        LOGGER.debug("Releasing {} for CPU {} on FEC {}", fesaDocument, cpu, fec);
        try {
            File projectRoot = fesaDocument.getProjectPath();
            // The fec argument appears only in the log and error text; the command is the same as
            // in the two-argument release.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception exception) {
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage)
            throws FesaException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseBeans(String className, Version version) throws FesaException {
        throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException {
        File fec = fesaDocument.getParentFile();
        // Same name and place as the zip that DefaultNavigatorManager.prepare writes, so
        // preparation must come first.
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // The deploy-unit name is taken from the directory three levels above the FEC directory,
        // which is the instance document's parent.
        String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        String fecName = fec.getName();
        String instanceName = fesaDocument.getName();
        if (zipFile.exists()) {
            File destRoot = getDeployUnitReleaseLocation();
            // FEC and instance names are joined with no separator, and the instance name keeps its
            // extension. FEC "fecA", instance "dev.instance" and unit "du1" give
            // fecs/du1/fecAdev.instance.zip.
            File dest = new File(destRoot, "fecs/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
            // The result of mkdirs is ignored; if the directories cannot be made, the copy below
            // fails and is reported.
            dest.getParentFile().mkdirs();
            try {
                LOGGER.debug("copy {} to {}", zipFile, dest);
                // An earlier release of the same file is overwritten.
                Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception exception) {
                throw new FesaException("Could not release navigator config file: " + exception.getMessage(), exception);
            }
        } else {
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException {
        File location;
        // Only CLASS_PROJECT and DEPLOY_UNIT_PROJECT are accepted; any other type throws
        // FesaException.
        if (type == ProjectType.CLASS_PROJECT) {
            location = getClassBinaryLocation(cpu);
        } else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
            location = getDeployUnitBinaryLocation(cpu);
        } else {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }
        // Released means the directory <location>/<name>/<version> exists. For example, name "Foo"
        // and version "1.0.0" check location/Foo/1.0.0.
        File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments) {
        SortedSet<DependencyContainer> containers = new TreeSet<>();
        List<DependencyContainer> all = new ArrayList<>();
        // Maps each key to its container so that depthAmong follows dependencies only among the
        // documents given; a dependency outside the list adds no depth.
        Map<String, DependencyContainer> byKey = new HashMap<>();
        for (FesaDocument d : fesaDocuments) {
            DependencyContainer container = new DependencyContainer(d);
            all.add(container);
            // With two documents of the same key, the first one's dependencies are used for depth
            // lookups.
            byKey.putIfAbsent(container.key, container);
        }
        // Depths are set before sorting, as compareTo reads them.
        for (DependencyContainer container : all) {
            // Each container gets a fresh path set. If A depends on B and B on C, the depths are
            // C=0, B=1 and A=2, so the order is C, B, A, and deploy units come after all classes.
            container.depth = container.depthAmong(byKey, new HashSet<>());
            // compareTo returns 0 for equal keys at equal depth, so the TreeSet keeps only one of
            // them.
            containers.add(container);
        }
        return containers;
    }

    /**
     * Returns the parameters to be used for the make release target.
     *
     * @param cpu the CPU for which the class will be released
     * @return the release parameters
     */
    protected String releaseParams(String cpu) {
        // Subclasses can change only the CPU part by overriding releaseCpuParam.
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }

    /**
     * Return the CPU parameter for release.
     *
     * @param cpu the CPU for which the class will be released
     * @return the release parameters for a CPU
     */
    protected String releaseCpuParam(String cpu) {
        return " CPU=" + cpu;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String fec) {
        // No export is done; false is always returned.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu, List<String> fecs) throws FesaException {
    }
}
