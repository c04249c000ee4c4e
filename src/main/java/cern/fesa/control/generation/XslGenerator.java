package cern.fesa.control.generation;

import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.string.StringUtils;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XNodeSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XslGenerator implements Generator {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(XslGenerator.class);

	private class CustomErrorListener implements ErrorListener {

		@Override
		public void warning(TransformerException exception)
				throws TransformerException {
			LOGGER.warn(exception.getMessageAndLocation());
		}

		@Override
		public void error(TransformerException exception)
				throws TransformerException {
			throw new TransformerException(exception.getMessageAndLocation(),
					exception);
		}

		@Override
		public void fatalError(TransformerException exception)
				throws TransformerException {
			throw new TransformerException(exception.getMessageAndLocation(),
					exception);
		}
	}

	/** transformer factory use for all XSLT transformations */
	private static TransformerFactory transformerFactory = null;

	/** the XSLT used for the generation */
	private final File xslt;

	/** pattern or the name of the file which will be generated */
	private final String outputFileName;

	/** true if existing files should be overwritten, false otherwise */
	private final boolean overwrite;

	/**
	 * condition used to check if the result tree contains certain elements (eg. to see if the template should be generated)
	 */
	private final String condition;
	
	/** the parameters */
	private final List<String> parameterNames;

	/** the custom error listener to use */
	private final CustomErrorListener errorListener;

	/**
	 * @return the outputFileName
	 */
	@Override
	public String getOutputFileName() {
		return outputFileName;
	}

	/**
	 * C'tor
	 * 
	 * @param xslt
	 *            The xslt to perform
	 * @param outputFileName
	 *            Name of the generated file.
	 * @param overwrite
	 *            true if existing files should be overwritten, or false
	 *            otherwise
	 */
	public XslGenerator(File xslt, String outputFileName, boolean overwrite) {
		this(xslt, outputFileName, overwrite, null,
				Collections.<String> emptyList());
	}

	/**
	 * C'tor
	 * 
	 * @param xslt
	 *            The xslt to perform
	 * @param outputFileName
	 *            Name of the generated file.
	 * @param overwrite
	 *            true if existing files should be overwritten, or false
	 *            otherwise
	 * @param parameterNames
	 *            name of the required parameters
	 */
	public XslGenerator(File xslt, String outputFileName, boolean overwrite,
			List<String> parameterNames) {
		this(xslt, outputFileName, overwrite, null, parameterNames);
	}

	/**
	 * C'tor
	 * 
	 * @param xslt
	 *            The xslt to perform
	 * @param outputFileName
	 *            Name of the generated file.
	 * @param overwrite
	 *            true if existing files should be overwritten, or false
	 *            otherwise
	 * @param condition
	 *            the XPath condition which is evaluated on the check document
	 *            to decide whether the file is generated
	 * @param parameterNames
	 *            name of the required parameters
	 */
	public XslGenerator(File xslt, String outputFileName, boolean overwrite,
			String condition, List<String> parameterNames) {
		super();
		this.xslt = xslt;
		this.outputFileName = outputFileName;
		this.overwrite = overwrite;
		this.condition = condition;
		this.parameterNames = parameterNames;

		// Each instance has its own listener. The shared factory keeps the listener of whichever
		// instance created it first.
		this.errorListener = new CustomErrorListener();

		// The factory is created lazily and shared by all instances. This check is not
		// synchronized.
		if (transformerFactory == null) {
			transformerFactory = TransformerFactory.newInstance(
					"org.apache.xalan.processor.TransformerFactoryImpl", null);
			transformerFactory.setErrorListener(errorListener);
		}
	}

	/**
	 * 
	 * @see cern.fesa.control.generation.Generator#generate(java.io.File,
	 *      java.io.File, java.util.Map)
	 */
	@Override
	public List<File> generate(File sourceFile, File outputDirectory,
			Map<String, String> parameters) throws FesaException {
		return generate(sourceFile, outputDirectory, parameters, null);
	}
	

	/**
	 * 
	 * @see cern.fesa.control.generation.Generator#generate(java.io.File,
	 *      java.io.File, java.util.Map, org.w3c.dom.Node)
	 */
	@Override
	public List<File> generate(File sourceFile, File outputDirectory,
			Map<String, String> parameters, Node checkCond) throws FesaException {
		// The output name is the configured pattern with its parameters filled in from the map,
		// resolved relative to outputDirectory.
		File outputFile = new File(outputDirectory, StringUtils
				.replaceParameters(outputFileName, parameters));
		LOGGER.debug("Generating file {} using xsl template {}",
				outputFile.getAbsolutePath(), xslt.getAbsolutePath());
		try {
			// An existing file is left untouched unless overwrite is true. The file is still
			// returned as if it had been generated.
			if (!outputFile.exists() || overwrite) {

				// The condition is checked only when both a check document and a condition are
				// present. If either is missing, the transformation always runs.
				if (checkCond != null && condition != null) {
					// only run the transformation if the resulttree is matches
					// to the check condition
					XNodeSet result = (XNodeSet)XPathAPI.eval(checkCond, condition);
					// Generates only if the XPath expression selects at least one node. When it
					// selects nothing, no file is written, but the path is still returned.
					if (!(result.nodelist().getLength() == 0)) {
						run(sourceFile,outputFile, parameters);
					}
				} else {
					run(sourceFile, outputFile, parameters);
				}
			}
		} catch (TransformerException e) {
			throw new FesaException("Could not generate " + sourceFile
					+ " with template " + xslt, e);
		} catch (ParserConfigurationException e) {
			throw new FesaException("Could not generate " + sourceFile
					+ " with template " + xslt, e);
		} catch (SAXException e) {
			throw new FesaException("Could not generate " + sourceFile
					+ " with template " + xslt, e);
		} catch (IOException e) {
			throw new FesaException("Could not generate " + sourceFile
					+ " with template " + xslt, e);
		}

		return Collections.singletonList(outputFile);
	}

	/**
	 * Transforms the source file with the XSLT into the output file.
	 */
	private void run(File sourceFile, File outputFile,
			Map<String, String> parameters) throws TransformerException,
			ParserConfigurationException, SAXException, IOException {
		// The stylesheet is compiled again on every run, so changes to the XSLT file are picked up
		// without restarting.
		Transformer transformer = transformerFactory
				.newTransformer(new StreamSource(xslt));

		// The listener turns recoverable errors into exceptions, so a template error stops
		// generation instead of only being logged.
		transformer.setErrorListener(errorListener);

		// Only parameters declared for this generator are passed on. A declared name that is
		// missing from the map is skipped, leaving the stylesheet's default value in effect.
		for (String parameterName : parameterNames) {
			String paramVal = parameters.get(parameterName);
			if (paramVal != null) {
				transformer.setParameter(parameterName, paramVal);
			}
		}

		// XIncludes in the source are resolved before the transformation, so the stylesheet sees
		// the included content.
		transformer.transform(new DOMSource(XmlUtils
				.buildXIncludeDocument(sourceFile)), new StreamResult(
				outputFile));
	}
}
