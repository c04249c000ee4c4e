/*
 * Hands out Synchronizer implementations per framework Version, loading each one from the plugin
 * library that ResourceLocator returns for that version. When loading throws, the injected default
 * synchronizer is used instead. Loaded synchronizers are cached in a map keyed by Version unless
 * forceReload is set, in which case every lookup loads again. The single instance comes from
 * ServiceLocator. setDefaultSynchronizer supplies the fallback that a failed load returns and that
 * clear() and forced reloads also clear.
 */
package cern.fesa.control.synchronization;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates synchronizer implementations specific to a given FESA version
 */
public class SynchronizerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizerFactory.class);

    private static SynchronizerFactory instance;

    /**
     * Cache of loaded synchronizers. When a load failed, the version maps to the default here, so
     * that version is not retried until clear() empties the map.
     */
    private Map<Version, Synchronizer> synchronizers = new HashMap<Version, Synchronizer>();

    private boolean forceReload = false;

    private Synchronizer defaultSynchronizer;

    private SynchronizerFactory() {
    }

    /**
     * The first call takes the instance from ServiceLocator rather than the private constructor;
     * later calls reuse it.
     */
    public static SynchronizerFactory getInstance() {
        if (instance == null) {
            instance = ServiceLocator.getService(SynchronizerFactory.class);
        }
        return instance;
    }

    /**
     * @param defaultSynchronizer
     *            the defaultSynchronizer to set
     */
    public void setDefaultSynchronizer(Synchronizer defaultSynchronizer) {
        this.defaultSynchronizer = defaultSynchronizer;
    }

    /**
     * Returns the synchronizer correpondng to the given fesa version
     * 
     * @param fesaVersion
     * @return
     */
    public Synchronizer getSynchronizer(Version fesaVersion) {
        Synchronizer synchronizer;
        if (!synchronizers.containsKey(fesaVersion)) {
            LOGGER.debug("Load fesa version {} synchronizer", fesaVersion);
            try {
                File libFile = ResourceLocator.getInstance().getPluginLib(fesaVersion);
                synchronizer = VersionedServiceLocator.getService(libFile, Synchronizer.class);
                LOGGER.debug("Loaded synchronizer from {} for fesa version {}.", libFile.getAbsolutePath(), fesaVersion);
            } catch (Exception e) {
                // Any exception, whether from locating the library or from loading the service out
                // of it, falls back to defaultSynchronizer.
                LOGGER.debug("Could not load synchronizer for fesa version {}. Use the default one", fesaVersion);
                synchronizer = this.defaultSynchronizer;
            }
            // With forceReload the result is not cached, so the next call loads the plugin again;
            // the default synchronizer's caches are cleared instead.
            if (forceReload) {
                defaultSynchronizer.clear();
            } else {
                LOGGER.debug("Cache fesa version {} synchronizer",fesaVersion);
                synchronizers.put(fesaVersion, synchronizer);
            }
        } else {
            LOGGER.debug("Get fesa version {} synchronizer from chache",fesaVersion);
            synchronizer = synchronizers.get(fesaVersion);
        }
        return synchronizer;
    }

    public Synchronizer getDefaultSynchronizer() {
        return defaultSynchronizer;
    }

    /**
     * Clears syhchronizers caches
     */
    public void clear() {
        // Emptying the map makes the next getSynchronizer call for each version load it from its
        // plugin library again.
        synchronizers.clear();
        defaultSynchronizer.clear();
    }

    /**
     * Indicates if synchronizer will force reload their assets at each synchronization, or cache them.
     * 
     * @param forceReload
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }
}
