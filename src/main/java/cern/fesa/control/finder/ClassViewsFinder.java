package cern.fesa.control.finder;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The goal of this class is to find the different XML Views available for any given class.
 */
public class ClassViewsFinder {
    
    /**
     * List which views are possible that we try to fetch. 
     */
    public static enum ViewType {
        SCHEDULING,
        INHERITED,
        COMPOSED,
        ASSOCIATED
    }
    
    private static final String INHERITED_VIEW = "InheritedView.xml";
    private static final String COMPOSED_VIEW = "ComposedView.xml";
    private static final String ASSOCIATED_VIEW = "AssociatedView.xml";
    private static final String SCHEDULING_VIEW = "SchedulingView.xml";

    /**
     * Relative path inside a local class project where generated views live, for example
     * "/generated/xml/" on Unix.
     */
    private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml" + File.separator;
    private static final String HELP = "Check if class is either released or locally synchronized with proper version";

    /**
     * Return a {@code File} object representing the view of the class with the given name and version.
     * The view type is indicated by the {@link ViewType} enumeration value viewType.
     *
     * @param workspace the project under development
     * @param header the design class design
     * @param viewType the type of view. 
     * @return the XML file
     * @throws cern.fesa.model.exception.FesaException unable to find the view file
     */
    public static File getView(File workspace, Header header, ViewType viewType) throws FesaException {
        
        Version classVersion = header.getVersion();
        String className = header.getName();
        
        // The file name is the class name followed by the view suffix, so the view type is always
        // chosen by its file name.
        String fileName = className;
        
        switch(viewType) {
            case SCHEDULING:
                fileName += SCHEDULING_VIEW;
                break;
            case ASSOCIATED:
                fileName += ASSOCIATED_VIEW;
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
                
        // Both lookups always run, even when the local class is found and the released one is not
        // used.
        FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedClass = ClassProjectLocator.getReleasedClass(className, classVersion);

        File external = null;
        
        //1. Look first for local xml file
        if (localClass != null) {
            // A local class wins over a released class of the same name and version. The returned
            // file is not checked for existence, so a local class that was never synchronized
            // yields a path to a missing file.
            external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
        
        //2. If no such file, then look into released xml file
        } else if (releasedClass != null) {
            File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
            // Released views are stored under the release location, then the class name, then the
            // version, for example release/MyClass/1.0.0/MyClassInheritedView.xml.
            external = new File(releaseLocation, className + File.separator + classVersion + File.separator + fileName);
        
        //3. If neither is possible then we fail
        } else {
            // The header root is passed on so the error can point to the element in the XML that
            // declares the class.
            throw new FesaXmlException("Class " + className + " v" + classVersion +  " not found. " + HELP, header.getHeaderRoot());
        }
        return external;
    }
    
    /**
     * Return a sorted set of properties (String) subscribable by the classes associated with the given design class.
     * In other words all available properties on a class provided through the associatedView.
     * The set is sorted alphabetically. 
     * 
     * @param design the given FESA class design
     * @param workspaceRoot root workspace where we search local classes
     * @return sorted set of subscribing properties
     *
     * @throws FesaXmlException unable to find associated class
     */
    public static SortedSet<String> getAssociatedClassProps(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;
        List<DesignClassHeader> associations = design.getAssociations();
        // A TreeSet keeps the names alphabetical and drops a property name offered by more than
        // one associated class.
        SortedSet<String> associatedClassProps = new TreeSet<>();
        for (DesignClassHeader associatedHeader :associations) {
            // Unlike getView, this lookup accepts local or released classes through the same call.
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion(), true, true);
            if (associatedDoc !=null) {
                associatedDesign = (DesignClass)associatedDoc.read();
                // The associated class's own name is passed, so the properties are the ones that
                // class exposes to subscribers.
                associatedClassProps.addAll(associatedDesign.getSubscribableProperties(associatedHeader.getName()));
            } else {
                // The first missing associated class aborts the whole call, and properties
                // gathered so far are discarded.
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }
        return associatedClassProps;

    }
}
