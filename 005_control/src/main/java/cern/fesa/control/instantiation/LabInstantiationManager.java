/*
 * Extends the default FEC creation with a timing file for each FEC. After the parent class creates
 * the FEC folder, createFec builds <fecName>Timing.xml by running an XSLT over the deploy unit's
 * XInclude-resolved document, then writes the chosen timing network into it. When that network is
 * NONE, it also copies a timing simulation template into the deploy unit's test folder for the
 * FEC. getFecConfigs offers the timing network as the one FEC configuration attribute, with its
 * allowed values.
 */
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

public class LabInstantiationManager extends DefaultInstantiationManager
{
	/** The logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(LabInstantiationManager.class);

	/** The file extension of the timing configuration file */
	private static final String TIMING_FILE_EXTENSION = "Timing.xml";

	/**
	 * Name of the XSLT parameter that passes the FEC name to the stylesheet.
	 */
	private static final String FEC_NAME_PARAM = "FEC-NAME";

	/** The file containing the FEC generator XSLT transformation */
	public static final String FEC_GENERATOR_FILE = "lab/deployment/FESA_FecTemplate.xslt";

	/** The FEC configuration attribute name. */
	private static final String TIMING_NETWORK = "Timing network";

	/** Possible values for the FEC configuration of TIMING_NETWORK. */
	private static final String[] TIMING_NETWORK_VALUES = new String[] { "SIS", "ESR", "UNI", "FAIR" ,"NONE"};

	/** The instance schema file name extension. */
	private static final String INSTANCE_SCHEMA_EXTENSION = "-InstantiationSchemaFEC.xsd";

	private static final String GLOBAL_DEVICE_NAME_PREFIX = "GD";

	// FESA release parameter used in the timing simulation config template path.
	private static String RELEASE_PARAMETER = "FESA_RELEASE";
	// Template file for the timing simulation config
	private static String SIM_TIMING_FILE_TEMPLATE = "/${FESA_RELEASE}/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml";


	@Override
	public File createFec(final FesaDocument deployUnit, final String fecName, final Map<String, String> fecConfigs,
			final boolean fecState) throws FesaException
	{
		// This call sits outside the try, so a FesaException from the parent propagates unwrapped;
		// the returned folder is where the timing file is placed.
		final File fecFolder = super.createFec(deployUnit, fecName, fecConfigs, fecState);
		// ${fec.folder}/${fec.name}Timing.xml
		final File timingFile = new File(fecFolder, fecName + TIMING_FILE_EXTENSION);
		// Stays empty when the timing file already exists, so an existing file is neither
		// rewritten nor leads to the simulation copy below.
		String timingNetwork = "";
		try
		{
			if (!timingFile.exists())
			{
				final File xslt = ResourceLocator.getInstance().getCodegenCoreResource(FEC_GENERATOR_FILE, deployUnit.read().getFesaVersion(), ResourceLocator.ResourceType.XML);
				final Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
				transformer.setParameter(FEC_NAME_PARAM, fecName);
				transformer.transform(new DOMSource(XmlUtils.buildXIncludeDocument(deployUnit)), new StreamResult(timingFile));

				// Defaults to the first allowed value when fecConfigs has no timing network entry;
				// a present entry is used exactly as given.
				timingNetwork = TIMING_NETWORK_VALUES[0];
				if (fecConfigs.containsKey(TIMING_NETWORK))
				{
					timingNetwork = fecConfigs.get(TIMING_NETWORK);
				}
				// Reads the generated file back so the network can be set through FecTiming, then
				// writes the document over the same file.
				final FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(timingFile));
				fecTiming.setTimingNetwork(timingNetwork);
				XmlUtils.writeDocument(timingFile, fecTiming.getXmlDocument());
			}
			// copy the timing simulation config template into the FEC's test folder
	      if (timingNetwork.equals(TIMING_NETWORK_VALUES[4]))  // NONE
	      {
	          ResourceLocator resource = (ResourceLocator) ServiceLocator.getService(ResourceLocator.class);
              String xmlResources = resource.getFrameworkLocation();

	          LOGGER.trace("LabInstantiationManager.createFec() create timing simulation config file");
	          HashMap<String, String> parameters = new HashMap<String, String>();
	          FesaEntity entity = deployUnit.read();
	          DeployUnit du = (DeployUnit) entity;
              parameters.put(RELEASE_PARAMETER, du.getFesaVersion().toString());
              String ressource = xmlResources;
    
	          ressource += SIM_TIMING_FILE_TEMPLATE;
	          // Replaces ${FESA_RELEASE} with the deploy unit's FESA version, so framework
	          // location L becomes
	          // L/<version>/fesa-model-gsi/xml/templates/TimingSimulationConfigTemplate.xml.
	          String tsTemplatePath = StringUtils.replaceParameters(ressource, parameters);
	          // The target is <deploy unit's parent>/test/<fecName>/TimingSimulationConfig.xml.
	          String tsConfigPath = deployUnit.getParent() + File.separator + "test" + File.separator + fecName + File.separator + "TimingSimulationConfig.xml";
	          LOGGER.trace("LabInstantiationManager.createFec() copy " + tsTemplatePath + " to " + tsConfigPath);
	          LabUtils.copyFile(tsTemplatePath, tsConfigPath);
	      }
		}
		catch ( final Exception e)
		{
			// Any failure in generating, rewriting or copying is wrapped with the FEC name; the
			// folder the parent created is not removed here.
			throw new FesaException("Could not create timing file for " + fecName, e);
		}
		return fecFolder;
	}

	@Override
	public Map<String, String[]> getFecConfigs()
	{
		// Offers one configurable attribute whose allowed values are the five timing networks;
		// createFec uses the first of them as its default.
		return Collections.singletonMap(TIMING_NETWORK, TIMING_NETWORK_VALUES);
	}
}
