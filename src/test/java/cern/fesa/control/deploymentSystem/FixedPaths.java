package cern.fesa.control.deploymentSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Creates the folders under the fixed paths (/common, /opt/fesa) that the deployment code names,
 * and removes again what it created.
 */
public final class FixedPaths {

    /**
     * Each entry is the highest folder a call created, so deleting it removes everything below it
     * and nothing that existed before.
     */
    private final List<File> created = new ArrayList<>();

    /** Creates the folder and the missing folders above it. */
    public File folder(String path) {
        File folder = new File(path);
        File top = folder;
        // This climbs to the highest missing ancestor. For /common/x/y with no /common, top
        // becomes /common.
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!folder.exists()) {
            // A top is recorded once even when several folders are created under it.
            if (!created.contains(top)) {
                created.add(top);
            }
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Deletes every recorded top with all of its content, then forgets it, so a second call does
     * nothing.
     */
    public void tidy() throws IOException {
        for (File top : created) {
            FileUtils.deleteDirectory(top);
        }
        created.clear();
    }
}
