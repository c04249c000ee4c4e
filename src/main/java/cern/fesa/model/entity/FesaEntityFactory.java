package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entity factory
 */
public abstract class FesaEntityFactory {

  /**
   * A null document or a missing root is only logged, and the caller gets null back rather than an
   * exception.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FesaEntityFactory.class);

  /**
   * Return new FESA entity based on XML input
   * @param xmlDocument XML tree
   * @return New Fesa entity based on XML input
   * @throws FesaException is thrown in case of error
   */
  public static FesaEntity newFesaEntity(Document xmlDocument) throws FesaException {
    if (xmlDocument == null) {
      LOGGER.error("Could not retrieve document tree from editor.");
      return null;
    }

    // The root tag alone decides the concrete entity type.
    Element root = xmlDocument.getDocumentElement();
    if (root == null) {
      LOGGER.error("Could not determine root element from XML document.");
      return null;
    }

    String rootTag = root.getTagName();
    // The tags are compared case-sensitively. Adding a new entity type requires a branch here.
    if (rootTag.equals("equipment-model")) {
      return new DesignClass(xmlDocument);
    } else if (rootTag.equals("deploy-unit")) {
      return new DeployUnit(xmlDocument);
    } else if (rootTag.equals("class-documentation")) {
      return new DocumentationClass(xmlDocument);
    } else if (rootTag.equals(InstantiationClass.ROOT_TAG)) {
      return new InstantiationClass(xmlDocument);
    } else {
      // An unrecognised root tag is an error, unlike the null cases above, which return null.
      throw new FesaXmlException("Unknown entity type: " + rootTag, root);
    }
  }
}
