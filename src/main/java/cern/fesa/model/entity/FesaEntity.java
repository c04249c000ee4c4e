package cern.fesa.model.entity;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlBasedDocument;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.SortedSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class defines a generic Fesa XML entity.
 * This includes for instance:
 * Out of equipment section
 * Class documentation
 */
public abstract class FesaEntity extends XmlBasedDocument {
  
  /**
   * Document namespace attributes
   */
  protected static final String XMLNS_XSI_ATTRIBUTE = "xmlns:xsi";
  /**
   * Bound to the "xsi" prefix by setSchema so that the noNamespaceSchemaLocation attribute written
   * next to it resolves against the XML Schema instance namespace.
   */
  protected static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
  protected static final String SCHEMA_ATTRIBUTE = "xsi:noNamespaceSchemaLocation";

  /**
   * Any identifier
   */
  public static final String IDENTIFIER_REGEX = "[A-Za-z][A-Za-z0-9_]*";

  /**
   * An identifier that must start with an uppercase (example: logging names)
   */
  public static final String UPPERCASE_IDENTIFIER_REGEX = "[A-Z][A-Za-z0-9_]*";

  /**
   * An identifier (uppercase start) which can contain (sub)namespace delimiters (example: message names)
   */
  public static final String UPPERCASE_QUALIFIED_IDENTIFIER_REGEX = "[A-Z]([A-Za-z0-9_]|:{2})*";

  /**
   * XPathExpressions to use to retrieve include node
   */
  static final String XPATH_INCLUDE = "/*/include";

  /**
   * XPathExpressions to use to retrieve creator attribute
   */
  static final String XPATH_CREATOR = "/*/ownership/creator";

  /**
   * XML identifiers
   */
  public static final String ID_ATTR = "id";
  /**
   * Attribute names shared with subclasses when building XPath predicates and reading or writing
   * elements.
   */
  public static final String NAME_ATTR = "name";
  public static final String VALUE_ATTR = "value";
  public static final String LOGIN_ATTR = "login";

  /**
   * Create a new entity document.
   * Use it only from extending classes.
   * @param xmlDocument XML entity
   */
  protected FesaEntity(Document xmlDocument) {
    super(xmlDocument);
  }
  
  /**
   * Return entity header
   * @return Entity header
   */
  public abstract Header getHeader() throws FesaException;

  /**
   * Retrieve entity name
   * @return Entity name
   * @throws FesaException when fails
   */
  public String getName() throws FesaException {
    // Every header accessor builds a fresh Header from the document, so a missing header section
    // fails each call with FesaException.
    return getHeader().getName();
  }

  /**
   * Set entity name
   * @param name Entity name
   * @throws FesaException when fails
   */
  public void setName(String name) throws FesaException {
    getHeader().setName(name);
  }

  /**
   * Return Fesa interface version
   * @return Fesa interface version this
   */
  public Version getFesaVersion() throws FesaException {
    return getHeader().getFesaVersion();
  }

  /**
   * Set entity's Fesa version
   * @param version Fesa version
   * @throws FesaException whenever fails
   */
  public void setFesaVersion(Version version) throws FesaException {
    getHeader().setFesaVersion(version);
  }
  
  /**
   * Retrieve entity version
   * @return Entity version
   */
  public Version getVersion() throws FesaException {
    return getHeader().getVersion();
  }

  /**
   * Set entity version
   * @param version Entity version
   * @throws FesaException when fails
   */
  public void setVersion(Version version) throws FesaException {
    getHeader().setVersion(version);
  }

  /**
   * Set entity creator
   * @param userName User name
   * @throws FesaException when fails
   */
  public void setCreator(String userName) throws FesaException {
    // Only the first ownership/creator element of the root is used, and it must already exist
    // because no element is created here.
    Element creator = getSingleElement(XPATH_CREATOR);
    if (creator != null) {
      creator.setAttribute(LOGIN_ATTR, userName);
    } else {
      throw new FesaException("Could not set document's creator");
    }
  }

  /**
   * Return schema file associated to entity
   * @return Schema file
   * @throws FesaException when fails
   */
  public File getSchema() throws FesaException {
    Element root = xmlDocument.getDocumentElement();
    try {
      // The attribute must hold a full URL, as written by setSchema through File.toURI. An absent
      // attribute reads as an empty string, which is not a valid URL and ends in FesaXmlException.
      URL schemaUrl = new URL(root.getAttribute(SCHEMA_ATTRIBUTE));
      // Only the path part of the URL is kept, so a "file:/a/b.xsd" value becomes the file
      // "/a/b.xsd". Escaped characters such as "%20" are decoded.
      return new File(schemaUrl.toURI().getPath());
    } catch (MalformedURLException | URISyntaxException e) {
      throw new FesaXmlException("Could not extract entity's schema", root, e);
    }
  }

  /**
   * Set XML schema of entity
   * @param schema Schema file
   * @throws FesaException when fails
   */
  public void setSchema(File schema) throws FesaException {
    Element root = xmlDocument.getDocumentElement();

    // Set schema namespace
    try {
      // The namespace declaration is written before the attribute that uses its "xsi" prefix. Both
      // are plain attributes, so calling this again overwrites them instead of adding duplicates.
      root.setAttribute(XMLNS_XSI_ATTRIBUTE, XML_SCHEMA_NAMESPACE);
      // Stored as a URI string so that getSchema can parse it back with URL.
      root.setAttribute(SCHEMA_ATTRIBUTE, schema.toURI().toString());
    } catch (DOMException e) {
      throw new FesaXmlException("Could not set entity's schema", root, e);
    }
  }

  /**
   * Retrieve XML include
   * @return Class include
   * @throws FesaException when fails
   */
  public Node getIncludeNode() throws FesaException {
    return getSingleNode(XPATH_INCLUDE);
  }
  
  /**
   * Set class include
   * @param includeNode New include
   * @throws FesaException when fails
   */
  public void setIncludeNode(Node includeNode) throws FesaException {
    Element root = xmlDocument.getDocumentElement();
    Node oldNode = getSingleNode(XPATH_INCLUDE);
    if ((oldNode != null) && (includeNode != null)) {
      // An include node that already exists is replaced in place, which keeps its position among
      // the root's children.
      root.replaceChild(includeNode, oldNode);
    } else if ((oldNode == null) && (includeNode != null)) {
      // A new include is put in front of the root's first child. When the root has no children,
      // insertBefore with a null reference appends it.
      root.insertBefore(includeNode, root.getFirstChild());
    } else if ((oldNode != null) && (includeNode == null)) {
      // A null includeNode removes the existing include. When both are null nothing happens.
      root.removeChild(oldNode);
    }
  }

  /**
   * Retrieve name attribute lexicographically sorted of all found nodes
   * @param xPathQuery XPath query to specific nodes
   * @return Lexicographically sorted set of name attributes
   * @throws FesaException when fails
   */
  protected SortedSet<String> getNameAttributes(String xPathQuery) throws FesaException {
      // The result is a sorted set, so duplicate names across the matched nodes collapse into one
      // entry.
      return getAttributeValues(xPathQuery, FesaEntity.NAME_ATTR);
  }

  /**
   * Defines the function to compare with a given attribute.
   */
  public interface AttributeValue {
    /**
     * To be implemented to compare with a given attribute.
     * @param value Attribute value to compare
     * @return true when both are equivalent
     */
    public boolean equalsValue(String value);
  }
}
