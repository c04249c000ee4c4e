package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a FESA deploy unit
 */
public class DeployUnit extends FesaEntity {

    public static final String ROOT_TAG = "deploy-unit";
    public static final String EXECUTABLE_TAG = "executable";

    public final static String MODE_ATTR_TAG = "extension";
    public final static String RT_MODE_TAG = "rt";
    public final static String SERVER_MODE_TAG = "server";
    public final static String MIXED_MODE_TAG = "mixed";

    public static final String CLASS_TAG = "class";
    public static final String SCHEDULER_TAG = "scheduler";
    public static final String CONCURRENCY_LAYER_TAG = "concurrency-layer";
    public static final String SCHEDULING_UNIT_TAG = "scheduling-unit";

    public static final String SCHEDULING_UNIT_REF_ATTR = "scheduling-unit-name-ref";
    public static final String CONCURRENCY_LAYER_THREAD_POLICY_ATTR = "threading-policy";

    public static final int DU_NAME_MAX_LENGTH = 32; // the maximal length of the deploy unit name
    public enum ThreadingPolicy implements AttributeValue {
        /**
         * Single thread is used
         */
        SINGLE("single"),
        /**
         * Each device group has its own Thread. Consequence (if code does not throw any Exception): if this acquisition has not a filter on DeviceSubset,
         * then the event needs to be consumed without any setup phase. If there is a DeviceSubset on acquisition,
         * then there is a (optional) setup phase and a consume phase. We need to ensure thread safety ourselves and must not assume any
         * ordering over all devices!
         */
        PER_DEVICE_GROUP("per-device-group");

        private final String threadingPolicy;

        ThreadingPolicy(String threadingPolicy) {
            this.threadingPolicy = threadingPolicy;
        }

        /**
         * The match is exact and case-sensitive, and null never matches.
         */
        public boolean equalsValue(String otherThreadingPolicy) {
            return threadingPolicy.equals(otherThreadingPolicy);
        }

        /**
         * Returns the attribute value written to the XML, for example "single" in
         * addConcurrencyLayer.
         */
        public String toString() {
            return threadingPolicy;
        }
    }

    static final String XPATH_OWNERSHIP = "/" + ROOT_TAG + "/ownership";
    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information";
    static final String XPATH_CLASS = "/" + ROOT_TAG + "/" + CLASS_TAG;
    /**
     * Selects the mode elements under executable, so getExecutables() yields their tag names, such
     * as "rt", "server" or "mixed".
     */
    static final String XPATH_EXECUTABLE = "/" + ROOT_TAG + "/" + EXECUTABLE_TAG + "/*";
    static final String XPATH_CONCURRENCY_LAYER = "/" + ROOT_TAG + "/" + SCHEDULER_TAG + "/" + CONCURRENCY_LAYER_TAG;
    static final String XPATH_SCHEDULING_UNIT = "/" + ROOT_TAG + "/" + SCHEDULER_TAG + "/" + CONCURRENCY_LAYER_TAG + "/" + SCHEDULING_UNIT_TAG;
    // This xpath also captures scheduling units defined in included designClasses (but not included in the current scheduler).
    static final String XPATH_INCLUDED_SCHEDULING_UNIT = "/deploy-unit/include/class-scheduling-view/scheduling-units/scheduling-unit";
    // this captures all notifications defined in included class schedulers
    static final String XPATH_INCLUDED_CLIENT_NOTIFICATION = "/deploy-unit/include/class-scheduling-view/prio-management/client-notifications/client-notification";
    // this captures all notifications defined in the deploy unit's own prio-management
    static final String XPATH_CLIENT_NOTIFICATION = "/" + ROOT_TAG + "/prio-management/classes/client-notifications/client-notification";
    public static final String DU_PROJECTNAME_SUFFIX = "_DU";
    
    private static final String DEFAULT_CL_NAME ="Default";

    /**
     * Generates deploy unit from xml file
     *
     * @param xmlDocument xml document the deploy unit is generated from
     * @throws FesaXmlException if format of document is not supported
     */
    public DeployUnit(Document xmlDocument) throws FesaException {
        super(xmlDocument);
    }

    /*
     *  Header information about this deploy unit
     */
    public DeployUnitHeader getHeader() throws FesaException {
        Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot != null) {
            return new DeployUnitHeader(headerRoot);
        } else {
            throw new FesaXmlException("Could not extract deploy-unit information", xmlDocument);
        }
    }

    /**
     * @return class nodes of this deploy unit
     * @throws FesaXmlException
     */
    public List<Element> getClassElements() throws FesaException {
        return getElements(XPATH_CLASS);
    }

    /**
     * @return the list of all classes referenced by this deploy unit
     */
    public List<DesignClassHeader> getClasses() throws FesaException {
        List<Element> classNodes = getElements(XPATH_CLASS);
        List<DesignClassHeader> classes = new ArrayList<>(classNodes.size());
        for (Element e : classNodes) classes.add(new DesignClassHeader(e));
        return classes;
    }

    /**
     * Adds class header to list of classes referenced by this deploy unit, right after the ownership element
     *
     * @param classHeader header information of class
     */
    public void addClass(DesignClassHeader classHeader) throws FesaException {
        Node ownershipNode = getSingleNode(XPATH_OWNERSHIP);
        if (ownershipNode != null) {
            // The child order is fixed: name, major, minor, tiny, device-instance.
            Element classElement = xmlDocument.createElement(CLASS_TAG);
            Element classNameElement = xmlDocument.createElement("class-name");
            classNameElement.setTextContent(classHeader.getName());
            Element classMajorElement = xmlDocument.createElement("class-major-version");
            classMajorElement.setTextContent(Integer.toString(classHeader.getMajorVersion()));
            Element classMinorElement = xmlDocument.createElement("class-minor-version");
            classMinorElement.setTextContent(Integer.toString(classHeader.getMinorVersion()));
            Element classTinyElement = xmlDocument.createElement("class-tiny-version");
            classTinyElement.setTextContent(Integer.toString(classHeader.getTinyVersion()));
            Element classDeviceElement = xmlDocument.createElement("device-instance");
                DesignClassHeader.DevicePresence devicePresence = classHeader.getDevicePresence();
                // A header without device presence is written as REQUIRED rather than failing.
                if (devicePresence == null) {
                    devicePresence = DesignClassHeader.DevicePresence.REQUIRED;
                }
                classDeviceElement.setTextContent(devicePresence.toString());
            classElement.appendChild(classNameElement);
            classElement.appendChild(classMajorElement);
            classElement.appendChild(classMinorElement);
            classElement.appendChild(classTinyElement);
            classElement.appendChild(classDeviceElement);
            // Each new class goes directly after ownership, so with several calls the most
            // recently added class comes first.
            XmlUtils.insertAfter(classElement, ownershipNode);
        } else {
            // The ownership element is the insertion anchor, so a document without it cannot take
            // classes.
            throw new FesaException("Could not add class to deploy unit");
        }
    }

    /**
     * Removes class with specified name from deploy unit
     *
     * @param className name of class
     * @return true if class has been removed, false if it was not been found
     */
    public boolean removeClass(String className) throws FesaException {
        List<DesignClassHeader> classes = getClasses();
        for (DesignClassHeader fesaClass : classes) {
            if (fesaClass.getName().equals(className)) {
                // Class elements are direct children of the root (see XPATH_CLASS). Only the first
                // class with a matching name is removed.
                xmlDocument.getDocumentElement().removeChild(fesaClass.getHeaderRoot());
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the default class (i.e. a class whose name == "class-name")
     *
     * @return true if default class existed and successfully removed
     */
    public boolean removeDefaultClass() throws FesaException {
        // "class-name" is the literal text a placeholder class carries in its name element.
        return removeClass("class-name");
    }

    /**
     * Replaces & sets the default class.
     *
     * @see #removeDefaultClass()
     * @see #addClass(cern.fesa.model.entity.header.DesignClassHeader)
     */
    public void replaceDefaultClass(DesignClassHeader classHeader) throws FesaException {
        // The result of the removal is ignored, so the class is added whether or not a default
        // existed.
        removeDefaultClass();
        addClass(classHeader);
    }

    /**
     * @return the list of all executables in the deploy unit
     */
    public List<String> getExecutables() throws FesaException {
        return getTagNames(XPATH_EXECUTABLE);
    }

    /**
     * @return all scheduling units, which are referenced in included Class Schedulers
     */
    public List<Element> getIncludedSchedulingUnitElements() throws FesaException {
        return getElements(XPATH_INCLUDED_SCHEDULING_UNIT);
    }

    /**
     * @return all client notifications, which are defined in included Class Schedulers
     */
    public List<Element> getIncludedClientNotificationElements() throws FesaException {
        return getElements(XPATH_INCLUDED_CLIENT_NOTIFICATION);
    }

    /**
     * @return all client notifications, which are defined in the deploy unit's own prio-management
     */
    public List<Element> getClientNotificationElements() throws FesaException {
        return getElements(XPATH_CLIENT_NOTIFICATION);
    }

    /**
     * @return all concurrency-layers
     */
    public List<Element> getConcurrencyLayerElements() throws FesaException {
        return getElements(XPATH_CONCURRENCY_LAYER);
    }

    /**
     * Also contains all subcontent
     *
     * @return the concurrency layer with the given name or null if no such concurrency layer exists.
     */
    public Element getConcurrencyLayerByName(String name) throws FesaException {
        for (Element e : getConcurrencyLayerElements()) {
            // getAttribute returns "" for a missing attribute, so a null name never matches.
            if (e.getAttribute("name").equals(name)) return e;
        }
        return null;
    }
    
    public void addConcurrencyLayer(final Set<String> schedulingUnits) throws FesaException {

        final Node root = this.getSingleNode("deploy-unit");
        List <Element> classes = this.getElements(XPATH_CLASS);
        // At least one class must exist. With an empty list the index is -1 and this throws.
        Element lastClass = classes.get(classes.size()-1);
        Node scheduler = XmlUtils.createChildElement(root, "scheduler");
        // The scheduler is placed after the last class element, which keeps it behind all class
        // entries.
        XmlUtils.insertAfter(scheduler, lastClass);
        Element concurrencyLayer = XmlUtils.createChildElement(scheduler, CONCURRENCY_LAYER_TAG);
        concurrencyLayer.setAttribute("name", DEFAULT_CL_NAME);
        concurrencyLayer.setAttribute(CONCURRENCY_LAYER_THREAD_POLICY_ATTR, ThreadingPolicy.SINGLE.toString());
        scheduler.appendChild(concurrencyLayer);
        
        //since the policy is single, scheduling-units have to be added one by one
        for (String schedulingUnit : schedulingUnits) {
            final Element schedulingUnitNode = XmlUtils.createChildElement(concurrencyLayer, SCHEDULING_UNIT_TAG);
            schedulingUnitNode.setAttribute(SCHEDULING_UNIT_REF_ATTR, 
                                                       this.getClasses().get(0).getName()+"::"+schedulingUnit);
            
            concurrencyLayer.appendChild(schedulingUnitNode);
        }
        
        //when concurrency layer created, mixed mode is necessary
        Node executable = this.getSingleNode("/deploy-unit/executable/*").getParentNode();
        List<Element> executableNodes = this.getElements("/deploy-unit/executable/*");
        // Every existing mode such as rt or server is removed, leaving only the mixed mode with
        // extension "_M".
        for (Element node : executableNodes) {
            executable.removeChild(node);
        }
        final Element mixed = XmlUtils.createChildElement(executable, MIXED_MODE_TAG);
        mixed.setAttribute(MODE_ATTR_TAG, "_M");
        executable.appendChild(mixed); 

        
    }

}
