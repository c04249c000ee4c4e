package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maps phase names from the configuration XML to the ordered generators of that phase. A phase
 * that is not configured produces no files and only logs a warning.
 */
public class GeneratorConfiguration {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(GeneratorConfiguration.class);

	/** The phases used in this configuration */
	private Map<String, List<Generator>> phases;

	
	/**
	 * Must be set before loadConfiguration runs, since each generator picks its standalone or
	 * normal template location when it is created.
	 */
	private boolean standAlone = false;
	
	/**
	 * C'tor
	 */
	private GeneratorConfiguration() {
		this.phases = new HashMap<String, List<Generator>>();
	}
	
	/**
	 * Loads the configuration from the location of the given generator configuration file.
	 * @param configFile Generator configuration file to be loaded.
	 * @param fesaVersion FESA version to be used.
	 * @throws FesaException in case the creation fails.
	 */
	public GeneratorConfiguration(File configFile, Version fesaVersion) throws FesaException {
		this();

		loadConfiguration(configFile, fesaVersion);
	}


	/**
	 * Loads the configuration from the location of the given generator configuration file also specifying if we generate in standalone mode or not.
	 * @param configFile Generator configuration file to be loaded.
	 * @param fesaVersion FESA version to be used.
	 * @param standAlone Generate standalone flag.
	 * @throws FesaException in case the creation fails.
	 */
	public GeneratorConfiguration(File configFile, Version fesaVersion, boolean standAlone) throws FesaException {
		this();
		// Assigned before loading so that the generators built below see the flag. Setting it
		// afterwards would have no effect on them.
		this.standAlone = standAlone;

		loadConfiguration(configFile, fesaVersion);
	}

	/**
	 * Load configration XMl and initializes the generators using information from the external resource file and the given FESA version.
	 * @param configFile Generator configuration file to be loaded.
	 * @param fesaVersion FESA version to be used.
	 * @throws FesaException in case the creation fails.
	 */
	public void loadConfiguration(File configFile, Version fesaVersion ) throws FesaException {
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both entity features are turned off before the builder is created, because they only
			// apply to builders made after they are set.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			Document config = builder.parse(configFile);

			// Get root node
			NodeList phasesNodeList = config.getDocumentElement().getChildNodes();

			// Each element child of the root is one phase, and its tag name is the phase key. A
			// phase name that appears again replaces the earlier list, because put overwrites it.
			for (int i = 0; i < phasesNodeList.getLength(); i++) {
				Node phaseNode = phasesNodeList.item(i);
				String phaseName = phaseNode.getNodeName();

				if (phaseNode instanceof Element) {
					// Only consider element nodes. This will ignore comments
					// and text and other crap.
					NodeList generatorNodeList = phaseNode.getChildNodes();

					// The capacity counts all child nodes, including text and comments, so it can
					// be larger than the number of generators added.
					List<Generator> generators = new ArrayList<Generator>(generatorNodeList.getLength());

					for (int j = 0; j < generatorNodeList.getLength(); j++) {
						Node generatorNode = generatorNodeList.item(j);
						if (generatorNode instanceof Element) {
							// Keeps document order, which is the order in which generatePhase runs
							// the generators. An invalid generator element throws
							// IllegalArgumentException, which is not wrapped below.
							generators.add(GeneratorFactory.newGenerator((Element) generatorNode, fesaVersion, standAlone));
						}
					}

					// A phase element with no generator elements still gets an empty list, so
					// generatePhase returns nothing without logging the warning.
					this.phases.put(phaseName, generators);
				}
			}
		} catch (ParserConfigurationException e) {
			// Parse and I/O failures are wrapped with an empty message, so the cause carries the
			// detail.
			throw new FesaException("", e);
		} catch (SAXException e) {
			throw new FesaException("", e);
		} catch (IOException e) {
			throw new FesaException("", e);
		}
	}

	/**
	 * Generate a phase and write the result files in the output directory. The
	 * source file is usually the stripped FESA class xml file either from the
	 * {@link cern.fesa.control.resource.ResourceLocator} or a token replacer.
	 * @param phaseName the generation phase name to use
	 * @param sourceFile the input source file
	 * @param outputDirectory the output directory
	 * @param parameters the 'soft' parameters used by the generators
	 * @return list of generated files
	 */
	public List<File> generatePhase(String phaseName, File sourceFile,
			File outputDirectory, Map<String, String> parameters) throws FesaException {
		return generatePhase(phaseName, sourceFile, outputDirectory, parameters, null);
	}
	
	   /**
	    * Generate a phase and write the result files in the output directory. The
	    * source file is usually the stripped FESA class xml file either from the
	    * {@link cern.fesa.control.resource.ResourceLocator} or a token replacer.
	    * @param phaseName the generation phase name to use
	    * @param sourceFile the input source file
	    * @param outputDirectory the output directory
	    * @param parameters the 'soft' parameters used by the generators
	    * @param checkCond the document which will be checked for the override condition
	    * @return list of generated files
	    */
	public List<File> generatePhase(String phaseName, File sourceFile,
			File outputDirectory, Map<String, String> parameters, Node checkCond)
			throws FesaException {
		LOGGER.debug("Code generation phase {}", phaseName);

		// Collects files from every generator in order. A FesaException from any generator stops
		// the phase and discards what was collected.
		List<File> generatedFiles = new LinkedList<File>();

		List<Generator> generators = this.phases.get(phaseName);

		if (generators != null) {
			for (Generator g : generators) {
				LOGGER.trace("Generator for {}", g.getOutputFileName());
				generatedFiles.addAll(g.generate(sourceFile, outputDirectory, parameters, checkCond));
			}
		} else {
			LOGGER.warn("No generator found for phase '{}'", phaseName);
		}

		return generatedFiles;
	}
}
