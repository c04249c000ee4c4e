package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.control.validation.internal.FesaHandler;
import cern.fesa.control.validation.internal.JavaValidator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Validates a FESA document: first against its schema, then with the Java validation rules.
 */
public class Validator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

    /**
     * Validates the document against the schema it names, then, unless it could not be parsed,
     * with every rule of the JavaValidator.
     *
     * @param fesaDocument the document to validate
     * @param attemptToFix let the rules fix what they can; fixes are written back to the document
     * @return the errors and warnings found
     */
    public List<FesaDocumentError> validate(FesaDocument fesaDocument, boolean attemptToFix) {
        DOMParser parser = new DOMParser();
        FesaHandler handler = new FesaHandler(fesaDocument, parser);
        List<FesaDocumentError> errors = handler.getErrors();
        try {
            parser.setFeature(XmlUtils.VALIDATION, true);
            parser.setFeature(XmlUtils.VALIDATION_SCHEMA, true);
            parser.setFeature(XmlUtils.ALL_SCHEMA_LOCATIONS, true);
            // the element in error is only known with a fully expanded DOM
            parser.setFeature(XmlUtils.DEFER_NODE_EXPANSION, false);
            parser.setProperty(XmlUtils.GRAMMAR_POOL, FesaGrammarPool.getInstance());
            parser.setErrorHandler(handler);
            // Parsing by URI lets relative schema locations resolve against the document's own
            // location.
            parser.parse(fesaDocument.toURI().toString());
        } catch (SAXException | IOException e) {
            // A failed parse has usually already reported a fatal error to the handler. The
            // exception message is added only when no fatal entry exists, so the failure is always
            // listed but not twice.
            if (!containsLevel(errors, ErrorLevel.FATAL)) {
                errors.add(new FesaDocumentError(ErrorLevel.FATAL, e.getMessage()));
            }
        }
        // Schema errors and warnings do not stop the Java rules. Only a fatal entry, meaning the
        // document could not be parsed, skips them.
        if (!containsLevel(errors, ErrorLevel.FATAL)) {
            try {
                FesaEntity entity = fesaDocument.read();
                JavaValidator javaValidator = ServiceLocator.getService(JavaValidator.class);
                // The entity is written back only when the validator returns true; otherwise the
                // file is left as it was.
                if (javaValidator.validate(entity, attemptToFix, errors)) {
                    fesaDocument.write(entity);
                }
            } catch (FesaException e) {
                // A read or rule failure is recorded as ERROR rather than FATAL, and containsError
                // still reports it.
                errors.add(new FesaDocumentError(ErrorLevel.ERROR, e.getMessage()));
            }
        }
        return errors;
    }

    /**
     * @return true when one of the errors is an error or a fatal error, not only a warning
     */
    public static boolean containsError(List<FesaDocumentError> errors) {
        // An empty list, or one holding only warnings, gives false.
        return containsLevel(errors, ErrorLevel.ERROR) || containsLevel(errors, ErrorLevel.FATAL);
    }

    private static boolean containsLevel(List<FesaDocumentError> errors, ErrorLevel level) {
        for (FesaDocumentError error : errors) {
            if (error.getLevel() == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the errors, warnings as warnings
     */
    public static void printErrors(List<FesaDocumentError> errors) {
        for (FesaDocumentError error : errors) {
            if (error.getLevel() == ErrorLevel.WARNING) {
                LOGGER.warn("{}", error);
            } else {
                LOGGER.error("{}", error);
            }
        }
    }
}
