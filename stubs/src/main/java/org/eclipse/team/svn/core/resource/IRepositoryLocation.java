package org.eclipse.team.svn.core.resource;

/**
 * Stand-in for the Subversion team provider: a repository location, with the settings the
 * plug-in gives it.
 */
public interface IRepositoryLocation {

    String getUrl();

    void setUrl(String url);

    String getLabel();

    void setLabel(String label);

    void setUsername(String username);

    void setPassword(String password);

    void setPasswordSaved(boolean saved);

    void setStructureEnabled(boolean structureEnabled);

    void setTrunkLocation(String location);

    void setTagsLocation(String location);

    void setBranchesLocation(String location);

    void setAuthorNameEnabled(boolean enabled);
}
