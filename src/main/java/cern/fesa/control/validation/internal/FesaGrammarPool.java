package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xdv.clx.base.ClxValidator;
import org.xdv.clx.base.ClxValidatorFactory;
import org.xdv.clx.builder.ClxBuilderException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements an XML grammar pool used to store grammars of FESA files. Reuse of cached grammars
 * allows to reduce the time for schema loading and parsing
 */
public class FesaGrammarPool implements XMLGrammarPool {

	/** The LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaGrammarPool.class);

	/** The one and only instance of this class */
	private static FesaGrammarPool instance;

	/** The factory. */
	private ClxValidatorFactory factory = new ClxValidatorFactory();

	/** The is locked. */
	private boolean isLocked = false;

	/** The clx references. */
	private Map<File, List<String>> clxReferences = new HashMap<File, List<String>>();

	/** The cached clx validators. */
	private Map<File, ClxValidator> cachedClxValidators = new HashMap<File, ClxValidator>();

	/** The cached grammars. */
	private Map<File, XSGrammar> cachedGrammars = new HashMap<File, XSGrammar>();

	/**
	 * Used internally to extract clx references annotated in the schemas
	 */
	private class ClxPathsFinder extends DefaultHandler {

		/** The Constant CLX_FILE_ELEMENT_NAME. */
		private static final String CLX_FILE_ELEMENT_NAME = "clx-file";

		/** The clx paths. */
		private List<String> clxPaths = new ArrayList<String>();

		/** The is clx file. */
		private boolean isClxFile = false;

		/**
		 * Empty constructor
		 */
		public ClxPathsFinder() {
		}

		/**
		 * Start element.
		 * 
		 * @param uri
		 *            the uri
		 * @param localName
		 *            the local name
		 * @param qName
		 *            the q name
		 * @param attributes
		 *            the attributes
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// While inside a clx-file element, every nested element that has an href attribute
			// adds that href as a CLX path; names are matched without regard to case.
			if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME)) {
				isClxFile = true;
			} else {
				if (isClxFile) {
					String href = attributes.getValue("href");
					if (href != null) {
						clxPaths.add(href);
					}
				}
			}
		}

		/**
		 * End element.
		 * 
		 * @param uri
		 *            the uri
		 * @param localName
		 *            the local name
		 * @param qName
		 *            the q name
		 * @throws SAXException
		 *             the sAX exception
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME))
				isClxFile = false;
		}

		/**
		 * Gets the clx paths.
		 * 
		 * @return the clx paths
		 */
		public List<String> getClxPaths() {
			return clxPaths;
		}
	}

	/**
	 * Constructor
	 */
	private FesaGrammarPool() {
	}

	/**
	 * Get the sole instance of FesaGrammarPool (i.e. implements the Singleton Pattern)
	 * 
	 * @return the instance of this object
	 */
	public static FesaGrammarPool getInstance() {
		// Lazy creation without synchronisation; two threads calling this together may each build
		// an instance.
		if (instance == null) {
			instance = new FesaGrammarPool();
		}

		return instance;
	}

	/**
	 * Used internally to find validators annotated within the schema
	 * 
	 * @return the clx paths
	 */
	private final List<String> findClxValidatorReferences(XSGrammar grammar) {
		// Collects the CLX file references found in the annotations of every global element
		// declaration of the grammar.
		List<String> clxPaths = new ArrayList<String>();
		XSModel xsm = grammar.toXSModel();
		XSNamedMap elements = xsm.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < elements.getLength(); i++) {
			XSElementDecl element = (XSElementDecl) elements.item(i);
			XSAnnotation annotation = element.getAnnotation();
			if (annotation != null) {
				ClxPathsFinder clxPathsFinder = new ClxPathsFinder();
				// The annotation is replayed as SAX events into a fresh finder, so that paths do
				// not carry over from one element to the next.
				annotation.writeAnnotation(clxPathsFinder, XSAnnotation.SAX_CONTENTHANDLER);
				clxPaths.addAll(clxPathsFinder.getClxPaths());
			}
		}
		return clxPaths;
	}

	/**
	 * Cache provided grammars
	 */
	@Override
	public void cacheGrammars(String grammarType, Grammar[] grammars) {
		if (grammarType.equals(XMLGrammarDescription.XML_SCHEMA)) {
			for (Grammar g : grammars) {
				try {
					XSGrammar xsg = (XSGrammar) g;
					File schemaFile = schemaFile(g.getGrammarDescription());
					if (!cachedGrammars.containsKey(schemaFile)) {
						// CLX references are recorded even when the pool is locked or the schema
						// lies outside the resource locations, so getClxValidators can still find
						// them.
						clxReferences.put(schemaFile, findClxValidatorReferences(xsg));
						for (String prefix : ResourceLocator.getInstance().getBaseResourcesLocationList()) {
							File f = new File(prefix);
							// Only schemas under the parent directory of a base resource location
							// are cached, and only while the pool is unlocked.
							if (!isLocked && schemaFile.toPath().startsWith(f.getParentFile().getCanonicalPath())) {
								LOGGER.debug("Caching grammar {}", schemaFile);
								cachedGrammars.put(schemaFile, xsg);
								// One matching location is enough; the next grammar of the array
								// follows.
								break;
							}
						}
					}
				} catch (IOException e) {
					LOGGER.error("Error while caching grammar: {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * Grammars are keyed by their canonical file, so different URLs that resolve to the same schema
	 * share one entry.
	 */
	private static File schemaFile(XMLGrammarDescription desc) throws IOException {
		return new File(new URL(desc.getExpandedSystemId()).getFile()).getCanonicalFile();
	}

	/**
	 * Busca en el cache
	 */
	@Override
	public Grammar retrieveGrammar(XMLGrammarDescription desc) {
		if (desc != null)
			try {
				return cachedGrammars.get(schemaFile(desc));
			} catch (IOException e) {
				return null;
			}
		else
			return null;
	}

	/**
	 * Not implemented
	 */
	@Override
	public Grammar[] retrieveInitialGrammarSet(String grammarType) {
		return new Grammar[] {};
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.grammars.XMLGrammarPool#lockPool()
	 */
	@Override
	public void lockPool() {
		isLocked = true;
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.grammars.XMLGrammarPool#unlockPool()
	 */
	@Override
	public void unlockPool() {
		isLocked = false;
	}

	/* (non-Javadoc)
	 * @see org.apache.xerces.xni.grammars.XMLGrammarPool#clear()
	 */
	@Override
	public void clear() {
		cachedGrammars.clear();
		cachedClxValidators.clear();
		clxReferences.clear();
	}

	/**
	 * Extracts CLX validators for a given schema (identified by its File).
	 * 
	 * @param xsdFile
	 *            the xsd file
	 * @param fesaVersion
	 *            the fesa version
	 * @return the list of CLX validators
	 * @throws IOException
	 *             the io exception
	 */
	public final List<ClxValidator> getClxValidators(File xsdFile, Version fesaVersion) throws IOException {
		List<ClxValidator> cv = new ArrayList<ClxValidator>();
		// The canonical file matches the key form used when the references were stored in
		// cacheGrammars.
		List<String> clxPaths = clxReferences.get(xsdFile.getCanonicalFile());
		if (clxPaths != null) {
			for (String path : clxPaths)
				try {
					File clxFile = ResourceLocator.getInstance().getModelResource(path, fesaVersion,
							ResourceLocator.ResourceType.XML);
					// Each validator is built once per CLX file and then reused, unless the pool
					// is locked, in which case it is built again on every call.
					ClxValidator clxValidator = null;
					if (cachedClxValidators.containsKey(clxFile)) {
						clxValidator = cachedClxValidators.get(clxFile);
					} else {
						LOGGER.debug("Caching clx validator {}", clxFile);
						clxValidator = factory.createValidator(clxFile);
						if (!isLocked) {
							cachedClxValidators.put(clxFile, clxValidator);
						}
					}
					cv.add(clxValidator);
				} catch (FesaException | ClxBuilderException e) {
					LOGGER.error("Error while caching grammar: {}", e.getMessage());
				}
		}
		return cv;
	}
}
