package cern.fesa.control.instantiation;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;
import jlibs.xml.xsd.XSConfiguration;
import jlibs.xml.xsd.XSParser;
import jlibs.xml.xsd.XSPromoter;

import org.apache.xerces.xs.XSModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the instantiation manager interface to create and promote instantiation file.
 */
public class DefaultInstantiationManager implements InstantiationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstantiationManager.class);

    /**
     * Extension of the schema describing deviceClass and property names
     */
    private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";


    protected static final Validator VALIDATOR = new Validator();
    /**
     * Asks for the Xalan implementation by class name, so Xalan must be on the classpath or
     * construction of this manager fails.
     */
    protected final TransformerFactory transformerFactory = TransformerFactory.newInstance(
            "org.apache.xalan.processor.TransformerFactoryImpl", null);

    /**
     * XML schema promoter used to build the default instantiation file.
     */
    protected final XSPromoter xsPromoter;

    /**
     * Constructor setting the parameter to the XML schema promoter
     */
    public DefaultInstantiationManager() {
        XSConfiguration configuration = new XSConfiguration();
        // The promoter emits a minimal skeleton: fixed attributes only, no optional content, no
        // random values and exactly one occurrence of each repeated element or list item.
        configuration.showContentModel = false;

        // generate all fixed values
        configuration.generateFixedAttributes = true;

        // do not generate optional attributes
        configuration.generateOptionalAttributes = false;
        configuration.generateOptionalElements = false;

        // do not generate new random values
        configuration.randomizeValues = false;

        // generate only 1 element for minOccurs & only 1 list item for maxOccurs
        configuration.minimumElementsGenerated = 1;
        configuration.maximumElementsGenerated = 1;
        configuration.minimumListItemsGenerated = 1;
        configuration.maximumListItemsGenerated = 1;

        xsPromoter = new XSPromoter(configuration);
    }

    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs, boolean fecState)
            throws FesaException {
        LOGGER.debug("Create FEC {} for deploy-unit {}", fecName, deployUnit.getName());

        File srcFolder = deployUnit.getParentFile();

        // The FEC folder is always created under "test" next to the deploy-unit file; fecConfigs
        // and fecState are not used here.
        File fecFolder = new File(srcFolder, "test" + File.separator + fecName);

        if (!fecFolder.exists()) {
            fecFolder.mkdirs();
            // Makes the folder writable for all users, not only the owner, and only when it was
            // just created.
            fecFolder.setWritable(true, false);
        }
        return fecFolder;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance)
            throws FesaException {
        File projectRoot = deployUnit.getProjectPath();
        // The schema path depends on the FEC folder name, e.g. FEC "fec1" gives
        // generated/xml/fec1-InstantiationSchemaFEC.xsd under the project root.
        File schemaFile = new File(projectRoot, "generated" + File.separator + "xml" + File.separator
                + fecFolder.getName() + INSTANCE_SCHEMA_EXTENSION);

        try {

            InstantiationClass instance;

            if (baseInstance != null) {
                if (!baseInstance.isInstantiationClass()) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not an instance file");
                }

                // A base file is checked and rejected when it has any validation error, before it
                // is copied; the copy is built from it rather than edited in place.
                if (Validator.containsError(VALIDATOR.validate(baseInstance, false))) {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not valid");
                }
                instance = new InstantiationClass(XmlUtils.buildDocument(baseInstance));
            } else {
                // Create default file skeleton
                instance = createInstanceSkeleton(schemaFile);
            }

            instance.setSchema(schemaFile);
            // Set Server name
            String duName = projectRoot.getName();
            String fecName = fecFolder.getName();
            instance.setServerName(duName + "." + fecName);

            // Set fec name and timestamp
            try {
                instance.setFecName(fecName);
                instance.setTimestamp(TimeUtils.getTime());
            } catch (FesaException ex) {
                // did not allow the set of values
                LOGGER.info("Could not set FEC name or timestamp in instance file");
            }


            // Creation of Globaldevice name :
            List<String> classNames = instance.getClassNames();
            for (String className : classNames) {
                // The Globaldevice name is derived from a hash of ClassName + DUName + FECName
                int hash = (className + duName + fecName).hashCode();
                instance.setClassGlobalDeviceName(className, "GD_" + Integer.toHexString(hash).toUpperCase());
            }

            if (baseInstance != null) {
                //if the base file is another instance file, then clear the ID attribute
                List<Element> allDevices = instance.getAllDeviceElements();
                for (Element device : allDevices) {
                    if (device.hasAttribute("ID")) {
                        device.removeAttribute("ID");
                    }
                }

                List<Element> devices = instance.getDeviceInstanceElements(null);
                for (Element device : devices) {
                    // Suffix "_new" keeps copied device names distinct from the base file's;
                    // repeated copying stacks suffixes.
                    String newName = device.getAttribute("name") + "_new";
                    device.setAttribute("name", newName);
                }
            }

            // Write file
            FesaDocument fesaDocument = new FesaDocument(fecFolder, instanceName + ".instance");
            fesaDocument.write(instance);

            return fesaDocument;

        } catch (FesaException e) {
            // Rethrown as is so FesaException messages are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new FesaException("Error while creating new instantiation class", e);
        }
    }

    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException {
        try {
            // The backup is taken before anything is written; an earlier backup with the same name
            // is overwritten.
            File backup = new File(instanceFile.getParentFile(), instanceFile.getName() + ".backup");
            Files.copy(instanceFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Cast assumes the file holds an instantiation class; any other content fails here and
            // is wrapped below.
            InstantiationClass oldInstance = (InstantiationClass) instanceFile.read();
            File schemaFile = oldInstance.getSchema();

            InstantiationClass newInstance = promote(oldInstance, schemaFile);
            newInstance.setSchema(schemaFile);

            instanceFile.write(newInstance);

            // reparsing the instance
            instanceFile.read();

            // check if we have any non-specified value left
            Validator validator = new Validator();
            // The validation result is discarded, so leftover unspecified values do not make
            // promotion fail.
            validator.validate(instanceFile, true);
        } catch (Exception e) {
            throw new FesaException("Error while promoting instantiation class " + instanceFile.getName(), e);
        }

    }

    /**
     * Creation of a default instantiation file based on a XSD schema.
     *
     * @param schemaFile the XSD schema file describing the instantiation file.
     * @return the skeleton of the instantiation file (including the devices and their properties).
     * @throws TransformerConfigurationException if the XML schema promoter encounter an error during the process.
     * @throws ParserConfigurationException     if the parser encounter an error during the process.
     */
    private InstantiationClass createInstanceSkeleton(File schemaFile)
            throws TransformerConfigurationException, ParserConfigurationException {
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        xsPromoter.generate(xsModel,
                new QName("instantiation-unit"),
                new XMLDocument(result, false, 0, "UTF-8"));
        // The DOMResult node may not be a Document, in which case a Document is built around it.
        Node root = result.getNode();
        Document d = null;
        if (root instanceof Document) {
            d = (Document) root;
        } else {
            d = XmlUtils.buildDocument(root);
        }
        return new InstantiationClass(d);
    }

    private InstantiationClass promote(InstantiationClass oldInstantiationClass, File schemaFile)
            throws TransformerConfigurationException, ParserConfigurationException {
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        // Same minimal configuration as skeleton creation; the promoter keeps the existing content
        // and fills in what the schema adds.
        xsPromoter.promote(xsModel, oldInstantiationClass.getXmlDocument(), new XMLDocument(result, false, 0, "UTF-8"));
        Node root = result.getNode();
        Document d = null;
        if (root instanceof Document) {
            d = (Document) root;
        } else {
            d = XmlUtils.buildDocument(root);
        }
        return new InstantiationClass(d);
    }

    @Override
    public Map<String, String[]> getFecConfigs() {
        // No FEC configurations are offered by this implementation.
        return Collections.emptyMap();
    }
}
