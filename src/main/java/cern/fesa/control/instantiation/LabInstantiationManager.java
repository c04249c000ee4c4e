package cern.fesa.control.instantiation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the FESA instantiation manager
 * for the lab specific features.
 */
public class LabInstantiationManager extends DefaultInstantiationManager {

  /**
   * The logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(LabInstantiationManager.class);

  // Constants

  /**
   * The timing file extension.
   */
  private static final String TIMING_FILE_EXTENSION = "Timing.xml";

  /**
   * The name of the FEC parameter.
   */
  private static final String FEC_NAME_PARAM = "FEC-NAME";

  /**
   * The resource location constant.
   */
  public static final String FEC_GENERATOR_FILE =
      "lab/deployment/FESA_FecTemplate.xslt";

  /**
   * The Timing network constant.
   */
  private static final String TIMING_NETWORK = "Timing network";

  /**
   * The values of Timing network configuration items.
   */
  private static final String[] TIMING_NETWORK_VALUES = { "SIS", "ESR", "UNI",
      "FAIR", "NONE" };

  /**
   * The Instantiation Schema extension.
   */
  private static final String INSTANCE_SCHEMA_EXTENSION =
      "-InstantiationSchemaFEC.xsd";

  /**
   * The global device name prefix.
   */
  private static final String GLOBAL_DEVICE_NAME_PREFIX = "GD";

  /**
   * The parameter to replace for the FESA release.
   */
  private static String RELEASE_PARAMETER = "FESA_RELEASE";

  /**
   * The timing simulation file template.
   */
  private static String SIM_TIMING_FILE_TEMPLATE =
      "/${FESA_RELEASE}/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";

  /*
   * (non-Javadoc)
   * @see cern.fesa.control.instantiation.DefaultInstantiationManager #
   * createFec(cern.fesa.model.document.FesaDocument, java.lang.String,
   * java.util.Map, boolean)
   */
  @Override
  public File createFec(FesaDocument deployUnit, String fecName,
      Map<String, String> fecConfigs, boolean fecState) throws FesaException {

    // The standard FEC folder is created first, and the timing file is written inside it.
    File fecFolder = super.createFec(deployUnit, fecName, fecConfigs,
        fecState);// Create the FECs via the standard method

    final File timingFile =// Get the timing file
        new File(fecFolder, fecName + TIMING_FILE_EXTENSION);

    String timingNetwork = "";// The timing network data
    try {
      // An existing timing file is left untouched, and in that case timingNetwork stays empty.
      // That means the simulation step below only runs when the file was created on this call.
      if (!timingFile.exists()) {// Only if it's not existing

      File xslt =// Get the location of the XSL to create the timing XML file

          ResourceLocator
              .getInstance()
              .getCodegenCoreResource(
                  FEC_GENERATOR_FILE,
                  deployUnit.read().getFesaVersion(),
                  ResourceLocator.ResourceType.XML);

        // transformerFactory is inherited from the parent class.
        final Transformer transformer =// Create a new transformer using the XSL
            transformerFactory.newTransformer(new StreamSource(xslt));
        // Set the FEC name parameter
        transformer.setParameter(FEC_NAME_PARAM, fecName);

        // Transform the document to the file
        transformer.transform(
            new DOMSource(XmlUtils.buildXIncludeDocument(deployUnit)),
            new StreamResult(timingFile));

        // Add the timing network to it
        timingNetwork = TIMING_NETWORK_VALUES[0];

        // The default network is the first entry, SIS. A value supplied by the caller is used
        // as-is, without checking it against TIMING_NETWORK_VALUES.
        if (fecConfigs.containsKey(TIMING_NETWORK)) {
          timingNetwork = fecConfigs.get(TIMING_NETWORK);
        }

        final FecTiming fecTiming =// Create the FEC timing instance
            new FecTiming(XmlUtils.buildDocument(timingFile));
        // Set the timing network name
        fecTiming.setTimingNetwork(timingNetwork);

        // Update the file
        XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());
      }

      // The comparison is case-sensitive against "NONE". The FEC timing was just generated, so a
      // simulation config is copied from the framework template.
      if (timingNetwork.equals(TIMING_NETWORK_VALUES[4])) {
        // case "none" of timing network value, we create the timing simulation
        // config file
        final String xmlResources =
            ServiceLocator.getService(ResourceLocator.class)
                .getFrameworkLocation();
        LOGGER
            .trace("LabInstantiationManager.createFec() create timing simulation config file");

        HashMap<String, String> parameters = new HashMap<>();

        final FesaEntity entity = deployUnit.read();// Get the deploy unit entity
        final DeployUnit du =
            (DeployUnit) entity;// Cast it to a deploy unit
        // Set its FESA version as a parameter
        parameters.put(RELEASE_PARAMETER, du.getFesaVersion().toString());
        String ressource = xmlResources;
        ressource = ressource + SIM_TIMING_FILE_TEMPLATE;
        String tsTemplatePath =
            StringUtils.replaceParameters(ressource, parameters);
        // The config goes in the test folder next to the deploy unit document, under the FEC's
        // name. It is independent of fecFolder.
        String tsConfigPath =
            deployUnit.getParent() + File.separator + "test" + File.separator
            + fecName + File.separator + "TimingSimulationConfig.xml";
        LOGGER
            .trace("LabInstantiationManager.createFec() copy " +
                tsTemplatePath
                + " to " + tsConfigPath);
        LabUtils.copyFile(tsTemplatePath, tsConfigPath);// Copy the template to
                                                        // the config file

      }

      return fecFolder;
    } catch (Exception e) {
      // Any failure, including in the simulation copy, is wrapped. By that point the FEC folder
      // and possibly the timing file have already been created and are not rolled back.
      throw new FesaException(
          "Could not create timing file for " + fecName, e);
    }
  }

  @Override
  public Map<String, String[]> getFecConfigs() {

    // This is an immutable single-entry map, so callers must not modify it. The array is shared,
    // so writing to it would change the defaults used above.
    return Collections.singletonMap(TIMING_NETWORK, TIMING_NETWORK_VALUES);
  }




}
