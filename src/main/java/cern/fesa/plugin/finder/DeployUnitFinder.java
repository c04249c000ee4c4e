/*
 * Finds the deploy-unit projects among the direct subdirectories of the workspace's instance
 * location. findLocalDeployUnitProjects rebuilds the list on each call, and getDeployUnitProjects
 * hands out that same list, so callers see the result of the last scan.
 */
package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the deploy-unit projects of the workspace: the projects holding src/&lt;name&gt;.deploy.
 */
public class DeployUnitFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitFinder.class);

    private final List<File> deployUnitProjects = new ArrayList<>();

    /**
     * Looks for the deploy-unit projects in the workspace (the instance area).
     */
    public void findLocalDeployUnitProjects() {
        // Clearing first stops a second scan from adding the same projects twice.
        deployUnitProjects.clear();
        File workspace = new File(Platform.getInstanceLocation().getURL().getFile());
        for (File project : FileUtils.listDirectories(workspace)) {
            // The expected file name comes from the directory's own name. For example, directory
            // MyClass_DU is kept only if src/MyClass_DU plus the deploy-unit extension exists.
            if (new File(project, "src" + File.separator + project.getName() + FesaDocument.DEPLOY_UNIT_EXTENSION).exists()) {
                deployUnitProjects.add(project);
            }
        }
        LOGGER.info("Deploy-unit projects in the workspace: {}", deployUnitProjects);
    }

    /**
     * Returns the internal list itself, so a later scan changes what earlier callers hold.
     */
    public List<File> getDeployUnitProjects() {
        return deployUnitProjects;
    }
}
