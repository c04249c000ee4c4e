/*
 * Moves a document between framework versions by running registered Migrator scripts in version
 * order. It then stamps the new version and, optionally, rewrites product versions in the entity
 * and its class headers. Upgrading runs, in ascending order, each migrator whose version is above
 * the old version and up to the new one. Downgrading runs, in descending order with reverse set,
 * those above the new version and up to the old one. The scripts edit the file on disk, so the
 * entity is re-read before the changes are applied and written once.
 */
package cern.fesa.control.update;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class Updater {

    /**
     * Sorted by Version, so subMap ranges and descendingMap directly give the order in which
     * migrations run.
     */
    private NavigableMap<Version, Migrator> migrators = new TreeMap<Version, Migrator>();

    /**
     * Does nothing.
     */
    public Updater() {
        super();
    }
    
    /**
     * Registers the migrators, each keyed by its target FESA version
     * 
     * @param migratorSet
     */
    public void setMigrators(Set<Migrator> migratorSet) {
        // A later migrator with an equal version replaces an earlier one in the map.
        for (Migrator m : migratorSet) {
            try {
                // A migrator whose version string cannot be parsed is refused, since updates would
                // otherwise skip its step.
                migrators.put(new Version(m.getFesaVersion()), m);
            } catch (FesaException e) {
                throw new IllegalArgumentException("Migrator version " + m.getFesaVersion() + " cannot be parsed", e);
            }
        }
    }

    /**
     * 
     * @param fesaDocument
     * @param fesaVersion
     * @throws FesaException
     */
    public void update(FesaDocument fesaDocument, Version fesaVersion) throws FesaException {
        update(fesaDocument, fesaVersion, null);
    }

    /**
     * Updates the fesa document to the requested fesaVersion
     * 
     * @param fesaDocument
     * @param fesaVersion
     * @param productVersions
     *            versions of the involved project if it needs to be updated as well
     * @throws FesaException
     */
    public void update(FesaDocument fesaDocument, Version fesaVersion, Map<String, Version> productVersions) throws FesaException {
        FesaEntity entity = fesaDocument.read();
        Version oldFesaVersion = entity.getFesaVersion();
        boolean modified = false;
        if (!fesaVersion.equals(oldFesaVersion)) {
            try {
                if (fesaVersion.greaterThan(oldFesaVersion)) {
                    // Example: from 3.0.0 to 4.0.0 with migrators at 3.0.0, 3.1.0, 4.0.0 and
                    // 4.1.0, the exclusive lower and inclusive upper bounds run 3.1.0 then 4.0.0.
                    // 3.0.0 is skipped because the document is already at that version.
                    NavigableMap<Version, Migrator> ms = migrators.subMap(oldFesaVersion, false, fesaVersion, true);
                    for (Map.Entry<Version, Migrator> entry : ms.entrySet()) {
                        entry.getValue().migrate(fesaDocument, false);
                    }
                } else {
                    // Mirror of the upgrade case: going from 4.0.0 to 3.0.0 runs 4.0.0 then 3.1.0
                    // with the reverse flag, each undoing the step that led to its own version.
                    NavigableMap<Version, Migrator> ms = migrators.subMap(fesaVersion, false, oldFesaVersion, true);
                    for (Map.Entry<Version, Migrator> entry : ms.descendingMap().entrySet()) {
                        entry.getValue().migrate(fesaDocument, true);
                    }
                }
            } catch (Exception e) {
                // restore original entity
                fesaDocument.write(entity);
                throw new FesaException("Could not complete migration: " + e.getMessage(), e);
            }
            // The scripts changed the file behind the document's cache, so the cache is dropped
            // and the migrated entity is re-read before the new version is stamped on it.
            fesaDocument.invalidateCache();
            entity = fesaDocument.read();
            entity.setFesaVersion(fesaVersion);
            modified = true;
        }
        if (productVersions != null) {
            // The compound OR keeps modified true after a version change even when no product
            // version changes.
            modified |= updateProductVersions(entity, productVersions);
        }
        if (modified) {
            fesaDocument.write(entity);
        }
    }

    public void updateProductVersions(FesaDocument fesaDocument, Map<String, Version> productVersions) throws FesaException {
        FesaEntity entity = fesaDocument.read();
        if (updateProductVersions(entity, productVersions)) {
            fesaDocument.write(entity);
        }
    }

    /**
     * Sets the version of the entity whose name is a key in productVersions, and of each header
     * among its relationships (design class) or classes (deploy unit); other entity kinds only
     * have their own version checked. It returns whether anything changed and leaves writing to
     * the caller.
     */
    boolean updateProductVersions(FesaEntity entity, Map<String, Version> productVersions) throws FesaException {
        boolean modified = false;
        // entity version
        String name = entity.getName();
        Version version = productVersions.get(name);
        // A name missing from the map yields null and is left alone; equal versions do not count
        // as changes, so an unchanged document is not rewritten.
        if (version != null && !entity.getVersion().equals(version)) {
            entity.setVersion(version);
            modified = true;
        }
        // header
        List<DesignClassHeader> headers = Collections.emptyList();
        if (entity instanceof DesignClass) {
            headers = ((DesignClass) entity).getRelationships();
        } else if (entity instanceof DeployUnit) {
            headers = ((DeployUnit) entity).getClasses();
        }
        for (DesignClassHeader header : headers) {
            name = header.getName();
            version = productVersions.get(name);
            if (version != null && !header.getVersion().equals(version)) {
                header.setVersion(version);
                modified = true;
            }
        }

        return modified;
    }
}
