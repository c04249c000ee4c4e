/*
 * Keeps locations in memory and, when the platform runs, rewrites the whole file on each add.
 */
package org.eclipse.team.svn.core.svnstorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;

/**
 * Stand-in for the Subversion team provider: the storage of the workspace's repository
 * locations. When the platform runs, the locations are kept in the instance area
 * (.metadata/.plugins/org.eclipse.team.svn.core/repositories), one "url label" line each.
 */
public class SVNRemoteStorage {

    private static SVNRemoteStorage instance;

    private final List<IRepositoryLocation> locations = new ArrayList<>();

    private final File file;

    private SVNRemoteStorage() {
        file = Platform.isRunning() ? new File(Platform.getInstanceLocation().getURL().getFile(),
                ".metadata/.plugins/org.eclipse.team.svn.core/repositories") : null;
        try {
            if (file != null && file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    IRepositoryLocation location = newRepositoryLocation();
                    location.setUrl(line.split(" ", 2)[0]);
                    location.setLabel(line.contains(" ") ? line.split(" ", 2)[1] : "");
                    locations.add(location);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    public static synchronized SVNRemoteStorage instance() {
        if (instance == null) {
            instance = new SVNRemoteStorage();
        }
        return instance;
    }

    @Deprecated
    public IRepositoryLocation[] getRepositoryLocations() {
        return locations.toArray(new IRepositoryLocation[0]);
    }

    public IRepositoryLocation newRepositoryLocation() {
        return new SVNRepositoryLocation();
    }

    public void addRepositoryLocation(IRepositoryLocation location) {
        locations.add(location);
        if (file != null) {
            StringBuilder lines = new StringBuilder();
            for (IRepositoryLocation l : locations) {
                lines.append(l.getUrl()).append(' ').append(l.getLabel()).append('\n');
            }
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Could not write " + file, e);
            }
        }
    }

    /** A repository location held in memory */
    private static class SVNRepositoryLocation implements IRepositoryLocation {
        private String url;
        private String label;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * This setter and the ones after it drop their value, so only the url and label are kept,
         * unlike the real locations, which keep credentials and layout settings.
         */
        public void setUsername(String username) {
        }

        public void setPassword(String password) {
        }

        public void setPasswordSaved(boolean saved) {
        }

        public void setStructureEnabled(boolean structureEnabled) {
        }

        public void setTrunkLocation(String location) {
        }

        public void setTagsLocation(String location) {
        }

        public void setBranchesLocation(String location) {
        }

        public void setAuthorNameEnabled(boolean enabled) {
        }
    }
}
