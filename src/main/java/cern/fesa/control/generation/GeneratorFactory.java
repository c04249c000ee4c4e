package cern.fesa.control.generation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class GeneratorFactory {

	/**
	 * This string is used as a 'key' in the mapping file to mark the Generator
	 * to be used to be a XSLT template generator
	 */
	public static final String XSL_GENERATOR = "FESA-template";

	/**
	 * This string is used as a 'key' in the mapping file to mark the Generator
	 * to be used to be a Python generator
	 */
	public static final String PYTHON_GENERATOR = "FESA-python";

	/** the 'key' used for the file tag in the mapping file */
	private static final String GENERATOR_FILE = "FILE";
	/** the 'key' used for the output tag in the mapping file */
	private static final String OUTPUT = "OUTPUT";
	/** the 'key' used for the overwrite tag in the mapping file */
	private static final String OVERWRITE = "OVERWRITE";
	/** the 'key' used for the parameter element in the mapping file */
	private static final String PARAMETER = "PARAMETER";
	/** the 'key' used for the condition element in the mapping file */
	private static final String CONDITION = "CONDITION";
	/** the 'key' used for the controller list in the mapping file */
	private static final String CONTROLLER_LIST = "CONTROLLERS";
	/** the 'key' used for a controller in the mapping file */
	private static final String CONTROLLER = "CONTROLLER";
	
	/**
	 * Factory method to create generator from DOM element
	 * 
	 * @param generatorNode DOM node which describe the generator
	 * @param version Version used to find template file
	 * @param standAlone If true the stand-alone templates will be used
	 * @return New generator instance as specified by the node
	 * @throws FesaException in case the creation fails.
	 */
	public static Generator newGenerator(Element generatorNode,
			Version version, boolean standAlone) throws FesaException {

		// The tag name selects the generator kind. Only XSL_GENERATOR is checked explicitly, and
		// every other tag is treated as a Python generator.
		String generatorType = generatorNode.getTagName();

		String generatorFile = null;
		List<String> parameterNames = null;
		boolean overwrite = false;
		String condition = null;

		// input file

		NodeList file = generatorNode.getElementsByTagName(GENERATOR_FILE);

		// getElementsByTagName searches all descendants, so a FILE element nested deeper also
		// counts toward this exactly-one rule.
		if (file.getLength() != 1) {
			throw new IllegalArgumentException(
					"The given Element must specify one generator file");
		}
		generatorFile = file.item(0).getTextContent();

		// output

		String outputFile;
		NodeList outputList = generatorNode.getElementsByTagName(OUTPUT);
		if (outputList.getLength() == 1) {
			outputFile = outputList.item(0).getTextContent();
		} else {
			// The output pattern is optional here. Zero or several OUTPUT elements both leave it
			// null, which only the XSL branch rejects.
			outputFile = null;
		}

		// parameters

		NodeList parameterList = generatorNode.getElementsByTagName(PARAMETER);
		parameterNames = new ArrayList<String>(parameterList.getLength());

		for (int i = 0; i < parameterList.getLength(); i++) {
			parameterNames.add(parameterList.item(i).getTextContent());
		}

		// overwrite

		NodeList overwriteList = generatorNode.getElementsByTagName(OVERWRITE);
		if (overwriteList.getLength() != 1) {
			throw new IllegalArgumentException(
					"The given Element must specify one override condition");
		}
		// Only the exact text "true" enables overwriting. Text such as "TRUE" or " true" with
		// whitespace means false.
		overwrite = overwriteList.item(0).getTextContent().equals("true");

		// condition
		
		NodeList conditionList = generatorNode.getElementsByTagName(CONDITION);
		// With zero or several CONDITION elements the condition stays null, and the generator then
		// runs without checking a condition.
		if (conditionList.getLength() == 1) {
			condition = conditionList.item(0).getTextContent();
		}

		// xsl template
		
		if (XSL_GENERATOR.equals(generatorType)) {
			if (outputFile == null) {
				throw new IllegalArgumentException(
						"The given XSL generator element must specify one output file pattern");
			}
			File generator;
			if(standAlone) {				
				generator=ResourceLocator.getInstance().getCodegenCoreStandaloneResource(generatorFile, version, ResourceLocator.ResourceType.XML);
			}else {
				generator=ResourceLocator.getInstance().getCodegenCoreResource(generatorFile, version, ResourceLocator.ResourceType.XML);				
			}
			return new XslGenerator(generator, outputFile,
					overwrite, condition, parameterNames);
		}

		// python generator
		
		File ctrlTypes;
		List<String> controllers = null;
		NodeList controllerList = generatorNode
				.getElementsByTagName(CONTROLLER_LIST);

		// Exactly one CONTROLLERS element is required. The CONTROLLER elements are then counted
		// over the whole generator element, not only inside that list.
		if (controllerList.getLength() != 1) {
			throw new IllegalArgumentException(
					"The given Element must specify one python controller list");
		}

		NodeList controllerNodeList = generatorNode
				.getElementsByTagName(CONTROLLER);

		if (controllerNodeList.getLength() > 0) {
			controllers = new ArrayList<String>(controllerNodeList.getLength());
			for (int i = 0; i < controllerNodeList.getLength(); i++) {
				controllers.add(controllerNodeList.item(i).getTextContent());
			}
		} else {
			throw new IllegalArgumentException(
					"The given Element must specify at least one python controller");
		}
		
		if(standAlone) {
			ctrlTypes=ResourceLocator.getInstance().getCodegenStandaloneResource(generatorFile, version, ResourceLocator.ResourceType.PYTHON);
		}else {
			ctrlTypes=ResourceLocator.getInstance().getCodegenResource(generatorFile, version,	ResourceLocator.ResourceType.PYTHON);			
		}

		String context = ResourceLocator.getInstance().getPythonGeneratorContext();
		return new PythonGenerator(ctrlTypes, outputFile, controllers, overwrite,
				condition, parameterNames, context);
	}

	/**
	 * Factory method to create generator from DOM element
	 * 
	 * @param generatorNode DOM node which describe the generator
	 * @param version Version used to find template file
	 * @return New generator instance as specified by the node
	 * @throws FesaException in case the creation fails.
	 */
	public static Generator newGenerator(Element generatorNode,
			Version version) throws FesaException{
		return newGenerator(generatorNode, version, false);
	}

}
