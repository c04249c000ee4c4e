package cern.fesa.control.repository;

import cern.fesa.model.type.ProjectType;

/**
 * Gives the locations of the repositories that hold FESA projects.
 */
public interface RepositoryManager {

    /**
     * @param type kind of project
     * @return URL of the repository holding projects of that kind
     */
    String getProjectsRepositoryLocation(ProjectType type);
}
