package cern.fesa.control.build;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class BuildManager implements InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildManager.class);
    private static final String BUILD_COMMAND = "make ";
    private static final String PARALLEL_BUILD_OPTION = "-j";
    private static final String CPU_PARAMETER = " CPU=";
    protected static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);
    private static Validator VALIDATOR = new Validator();
    private final Version ASSOCIATION_CODE_SELF_GENERATED = Version.createVersionNoCheck(2, 3, 0);
    
    private String cpus;
    private int defaultNumberOfThreads;
    private int numberOfThreads;
    private String buildOptions;
    private String makeTargetClean;
    private String makeTargetBuild;

    public void setCpus(String cpus) {
        this.cpus = cpus;
    }

    public void setBuildOptions(String buildOptions) {
        this.buildOptions = buildOptions;
    }

    public String[] getCpuList() {
        return cpus.split(",");
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public int getDefaultNumberOfThreads() {
        return defaultNumberOfThreads;
    }

    public String getBuildOptions() {
        return buildOptions;
    }

    public void setMakeTargetClean(String makeTargetClean) {
        this.makeTargetClean = makeTargetClean;
    }

    public String getMakeTargetClean() {
        return makeTargetClean;
    }

    public void setMakeTargetBuild(String makeTargetBuild) {
        this.makeTargetBuild = makeTargetBuild;
    }

    public String getMakeTargetBuild() {
        return makeTargetBuild;
    }
    
    
    /**
     * Builds the given project against the specified CPU.
     * @param project project to be built
     * @param cpu CPU to build against 
     * @throws FesaException failed to build
     */
    public void build(File project, String cpu) throws FesaException {
        try {
            // The command is one string: "make -j" + thread count, then buildOptions after a
            // space, then " CPU=" + cpu. With 4 threads, options "all" and cpu "L865" it reads
            // "make -j4 all CPU=L865", run with the project folder as working directory.
            ProcessUtils.launchProcess(BUILD_COMMAND + PARALLEL_BUILD_OPTION + numberOfThreads + " " + buildOptions + CPU_PARAMETER + cpu, project);
        } catch (IOException | InterruptedException e) {
            // Both I/O failure and interruption surface to callers as a FesaException that keeps
            // the original cause.
            throw new FesaException(e.getMessage(), e);
        }
    }
    
    /**
     * Builds all classes in deploy unit
     * @param fesaDocument deploy unit
     * @param cpu the CPU of the classes
     * @param localCompile build from local code
     * @throws FesaException 
     */
    public void buildAll(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        // Only a deploy unit is accepted; any other entity type is reported as a missing file.
        FesaEntity entity = fesaDocument.read();
        // Class projects are looked up as siblings of the deploy unit project, under the same
        // parent folder.
        File workspaceRoot = fesaDocument.getProjectPath().getParentFile();
        if (entity instanceof DeployUnit) {
            DeployUnit du = (DeployUnit) entity;
            List<DesignClassHeader> classHeaders  = du.getClasses();
            // Every class and its dependencies are built before the deploy unit, which is built
            // last. A class shared by several headers is rebuilt each time it is reached, since
            // nothing records what is already built.
            for (DesignClassHeader h : classHeaders) {
                buildClassAndDependencies(workspaceRoot, h, cpu, localCompile);
            }
            // build deploy unit itself
            synchronizeAndBuild(fesaDocument, cpu, localCompile);
        } else {
            throw new FesaException("File " + fesaDocument + " does not exists");
        }
    }

    /**
     * builds class and all dependencies
     * @param workspaceRoot workspace root folder to look for classes
     * @param header design class to build
     * @param cpu specified CPU
     * @param localCompile build from local code
     * @throws FesaException 
     */
    public void buildClassAndDependencies(File workspaceRoot, DesignClassHeader header, String cpu, boolean localCompile) throws FesaException {
        // Only a local workspace copy qualifies here; a class that exists only as a release cannot
        // be built and fails at once.
        FesaDocument classDocument = ClassProjectLocator.getLocalClass(workspaceRoot, header.getName(), header.getVersion());
        if (classDocument == null) {
            throw new FesaException(String.format("Local class not present (or not accessible): %s %s", header.getName(), header.getVersion()));
        }
        DesignClass design = (DesignClass)classDocument.read();
        // Dependencies are built depth-first before this class. There is no cycle guard, so a
        // dependency cycle recurses until the stack overflows.
        List<DesignClassHeader> relationships = getDirectBuildDependencies(design);
        for (DesignClassHeader relation:relationships) {
            buildClassAndDependencies(workspaceRoot, relation, cpu, localCompile);
        }
        
        synchronizeAndBuild(classDocument, cpu, localCompile);
        
    }
    
    /**
     * Synchronize and build document
     * @param fesaDocument document to build
     * @param cpu against specified CPU
     * @param localCompile build from local code
     * @throws FesaException failed to synchronize or build
     */
    public void synchronizeAndBuild(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        // A failed fix skips validation and reports only the fix error, which is then treated like
        // any validation error.
        DocumentFixer.FixResult result = DOCUMENT_FIXER.fix(fesaDocument);
            List<FesaDocumentError> errors;
            if (result.isOk()) {
                errors = VALIDATOR.validate(fesaDocument, false);
            } else {
                errors = Collections.singletonList(result.error);
            }

            Validator.printErrors(errors);

            // Validation errors stop the build before synchronization, so no generated code is
            // refreshed from an invalid document.
            if (Validator.containsError(errors)) {
                throw new FesaException("'" + fesaDocument.getAbsolutePath() + "' is not valid");
            }
        
        //synchronize
        if (!fesaDocument.isSynchronized()) {
            //Synchronize the feature, class, or deployment unit.
            Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(fesaDocument.read().getFesaVersion());
            synchronizer.synchronize(fesaDocument, localCompile);
        }
        LOGGER.info("{} is synchronized", fesaDocument.getName());
        build(fesaDocument.getProjectPath(), cpu);
    }
    
    /**
     * Gets the dependencies to use when building a {@link DesignClass} according to its
     * version. 
     * @param design {@link DesignClass}
     * @return  the build dependencies
     * @throws FesaException the version in document is invalid.
     */
    public List<DesignClassHeader> getDirectBuildDependencies(DesignClass design) throws FesaException {
        // From this version on, association code is self-generated, so only compositions are built first.
        if (design.getFesaVersion().greaterOrEqual(ASSOCIATION_CODE_SELF_GENERATED)) {
            return design.getCompositions();
        } else {
            return design.getRelationships();
        }
    }
    
    /**
     * gets all the dependent classes, i.e. direct and indirect dependencies
     * @param document deploy unit or class design for which to find the dependencies
     * @return list of dependent classes
     * @throws FesaException 
     */
    public List<DesignClassHeader> getDependencies(FesaDocument document) throws FesaException {
        List<DesignClassHeader> dependencies = new LinkedList<>();
        FesaEntity entity = document.read();
        List<DesignClassHeader> relations;
        if (entity instanceof DesignClass ) {
            relations  = ((DesignClass)entity).getRelationships();
        } else if (entity instanceof DeployUnit) {
            relations = ((DeployUnit)entity).getClasses();
        } else {
            throw new FesaException("Expected document " + document.getName() + " to be a class design or a deploy unit");
        }
        for (DesignClassHeader relation:relations) {
            // A header already collected is not descended into again, which stops repeats among
            // siblings. Recursion starts with a fresh list, though, so a cycle between classes
            // still never ends.
            if (!dependencies.contains(relation)) {
                dependencies.add(relation);
                // Child lookups use the parent folder of the current document's project, so each
                // nested level searches relative to where its parent was found.
                FesaDocument childDocument = ClassProjectLocator.getClass(document.getProjectPath().getParentFile(), relation.getName(), relation.getVersion());
                if (childDocument == null) {
                    throw new FesaException("Unable to find local or released class: " + relation.getName() + " " + relation.getVersion());
                }
                List<DesignClassHeader> childDeps = getDependencies(childDocument);
                for(DesignClassHeader childDep:childDeps) {
                    if (!dependencies.contains(childDep)) {
                        dependencies.add(childDep);
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * Set of CPUs.
     */
    public static class CpuSet {
        public String[] cpus;
        public boolean restricted;
    }
    
    /**
     * Get the CPUs, in reverse alphabetical order, present in every entity in the list.
     * This is calculated from their supported FESA frameworks, and returns the intersection of each set of
     * supported CPUs. Entities whose FESA version cannot be resolved are logged and skipped.
     * @param fesaEntities the fesa entities.
     * @return the CPU set, and whether the set was restricted by the included entity's FESA versions.
     */
    public static CpuSet getCompatibleCpus(List<FesaEntity> fesaEntities) {
        CpuSet result = new CpuSet();
        VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
        FwkVersion fwkVersion;
        // If the platform support is not restricted by FESA version, don't check for compatibility and
        // just return all supported cpus.
        if (!versionManager.isCheckCpuCompatibility()) {
            result.cpus = ServiceLocator.getService(BuildManager.class).getCpuList();
            result.restricted = false;
            return result;
        }
        
        // Set that includes all CPUs from the supported FW versions.
        Set<String> fullCpuSet = new TreeSet<>();
        // Set that includes the intersection of the supported CPUs.
        Set<String> finalCpuSet = new TreeSet<>(Collections.reverseOrder());
        // The first resolved entity seeds the intersection; intersecting into the empty set would
        // always leave it empty. An entity that fails to resolve does not consume this flag.
        boolean firstEntity = true;

        for (FesaEntity fesaEntity : fesaEntities) {
            try {
                fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());
                Set<String> cpus = fwkVersion.getCompatibleCpus();
                fullCpuSet.addAll(cpus);
                if (firstEntity) {
                    finalCpuSet.addAll(cpus);
                    firstEntity = false;
                } else {
                    finalCpuSet.retainAll(cpus);
                }
            } catch (FesaException e) {
                LOGGER.error("Cannot retrieve compatible platforms for the entity: " + fesaEntity);
            }
        }

        // With no entities, or none resolvable, the array is empty and restricted is false.
        result.cpus = finalCpuSet.toArray(new String[finalCpuSet.size()]);
        // If the length of the full set matches the final set, the CPU platforms are not restricted
        // by the FESA version.
        result.restricted = (fullCpuSet.size() != finalCpuSet.size());
        
        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after the properties are injected, so the injected thread count is
        // kept as the default even if setNumberOfThreads changes it later.
        defaultNumberOfThreads = numberOfThreads;
    }
}
