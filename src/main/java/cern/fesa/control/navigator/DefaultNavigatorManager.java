package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link NavigatorManager}. This implementation can be used as base class for custom
 * implementations.
 */
public class DefaultNavigatorManager implements NavigatorManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNavigatorManager.class);

    protected static final String ZIP_EXTENSION = ".zip";

    /**
     * The path where the navigator binary can be found
     */
    protected String navigatorLocation;

    /**
     * Sets the path where the navigator binary can be found
     * 
     * @param navigatorLocation the location of the navigator to set
     */
    public void setNavigatorLocation(String navigatorLocation) {
        this.navigatorLocation = navigatorLocation;
    }

    @Override
    public File prepare(FesaDocument fesaDocument) throws FesaException {
        LOGGER.debug("Preparing navigator zip file for {}", fesaDocument);
        File fec = fesaDocument.getParentFile();
        // The workspace is taken as four directory levels above the FEC directory, so this depends
        // on that fixed layout depth.
        File workspace = fec.getParentFile().getParentFile().getParentFile().getParentFile();
        // The zip is named after the FEC directory and placed inside it. launch and the release
        // manager rebuild the same path, so the naming must stay in step with them.
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // For any other document type no archive is written, but the path is still returned and
        // may not exist.
        if (fesaDocument.isInstantiationClass()) {
            InstantiationClass instance = (InstantiationClass) fesaDocument.read();
            // The archive is rewritten from scratch on every call, which replaces any earlier
            // preparation.
            try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // server.properties is always the first entry. Its content comes from
                // getServerProperties, which subclasses can override.
                stream.putNextEntry(new ZipEntry("server.properties"));
                Properties serverProperties = getServerProperties(fesaDocument);
                serverProperties.store(stream, "");
                stream.closeEntry();
                // One buffer is reused for every file copied into the archive.
                final byte[] buffer = new byte[1024];
                for (String className : instance.getClassNames()) {
                    // Each design file is expected at
                    // <workspace>/<className>/src/<className>.design.
                    FesaDocument design = new FesaDocument(workspace,
                            className + File.separator + "src" + File.separator + className + ".design");
                    if (design.exists()) {
                        FesaEntity entity = design.read();
                        // Entries are grouped in a folder named name.version from the design
                        // content, for example "MyClass.2" for version 2.
                        String entry = entity.getName() + "." + entity.getVersion();
                        stream.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));
                        try (FileInputStream fis = new FileInputStream(design)) {
                            int length;
                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }
                        stream.closeEntry();
                        // The same instance file is copied again under every class folder, named
                        // after the FEC directory.
                        stream.putNextEntry(new ZipEntry(entry + "/" + fec.getName() + ".instance"));
                        try (FileInputStream fis = new FileInputStream(fesaDocument)) {
                            int length;
                            while ((length = fis.read(buffer)) > 0) {
                                stream.write(buffer, 0, length);
                            }
                        }
                        stream.closeEntry();
                    } else {
                        // One missing design aborts the whole preparation. The outer catch wraps
                        // this exception, so its message ends up as the cause.
                        throw new FesaException("Could not prepare zip file for navigator. File " + design + " not found");
                    }
                }
            } catch (Exception exception) {
                // Every failure, including a missing design, is reported as this one exception. A
                // partly written zip is removed.
                zipFile.delete();
                throw new FesaException("Could not prepare zip file for navigator", exception);
            }
        }
        return zipFile;
    }

    @Override
    public void launch(FesaDocument fesaDocument) throws FesaException {
        File fec = fesaDocument.getParentFile();
        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);
        // The zip has to exist already, so prepare must have been called first for the same
        // document.
        if (zipFile.exists()) {
            // Each argument is passed whole, so the navigator location and both paths may contain
            // spaces.
            String[] cmd = { navigatorLocation, "watchdir", fesaDocument.getParentFile().getAbsolutePath(), "load",
                    zipFile.getAbsolutePath() };
            LOGGER.debug("executing {}", String.join(" ", cmd));
            try {
                // The navigator is started without waiting for it, so only failures to start it
                // are reported.
                Runtime.getRuntime().exec(cmd);
            } catch (Exception exception) {
                throw new FesaException("Could not launch the navigator: " + exception.getMessage(), exception);
            }
        } else {
            throw new FesaException("Preparation for " + fesaDocument.getName() + " must be done before launching the navigator");
        }
    }

    /**
     * This method can be overridden by descendant classes to define specific properties for the navigator
     * 
     * @param fesaDocument fec or instance document, as defined in {@link #prepare(FesaDocument)}
     * @return custom server properties to be added to the navigator launching file
     */
    protected Properties getServerProperties(FesaDocument fesaDocument) {
        // default server properties
        return new Properties();
    }

}
