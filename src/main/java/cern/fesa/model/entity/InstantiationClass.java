package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.entity.header.InstantiationClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instantiation class
 */
public class InstantiationClass extends FesaEntity {

  /**
   * XML attributes and tags of instances.
   */
  public static final String ROOT_TAG = "instantiation-unit";
   
  /**
   * Attribute and tag names of device and timing configuration elements, which are read by other
   * code.
   */
  public static final String ID_REF_ATTR = "idref";

  public static final String DEVICE_ID_ATTR = "ID";
  
  public static final String TIMING_DOMAIN_TAG = "timingDomain";
  
  public static final String ACCELERATOR_TAG = "accelerator";

  public static final String ACCELERATOR_ZONE_TAG = "acceleratorZone";
  
  public static final String TIMING_DOMAIN_DATA_TAG = "timing-domain-data";

  public static final String TIMING_FIELD_XSD_TYPE = "TimingFieldNameType";

  /**
   * XPath expressions
   */
  public static final String XPATH_FEC_NAME = "/instantiation-unit/information/fec-name";
  public static final String XPATH_DU_NAME = "/instantiation-unit/information/deploy-unit-name";
  public static final String XPATH_DU_VERSION = "/instantiation-unit/information/deploy-unit-version";
  public static final String XPATH_INFORMATION = "/instantiation-unit/information";
  public static final String XPATH_CLASSES = "/instantiation-unit/classes";

  /**
   * XPath expressions for unit information and priority management
   */
  public static final String XPATH_SERVER_NAME = "/instantiation-unit/information/server-name";
  public static final String XPATH_TIMESTAMP = "/instantiation-unit/information/timestamp";
  public static final String XPATH_PRIO_MANAGEMENT_CLASS = "/instantiation-unit/prio-management/classes";

  /**
   * Tag names and xpath expressions to get values under the class tag
   */
  public static final String XPATH_TIMING_DOMAIN = "/instantiation-unit/classes/*/*/configuration/timingDomain";
  public static final String DEVICE_INSTANCE_TAG = "device-instance";
  public static final String GLOBAL_DEVICE_TAG = "global-instance";
  public static final String XPATH_DEVICE_PATTERN = String.format("/instantiation-unit/classes/*/%s[@name='%%s']", DEVICE_INSTANCE_TAG);
  public static final String XPATH_GLOBAL_DEVICE_PATTERN = String.format("/instantiation-unit/classes/*/%s[@name='%%s']", GLOBAL_DEVICE_TAG);
  public static final String XPATH_DEVICES = String.format("/instantiation-unit/classes/*/%s", DEVICE_INSTANCE_TAG);
  public static final String XPATH_GLOBAL_DEVICES = String.format("/instantiation-unit/classes/*/%s", GLOBAL_DEVICE_TAG);
  /**
   * XPath union of normal and global device instances, across all classes.
   */
  public static final String XPATH_ALL_DEVICES = XPATH_DEVICES + "|" + XPATH_GLOBAL_DEVICES;
  public static final String CLIENT_NOTIFICATION_THREADS_TAG = "client-notification-threads";

  /**
   * Create a instance entity document
   * @param xmlDocument XML entity
   */
  public InstantiationClass(Document xmlDocument) {
    super(xmlDocument);
  }
  
  /**
   * Return entity header
   * @return Entity header
   * @throws FesaException when error encountered
   */
  @Override
  public Header getHeader() throws FesaException {
    Element headerRoot = getSingleElement(XPATH_INFORMATION);
    if (headerRoot != null) {
      return new InstantiationClassHeader(headerRoot);
    } else {
      // The information section is required; without it no header accessor can work.
      throw new FesaXmlException("Could not extract instantiation class informations", xmlDocument);
    }
  }
  
  /**
   * Return FEC name
   * @return FEC name
   * @throws FesaException when fails
   */
  public String getFecName() throws FesaException {
    // retrieving FEC name node
    Node node = getSingleNode(XPATH_FEC_NAME);
    // When several fec-name nodes exist, only the first one found is used.
    if (node != null) {
      return node.getTextContent();
    } else {
      throw new FesaException("Could not find fec-name node");
    }
  }

  /**
   * @return Deploy unit name
   * @throws FesaException when fails
   */
  public String getDeployUnitName() throws FesaException {
    // retrieving deploy unit name node
    Node node = getSingleNode(XPATH_DU_NAME);
    if (node != null) {
      return node.getTextContent();
    } else {
      throw new FesaException("Could not find deploy-unit-name node");
    }
  }

  /**
   * @return Deploy unit version
   * @throws FesaException when fails
   */
  public String getDeployUnitVersion() throws FesaException {
    // retrieving deploy unit version name node
    Node node = getSingleNode(XPATH_DU_VERSION);
    if (node != null) {
      return node.getTextContent();
    } else {
      throw new FesaException("Could not find deploy-unit-version node");
    }
  }

  /**
   * @return Server name
   * @throws FesaException when fails
   */
  public String getServerName() throws FesaException {
    // retrieving server name node
    Node node = getSingleNode(XPATH_SERVER_NAME);
    if (node != null) {
      return node.getTextContent();
    } else {
      throw new FesaException("Could not find server-name node");
    }
  }

  /**
   * Return class names instantiated in this unit
   * @return Class names
   * @throws FesaException when fails
   */
  public List<String> getClassNames() throws FesaException {
    // Returns the tag names of the direct children of classes, so each class appears as an element
    // named after it.
    return getTagNames(XPATH_CLASSES + "/*");
  }

  /**
   * Set FEC name
   * @param fecName FEC name
   * @throws FesaException when fails
   */
  public void setFecName(String fecName) throws FesaException {
    // retrieving FEC name node
    Node node = getSingleNode(XPATH_FEC_NAME);
    if (node != null) {
      // The node must already exist; these setters never create missing information nodes.
      XmlUtils.setNodeValue(node, fecName);
    } else {
      throw new FesaException("Could not set instance FEC name");
    }
  }

  /**
   * Set Server name
   * @param serverName Server name
   * @throws FesaException when fails
   */
  public void setServerName(String serverName) throws FesaException {
    // retrieving server name node
    Node node = getSingleNode(XPATH_SERVER_NAME);
    if (node != null) {
      XmlUtils.setNodeValue(node, serverName);
    } else {
      throw new FesaException("Could not set instance server name");
    }
  }

  /**
   * Set instance timestamp
   * @param timestamp New instance timestamp
   * @throws FesaException when fails
   */
  public void setTimestamp(String timestamp) throws FesaException {
    // retrieving timestamp node
    Node node = getSingleNode(XPATH_TIMESTAMP);
    if (node != null) {
      XmlUtils.setNodeValue(node, timestamp);
    } else {
      throw new FesaException("Could not set instance timestamp " + timestamp);
    }
  }

  /**
   * Set class global device name
   * @param className Design class into which the device is instantiated
   * @param globalDeviceName New device name
   * @throws FesaException when fails
   */
  public void setClassGlobalDeviceName(String className, String globalDeviceName) throws FesaException {
    // The class name is spliced into the path as an element name, so it has to be a valid XML
    // name. The first global-instance under that class is renamed.
    Element globalDevice = getSingleElement(XPATH_CLASSES + "/" + className + "/" + GLOBAL_DEVICE_TAG);
    if (globalDevice != null) {
      globalDevice.setAttribute(NAME_ATTR, globalDeviceName);
    } else {
      throw new FesaException("Could not set global device name for class " + className);
    }
  }

  /**
   * Return device instance
   * @param deviceName Device name
   * @return Device instance
   * @throws FesaException when fails
   */
  public Element getDeviceInstanceElement(String deviceName) throws FesaException {
    // Only device-instance elements are searched; global instances are looked up by
    // getGlobalInstanceElement.
    String xPathQuery = String.format(XPATH_DEVICE_PATTERN, deviceName);
    return getSingleElement(xPathQuery);
  }

  /**
   * Return device instance elements. If class indicated, get them under this class only
   * @param className Class name
   * @return Device instances elements
   * @throws FesaException when fails
   */
  public List<Element> getDeviceInstanceElements(String className) throws FesaException {
    String xPathQuery = null;

    // A null or empty class name widens the search to device instances of every class.
    if ((className != null) && !className.isEmpty()) {
      xPathQuery = XPATH_CLASSES + "/" + className + "/" +  DEVICE_INSTANCE_TAG;
    } else {
      xPathQuery = XPATH_DEVICES;
    }

    return getElements(xPathQuery);
  }

  /**
   * Returns null rather than throwing when fec-name is absent, unlike getFecName.
   */
  public Element getFECNameElement() throws FesaException {
    return getSingleElement(XPATH_FEC_NAME);
  }

  /**
   * Return global instance
   * @param globalDeviceName Global device name
   * @return Global instance
   * @throws FesaException when fails
   */
  public Element getGlobalInstanceElement(String globalDeviceName) throws FesaException {
    String xPathQuery = String.format(XPATH_GLOBAL_DEVICE_PATTERN, globalDeviceName);
    return getSingleElement(xPathQuery);
  }

  /**
   * Return global instances
   * @return Global instances
   * @throws FesaException when fails
   */
  public List<Element> getGlobalInstanceElements() throws FesaException {
    return getElements(XPATH_GLOBAL_DEVICES);
  }

  /**
   * Return device or global instance, null when not found
   * @param deviceName Device name
   * @return Device
   * @throws FesaException when fails
   */
  public Element getAnyDeviceElement(String deviceName) throws FesaException {
    // Device instances take priority, so a global instance with the same name is returned only
    // when no device instance matches.
    Element result = getDeviceInstanceElement(deviceName);
    if (result == null) {
     result = getGlobalInstanceElement(deviceName);
    }

    return result;
  }

  public List<Element> getAllDeviceElements() throws FesaException {
    return getElements(XPATH_ALL_DEVICES);
  }

  /**
   * Return client notification threads elements.
   * @param className Class name (may be null)
   * @return Client notification threads (under specific class is specified, for all classes else)
   */
  public List<Element> getClientNotificationThreadsElements(String className) throws FesaException {
    String xPathQuery = null;

    // A null or empty class name collects the children of client-notification-threads under every
    // class in prio-management.
    if ((className != null) && !className.isEmpty()) {
      xPathQuery = XPATH_PRIO_MANAGEMENT_CLASS + "/" + className + "/" +
                   CLIENT_NOTIFICATION_THREADS_TAG + "/*";
    } else {
      xPathQuery =  XPATH_PRIO_MANAGEMENT_CLASS + "/*/" + CLIENT_NOTIFICATION_THREADS_TAG + "/*";
    }

    return getElements(xPathQuery);
  }

  /**
   * Matches timingDomain elements two levels below each class, under a configuration element.
   */
  public List<Element> getTimingDomainElements() throws FesaException {
    return getElements(XPATH_TIMING_DOMAIN);
  }
}
