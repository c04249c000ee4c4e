package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Interface to release FESA class and deploy unit.
 *
 */
public interface ReleaseManager {

    /**
     * Returns the location where the source class files are released.
     *
     * @return the location where the class sources are released.
     */
    public File getClassReleaseLocation();

    /**
     * Returns the location where the source deploy unit files are released.
     *
     * @return the location where the deploy unit sources are released.
     */
    public File getDeployUnitReleaseLocation();

    /**
     * Returns the location where the class binary files are released for the specified CPU.
     *
     * @param cpu the target CPU for the binaries
     * @return the location where the class binaries are released.
     */
    public File getClassBinaryLocation(String cpu);

    /**
     * Returns the location where the deploy unit binary files are released for the specified CPU.
     *
     * @param cpu the target CPU for the binaries
     * @return the location where the deploy unit binaries are released.
     */
    public File getDeployUnitBinaryLocation(String cpu);

    /**
     * Returns the path where the class source files are released.
     *
     * @return the path where the source files are released.
     */
    public String getClassReleasePath();

    /**
     * Returns the path where the deployUnit source files are released.
     *
     * @return the path where the source files are released.
     */
    public String getDeployUnitReleasePath();

    /**
     * Returns the path where the class binary files are released.
     *
     * @return the path where the binary files are released.
     */
    public String getClassBinaryPath();

    /**
     * Returns the path where the deployUnit binary files are released.
     *
     * @return the path where the binary files are released.
     */
    public String getDeployUnitBinaryPath();

    /**
     * Releases a class or a deploy unit for the give CPU.
     *
     * @param fesaDocument the {@link FesaDocument} to release
     * @param cpu the CPU
     * @throws FesaException if there is any error during the release
     */
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException;

    /**
     * Releases a class or a deploy unit for the give CPU.
     *
     * @param fesaDocument the {@link FesaDocument} to release
     * @param cpu the CPU
     * @param fec the Front End Computer
     * @throws FesaException if there is any error during the release
     */
    public void release(FesaDocument fesaDocument, String cpu, String fec) throws FesaException;

    /**
     * Releases all the dependent FESA entities.
     *
     * @param fesaModelDocs the {@link FesaDocument}s to release
     * @param cpusSets the CPUs per {@link FesaDocument}
     * @param stage equals true if the FESA entity must be staged instead of normally deployed
     * @throws FesaException if there is any error during the release
     */
    public void releaseDependentEntities(List<FesaDocument> fesaModelDocs, List<Set<String>> cpusSets, boolean stage) throws FesaException;

    /**
     * Releases beans for a class
     * @param className name of the class
     * @param version version of the class to release
     * @throws FesaException if there is any error during the release
     */
    public void releaseBeans(String className, Version version) throws FesaException;

    /**
     * Releases the configuration file for the Navigator for the given instance document (.instance file)
     *
     * @param fesaDocument the {@link FesaDocument} to release; must be an instance document
     * @throws FesaException if there is any error during the release
     */
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException;


    /**
     * Checks if a FESA entity has been released or not.
     * @param name name of the FESA entity
     * @param version version of the FESA entity
     * @param type the {@link ProjectType} of the document
     * @param cpu used when checking if deploy unit is released or not
     * @return true if it has been released, false otherwise
     * @throws FesaException if the check cannot be done
     */
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

    /**
     * Sort the documents to fit the order of release.
     *
     * @param fesaDocuments a list of documents.
     * @return the sorted set of dependency containers.
     */
    SortedSet<DependencyContainer> sortForRelease(List<FesaDocument> fesaDocuments);

    /**
     * Exports the given document's data for one FEC. The result reports whether the export
     * happened, and the default implementation always returns false.
     */
    boolean exportAllToDatabase(FesaDocument fesaDocument, String fec);

    /**
     * Releases a class or a deploy unit for the give CPU.
     *
     * @param fesaDocument the {@link FesaDocument} to release
     * @param cpu the CPU
     * @param fec the Front End Computers
     * @throws FesaException if there is any error during the release
     */
    public void release(FesaDocument fesaDocument, String cpu, List<String> fec) throws FesaException;
}
