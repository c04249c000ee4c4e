/*
 * Repairs a document's entity in memory and, through fix(FesaDocument), on disk. It rebuilds the
 * XInclude list of external view files and points the schema at the one matching the entity's kind
 * and version. It also refreshes deploy-unit class header paths, generates missing element IDs and
 * calls a lab-specific hook. Each step reports whether it changed the entity, and the flags are
 * OR-ed so the document is written only when dirty. Referenced classes are looked up first in the
 * local workspace and then among released classes. Failures come back as a FixResult carrying a
 * FesaDocumentError rather than being thrown.
 */
package cern.fesa.control.validation;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DocumentationClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentFixer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentFixer.class);

    /**
     * Describes the results of {@link DocumentFixer#fix(FesaDocument)}
     * 
     */
    public class FixResult {
        /**
         * True only from the in-memory fix when something changed; fix(FesaDocument) replaces the
         * result with a clean one after writing.
         */
        public final boolean dirty;
        /**
         * Null on success, which is exactly what isOk() tests.
         */
        public final FesaDocumentError error;

        private FixResult(boolean dirty) {
            this.dirty = dirty;
            this.error = null;
        }

        /**
         * XML exceptions keep their own error details; any other exception becomes an ERROR-level
         * message built from its text.
         */
        private FixResult(Exception e) {
            this.dirty = false;
            if (e instanceof FesaXmlException) {
                this.error = new FesaDocumentError((FesaXmlException) e);
            } else {
                this.error = new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, "Could not fix document: " + e.getMessage());
            }
        }

        public boolean isOk() {
            return error == null;
        }
    }

    /**
     * The kinds of included views
     *
     */
    private enum ViewType {
        /**
         * Each view type selects the file-name suffix that appendInclude adds to the class name.
         */
        SCHEDULING, 
        INHERITED,  
        COMPOSED,
        ASSOCIATED  
    }
    /**
     * Version range in which IDs are enabled
     */
    private static final VersionRange ID_PROMOTION_RANGE = ServiceLocator.getService(VersionManager.class).getEnabledIdVersionRange();

    /**
     * Local view location from a project top directory directory
     */
    private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml" + File.separator;

    /**
     * View file names are the class name plus one of these suffixes, e.g. a class Foo gives
     * FooInheritedView.xml.
     */
    private static final String INHERITED_VIEW = "InheritedView.xml";
    private static final String COMPOSED_VIEW = "ComposedView.xml";
    private static final String ASSOCIATED_VIEW = "AssociatedView.xml";
    private static final String SCHEDULING_VIEW = "SchedulingView.xml";

    /**
     * Each generated include is an XInclude element that declares its namespace on itself and
     * whose href is the absolute path of the view file.
     */
    private static final String INCLUDE_TAG = "xi:include";
    private static final String INCLUDE_XMLNS = "xmlns:xi";
    private static final String INCLUDE_XMLNS_VALUE = "http://www.w3.org/2001/XInclude";
    private static final String INCLUDE_HREF = "href";

    /**
     * Appended to every "class not found" and "external document not found" message.
     */
    private static final String HELP = "Check if class is either released or locally synchronized with proper version";

    // IDs
    private static final String STAMP_READABLE_FORMAT = "yyMMddHHmmss";
    /**
     * Static, so shared by all instances: IDs generated within the same second stay distinct
     * across calls for the life of the process.
     */
    private static String previousStamp;
    private static int index = 0;

    /**
     * Fixes the {@link FesaDocument} in parameter. Modifications are written back on disk.
     * 
     * @param fesaDocument
     * @return
     */
    public FixResult fix(FesaDocument fesaDocument) {
        FixResult result;
        try {
            FesaEntity entity = fesaDocument.read();
            // The document's parent directory becomes parentDir, from which fixIncludes climbs two
            // levels to reach the workspace.
            result = fix(entity, fesaDocument.getParentFile());
            if (result.dirty) {
                fesaDocument.write(entity);
                // After a successful write the result is reported clean, since the disk now
                // matches memory.
                result = new FixResult(false);
            }
        } catch (Exception e) {
            result = new FixResult(e);
        }
        // On error the cached entity may hold partial in-memory edits, so the cache is dropped and
        // the next read starts from disk.
        if (!result.isOk()) {
            fesaDocument.invalidateCache();
        }
        return result;
    }

    /**
     * Fixes the {@link FesaEntity} in parameter in memory. Modifications are not written back on disk. This method is used when the
     * {@link FesaDocument} is not available.
     * 
     * @param entity
     * @param parentDir
     * @return the result, dirty if modifications where made on the entity
     */
    public FixResult fix(FesaEntity entity, File parentDir) {
        try {
            boolean dirty = false;
            // The non-short-circuit OR runs every step even after an earlier one has dirtied the
            // entity. An exception stops the remaining steps but keeps earlier in-memory edits.
            dirty |= fixIncludes(entity, parentDir);
            dirty |= fixIds(entity);
            dirty |= fixLabSpecific(entity);
            return new FixResult(dirty);
        } catch (Exception e) {
            return new FixResult(e);
        }
    }

    /**
     * Hook for lab specific fixes. Does nothing by default.
     * 
     * @param entity
     * @throws FesaException
     * @return <b>true</b> if modifications where made on the entity
     */
    protected boolean fixLabSpecific(FesaEntity entity) throws FesaException {
        // Subclasses override this to add fixes; returning true makes fix(FesaDocument) write the
        // document.
        return false;
    }

    /**
     * Generates new IDs where needed
     * 
     * @param entity
     * @return <b>true</b> if modifications where made on the entity
     * @throws FesaException
     */
    private boolean fixIds(FesaEntity entity) throws FesaException {
        boolean dirty = false;
        // IDs are generated only for documents whose version lies in the enabled-ID range, and
        // only for design classes and deploy units.
        if (ID_PROMOTION_RANGE.contains(entity.getFesaVersion())) {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                dirty |= generateMissingIds(design.getPropertyElements());
                dirty |= generateMissingIds(design.getItemElements());
                dirty |= generateMissingIds(design.getLogicalEventElements());
                dirty |= generateMissingIds(design.getEventSourceElements());
                dirty |= generateMissingIds(design.getCustomEventElements());
                dirty |= generateMissingIds(design.getFieldElements());
                dirty |= generateMissingIds(design.getHwdAddressFieldElements());
                dirty |= generateMissingIds(design.getCustomTypeElements());
                dirty |= generateMissingIds(design.getEnumItemElements());
                dirty |= generateMissingIds(design.getStateEnumCustomStateElements());
                dirty |= generateMissingIds(design.getStructItemElements());
            } else if (entity instanceof DeployUnit) {
                DeployUnit deploy = (DeployUnit) entity;
                dirty |= generateMissingIds(deploy.getConcurrencyLayerElements());
            }
        }
        return dirty;
    }

    private boolean generateMissingIds(List<Element> elements) {
        boolean dirty = false;
        // DOM getAttribute returns an empty string for an absent attribute, so a missing id and an
        // empty id are both filled in.
        for (Element e : elements) {
            String id = e.getAttribute("id");
            if (id.isEmpty()) {
                dirty = true;
                // IDs take the form _<yyMMddHHmmss>_<index>. Three elements stamped in the same
                // second get indexes 0, 1 and 2, and the index restarts at 0 when the second
                // changes.
                String stamp = TimeUtils.getTime(STAMP_READABLE_FORMAT);
                if (stamp.equals(previousStamp)) {
                    index++;
                } else {
                    previousStamp = stamp;
                    index = 0;
                }
                e.setAttribute("id", "_" + stamp + "_" + index);
            }
        }
        return dirty;
    }

    /**
     * Generates a proper set of view links according to the {@link DesignClass} the {@link DeployUnit} declaration.
     * Will reset the schema to point to the pluggin one.
     * 
     * @param entity
     * @param parentDir
     * @return <b>true</b> if modifications where made on the entity
     * @throws FesaException
     */
    private boolean fixIncludes(FesaEntity entity, File parentDir) throws FesaException {
        LOGGER.debug("Fixing includes for {}", entity.getName());
        boolean dirty = false;
        Document doc = entity.getXmlDocument();
        // Workspace
        File workspace = parentDir.getParentFile().getParentFile();
        Version fesaVersion = entity.getFesaVersion();

        // Node to read
        Node includeNode = doc.createElement("include");
        if (entity instanceof DesignClass) {
            DesignClass design = (DesignClass) entity;
            // Schema
            try{
                // ResourceLocator signals a missing schema for this version with
                // NoSuchElementException; it is rethrown as a FesaException, which FixResult turns
                // into an error.
                File schema = ResourceLocator.getInstance().getDesignClassSchema(fesaVersion);
                dirty |= fixSchema(design,schema);
            }catch(NoSuchElementException e){
                throw new FesaException("Schema not found");
            }

            // Inheritance
            Header inheritance = design.getInheritance();
            if (inheritance != null) {
                // The inherited class contributes its inherited view and each composed class its
                // composed view; a class found neither locally nor released fails the fix.
                appendInclude(includeNode, workspace, inheritance, fesaVersion, ViewType.INHERITED);
            }
            // composed classes
            List<DesignClassHeader> compositions = design.getCompositions();
            for (DesignClassHeader h : compositions) {
                appendInclude(includeNode, workspace, h, fesaVersion, ViewType.COMPOSED);
            }
            // Association
            List<DesignClassHeader> associations = design.getAssociations();
            for (DesignClassHeader h : associations) {
                // A null include node means associated classes are only checked for existence,
                // locally or as a release; they add no include element.
                appendInclude(null, workspace, h, fesaVersion, ViewType.ASSOCIATED);
            }
            dirty |= fixIncludeNode(design, includeNode);
        } else if (entity instanceof DeployUnit) {
            DeployUnit deploy = (DeployUnit) entity;
            // Schema
            try{
                File schema = ResourceLocator.getInstance().getDeployUnitSchema(fesaVersion);
                dirty |= fixSchema(deploy,schema);
            }catch(NoSuchElementException e){
                throw new FesaException("Schema not found");
            }
            // includes
            List<DesignClassHeader> classes = deploy.getClasses();
            for (DesignClassHeader h : classes) {
                // Each deployed class contributes its scheduling view and, for versions before
                // 4.0.0, its associated view; fixClassPath also refreshes the header's path.
                appendInclude(includeNode, workspace, h, fesaVersion, ViewType.SCHEDULING);
                appendInclude(includeNode, workspace, h, fesaVersion, ViewType.ASSOCIATED);
                dirty |= fixClassPath(h, workspace);
            }
            dirty |= fixIncludeNode(deploy, includeNode);
        } else if (entity instanceof InstantiationClass) {
            // Instantiation documents use a generated schema: three levels above parentDir is the
            // project, and the file is generated/xml/<parentDir name>-InstantiationSchemaFEC.xsd
            // under it.
            File project = parentDir.getParentFile().getParentFile().getParentFile();
            File schema = new File(project,"generated"+File.separator+"xml"+File.separator+parentDir.getName()+"-InstantiationSchemaFEC.xsd");
            dirty |= fixSchema(entity,schema);
            if(!schema.exists()){
                throw new FesaException("Schema "+schema+" not found");
            }
        } else if (entity instanceof DocumentationClass) {
            try{
                File schema = ResourceLocator.getInstance().getDocumentationClassSchema(fesaVersion);
                dirty |= fixSchema(entity,schema);
            }catch(NoSuchElementException e){
                throw new FesaException("Schema not found");
            }
        }
        return dirty;
    }
    
    /**
     * 
     * @param entity
     * @param schema
     * @return <b>true</b> if modifications where made
     * @throws FesaException
     */
    private boolean fixSchema(FesaEntity entity,File schema) throws FesaException{
        boolean dirty = false;
        File currentSchema = null;
        try{
            // A schema that cannot be read is treated as absent, so the expected one is always set
            // in that case.
            currentSchema = entity.getSchema();
        }catch(FesaException e){
        }
        // File.equals compares abstract paths, so the same file reached through a different path
        // string also counts as a change and is replaced.
        if(!schema.equals(currentSchema)){
            entity.setSchema(schema);
            dirty = true;
        }
        return dirty;
    }

    /**
     * Sets the new includeNode if it differs from the current one
     * 
     * @param entity
     * @param includeNode
     * @return true if the include node has changed
     * @throws FesaException
     */
    private boolean fixIncludeNode(FesaEntity entity, Node includeNode) throws FesaException {
        boolean dirty = false;
        // Look for differences
        Node currentIncludeNode = entity.getIncludeNode();
        // With no current include node, an empty computed node is not a change, so entities
        // without references stay clean.
        if (currentIncludeNode == null) {
            if (includeNode.hasChildNodes()) {
                dirty = true;
            }
        } else {
            // Compare element children one by one. It's not possible to compare blind XML before and
            // after because tab indentations and \n etc.
            // compare sequentialy. It might be better to try to match them at best
            for (int i = 0; !dirty; i++) {
                Element includeItem = XmlUtils.getChildElement((Element) includeNode, i);
                Element currentItem = XmlUtils.getChildElement((Element) currentIncludeNode, i);
                if (includeItem == null && currentItem == null) {
                    break;
                }
                dirty = includeItem == null || currentItem == null
                        || !includeItem.getAttribute(INCLUDE_HREF).equals(currentItem.getAttribute(INCLUDE_HREF));
            }
        }

        if (dirty) {
            // The whole include node is replaced, not merged with the current one.
            entity.setIncludeNode(includeNode);
        }
        return dirty;
    }

    /**
     * Appends include element to the includeNode. Will check for the included document to exist both in released and local views
     * 
     * @param includeNode
     * @param workspace
     * @param header
     * @param fesaVersion
     * @param viewType
     * @throws FesaException
     */
    private void appendInclude(Node includeNode, File workspace, Header header, Version fesaVersion, ViewType viewType)
            throws FesaException {
        Version classVersion = header.getVersion();
        String className = header.getName();

        // External file
        String fileName = className;
        // For ASSOCIATED at 4.0.0 or later no suffix is added, but that file is never included
        // anyway.
        switch (viewType) {
            case SCHEDULING:
                fileName += SCHEDULING_VIEW;
                break;
            case ASSOCIATED:
                if(fesaVersion.lowerThan(new Version("4.0.0"))) {
                    fileName += ASSOCIATED_VIEW;
                }
                break;
            case COMPOSED:
                fileName += COMPOSED_VIEW;
                break;
            case INHERITED:
                fileName += INHERITED_VIEW;
                break;
            default:
                break;
        }

        // local
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);
        File external = null;
        // A local project with the same name and version wins over a release. Released views sit
        // under <release location>/<class>/<version>/.
        if (localClass != null) {
            external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
        } else if(releasedClass != null) {
            File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
            external = new File(releaseLocation, className + File.separator + classVersion + File.separator + fileName);
        } else {
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
        }

        if (includeNode != null) {
            // From 4.0.0 on, associated views are not included; the lookup above has still checked
            // that the class exists.
            if (viewType == ViewType.ASSOCIATED && fesaVersion.greaterOrEqual(new Version("4.0.0"))) {
                external = null;
            }
            if (external != null) {
                // The include is added only if the view file exists now. A missing file fails the
                // fix, and the header's XML node is attached to locate the error.
                if (!external.exists()) {
                    throw new FesaXmlException("External document " + external.getName() + " for " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
                }
                LOGGER.trace("Including file {}", external.getAbsolutePath());
                Document doc = includeNode.getOwnerDocument();
                Element include = doc.createElement(INCLUDE_TAG);
                include.setAttribute(INCLUDE_XMLNS, INCLUDE_XMLNS_VALUE);
                include.setAttribute(INCLUDE_HREF, external.getAbsolutePath());
                includeNode.appendChild(include);
            }
        }
    }

    private final VersionRange ASSOCIATION_VERSIONRANGE = new VersionRange(Version.createVersionNoCheck(2, 0, 0), Version.createVersionNoCheck(3, 1, 0));

    private boolean skipExternal(Version fesaVersion, ViewType viewType) {
        return viewType == ViewType.ASSOCIATED && !ASSOCIATION_VERSIONRANGE.contains(fesaVersion);
    }

    /**
     * Guess the right path
     * 
     * @param header
     * @param workspace
     * @return <b>true</b> if the path is set
     * @throws FesaException
     */
    private boolean fixClassPath(DesignClassHeader header, File workspace) throws FesaException {
        boolean modified = false;
        String className = header.getName();
        Version classVersion = header.getVersion();
        String currentPath = header.getPath();

        // local
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);

        String path = null;
        // Local class paths are canonical where possible and fall back to the absolute path when
        // canonicalisation throws.
        if (localClass != null) {
            File pathFile = localClass.getProjectPath();
            try {
                path = pathFile.getCanonicalPath();
            } catch (IOException e) {
                path = pathFile.getAbsolutePath();
            }
        } else if (releasedClass != null) {
            // The binary path is joined to the class name without adding a separator, then
            // separator and version follow, e.g. "<binary path>Foo/<version>".
            path = ServiceLocator.getService(ReleaseManager.class).getClassBinaryPath() + className
                    + File.separator + classVersion;
        } else {
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
        }

        // The path is set only when it differs, so running the fix again on a fixed document stays
        // clean.
        if (path != null && !path.equals(currentPath)) {
            header.setPath(path);
            modified = true;
        }

        return modified;
    }
}
