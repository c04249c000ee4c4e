package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.file.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container of the dependencies of a fesa entity
 * <p>
 * Useful for implementation of {@link Comparable} dedicated for FESA entities
 */
public class DependencyContainer implements Comparable<DependencyContainer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyContainer.class);

    /** the fesa document */
    public final FesaDocument fesaDocument;

    /** the key of this class */
    public final String key;

    /** the dependencies */
    public final List<String> dependencies;

    /** the longest chain of dependencies among the documents sorted together with this one */
    int depth;

    /**
     * An object that contains the dependencies of a fesa document
     *
     * @param fesaDocument the fesa document
     */
    public DependencyContainer(FesaDocument fesaDocument) {
        this.fesaDocument = fesaDocument;
        // The key is the file name without its extension. Dependency names are compared against
        // it, so the two must use the same naming.
        this.key = FileUtils.getNameWithoutExtension(fesaDocument);
        this.dependencies = computeDependencies();
    }

    /**
     * Read failures are only logged. The container then has no dependencies and sorts by key
     * alone.
     */
    private List<String> computeDependencies() {
        List<String> deps = new ArrayList<>();
        try {
            FesaEntity entity = fesaDocument.read();
            // Design classes depend on their related classes, and deploy units depend on the
            // classes they contain.
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                List<DesignClassHeader> relationships = design.getRelationships();
                for (DesignClassHeader relation : relationships) {
                    deps.add(relation.getName());
                }
            } else if (entity instanceof DeployUnit) {
                DeployUnit deploy = (DeployUnit) entity;
                for (DesignClassHeader d : deploy.getClasses()) {
                    deps.add(d.getName());
                }
            } else if (entity instanceof  InstantiationClass) {
                // nothing here
            }
        } catch (FesaException e) {
            LOGGER.error("Could not get dependencies: {}", e.getMessage());
        }
        return deps;
    }

    /**
     * The length of the longest chain of dependencies that leads from this document through the
     * given ones; a dependency cycle is cut where it closes.
     */
    int depthAmong(Map<String, DependencyContainer> containers, Set<String> path) {
        int longest = 0;
        if (path.add(key)) {
            for (String dependency : dependencies) {
                DependencyContainer container = containers.get(dependency);
                if (container != null) {
                    longest = Math.max(longest, 1 + container.depthAmong(containers, path));
                }
            }
            path.remove(key);
        }
        return longest;
    }

    @Override
    public int compareTo(DependencyContainer dependencyContainer) {
        // Deploy units always sort after every other kind of document. Among themselves they are
        // ordered by key.
        if (this.fesaDocument.isDeployUnit()) {
            if (dependencyContainer.fesaDocument.isDeployUnit()) {
                return key.compareTo(dependencyContainer.key);
            }
            return 1;
        } else {
            if (dependencyContainer.fesaDocument.isDeployUnit()) {
                return -1;
            }
            // A document sorts after every document it depends on among those sorted together,
            // directly or not.
            if (depth != dependencyContainer.depth) {
                return Integer.compare(depth, dependencyContainer.depth);
            }
            // At the same depth, the key decides the order.
            return key.compareTo(dependencyContainer.key);
        }
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the key, in line with the key-based tie break in compareTo.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DependencyContainer) {
            return key.equals(((DependencyContainer) obj).key);
        }
        return false;
    }
}
