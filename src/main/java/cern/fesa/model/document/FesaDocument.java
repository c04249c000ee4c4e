package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Read/write representation of an xml FESA file. An FesaDocument knows the type of file it represents
 * (design class, deploy unit, ...), and the xml data it contains. Use {@link #read()} and
 * {@link #write(FesaEntity)} to read and write in the file.
 */
public class FesaDocument extends File {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaDocument.class);

    /**
     * Extension of design class ".design"
     */
    public static final String DESIGN_CLASS_EXTENSION = ".design";
    /**
     * Extension of deploy unit ".deploy"
     */
    public static final String DEPLOY_UNIT_EXTENSION = ".deploy";
    /**
     * Extension of instantiation class ".instance"
     */
    public static final String INSTANTIATION_EXTENSION = ".instance";
    /**
     * Extension of documentation class ".xmldoc"
     */
    public static final String DOCUMENTATION_CLASS_EXTENSION = ".xmldoc";
    /**
     * Matches a valid FESA file
     */
    public static final String FESA_DOCUMENT_EXTENSION_REGEX = "([A-Za-z0-9_-]|\\.)+\\.(design|deploy|instance|xmldoc|subset|deploysubset|instancesubset)";

    public static final String SUBSET_CLASS_EXTENSION = ".subset";
    private static final long serialVersionUID = 1L;

    /**
     * Holds the last parsed DOM of this file. It is handed out only as deep clones, so callers
     * never share or change it.
     */
    private Document cache;
    /**
     * -1 means nothing has been loaded yet. It is below any lastModified() value, including the 0
     * reported for a missing file, so the first read() always parses.
     */
    private long cacheStamp = -1;

    /**
     * Milliseconds the Makefile must be newer than this document before the document counts as
     * synchronized.
     */
    private final int SYNCHRONIZE_DELAY = 5000;

    public FesaDocument(URI uri) {
        super(uri);
        cache = null;
        cacheStamp = -1;
    }

    public FesaDocument(String parent, String child) {
        super(parent, child);
    }

    public FesaDocument(String pathname) {
        super(pathname);
    }

    public FesaDocument(File parent, String child) {
        super(parent, child);
    }

    public FesaDocument(File file) {
        super(file.toURI());
    }

    /*
     * Type of FESA file
     */
    /**
     * Is this a design class (extension: .design)
     */
    public boolean isDesignClass() {
        return this.getName().endsWith(DESIGN_CLASS_EXTENSION);
    }

    /**
     * Is this is deploy unit (extension: .deploy)
     */
    public boolean isDeployUnit() {
        return this.getName().endsWith(DEPLOY_UNIT_EXTENSION);
    }

    /**
     * Is this is an instantiation class (extension: .instance)
     */
    public boolean isInstantiationClass() {
        return this.getName().endsWith(INSTANTIATION_EXTENSION);
    }

    /**
     * Is this is an documentation class (extension: .xmldoc)
     */
    public boolean isDocumentationClass() {
        return this.getName().endsWith(DOCUMENTATION_CLASS_EXTENSION);
    }

    /**
     * Reads the document of this file and returns it
     *
     * @return entity read in the document
     * @throws FesaXmlException if the file could not be parsed
     * @throws FesaException    if file has not been found or could not be read
     */
    public FesaEntity read() throws FesaException {
        try {
            // The file is parsed again only when its modification time is later than the last load
            // or write. A missing file reports 0, so after one load it keeps returning the cached
            // content.
            if(lastModified() > cacheStamp)
            {
                LOGGER.debug("Reading xml file {}", this.getName());
                // The stamp is the file's own, taken before parsing, so a change made meanwhile is
                // read next time.
                long stamp = lastModified();
                cache = XmlUtils.buildDocument(this);
                cacheStamp = stamp;
            }
            // The clone lets callers edit the returned entity without changing the cache that
            // later reads rely on.
            return FesaEntityFactory.newFesaEntity((Document)cache.cloneNode(true));
        } catch (SAXException e) {
            throw new FesaXmlException("File " + this.getName() + " could not be parsed: " + e.getMessage(), e);
        } catch (ParserConfigurationException | IOException e) {
            throw new FesaException(e.getMessage(), e);
        }
    }

    /**
     * Write entity to this fesa file
     *
     * @param entity entity to be written in this document
     * @throws FesaException if the document could not be written
     */
    public void write(FesaEntity entity) throws FesaException {
        if (entity == null) throw new IllegalArgumentException("Could not write null entity");
        try {
            LOGGER.debug("Writing xml file {}", this.getName());
            // The cache holds a clone of what was written, so later edits to the entity do not
            // leak into it.
            XmlUtils.writeDocument(this, entity.getXmlDocument());
            this.cache = (Document)entity.getXmlDocument().cloneNode(true);
            // The stamp is taken from the written file itself, so the next read() reuses the cache
            // instead of parsing the file just written.
            cacheStamp = lastModified();
        } catch (TransformerException e) {
            throw new FesaXmlException("Could not write document to file " + this.getName() + ": " + e.getMessage(), e);
        } catch (TransformerFactoryConfigurationError e) {
            throw new FesaException(e.getMessage(), e);
        }
    }


    /**
     * @return For design classes, deploy units and documentation classes return the virtual-dev root directory.
     * For instantiation classes return the instantiation root directory.
     */
    public File getProjectPath() {
        // Requires at least two ancestor directories, or four for instantiation files. Otherwise
        // getParentFile() returns null and this throws. Example: /r/p/src/X.design gives /r/p, and
        // /r/p/q/s/t/X.instance gives /r/p.
        File project = getParentFile().getParentFile();

        if(isInstantiationClass()) {
            project = project.getParentFile().getParentFile();
        }
        return project;
    }
    /**
     * @return true if this fesa document is synchronized with the FESA Makefile
     */
    public boolean isSynchronized() {
        File makefile = new File(getProjectPath(), "Makefile");
        if (makefile.exists()) {
            long makefileModificationTime = makefile.lastModified();
            long designModificationTime = this.lastModified();

            // Example: a document modified at 1000000 ms needs a Makefile modified after 1005000
            // ms. An equal or closer time returns false.
            return (makefileModificationTime > designModificationTime + SYNCHRONIZE_DELAY);
        }
        else {
            return false;
        }
    }

    /**
     * Forces the next {@link #read()} to reload the file.
     */
    public void invalidateCache() {
        // -1 is below every lastModified() value, so the next read() parses the file.
        cacheStamp = -1;
    }

}
