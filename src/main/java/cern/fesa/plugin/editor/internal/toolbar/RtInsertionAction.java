/*
 * Toolbar action that first runs an edit check, then opens a wizard to add a real-time action to
 * the design document shown in the viewer. run places the modal wizard dialog between
 * beginNodeAction and endNodeAction. insertRT writes a logical event, an rt-action or
 * abstract-rt-action, and a scheduling unit that refers to both by name, plus event sources for
 * three event types. The private helpers find or create the container tags under the document root
 * before adding each new element, and on an exception insertRT removes the elements it has already
 * created.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.RtInsertionWizard;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RtInsertionAction extends BaseToolBarAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(RtInsertionAction.class);
	/**
	 * Used both as the action label passed to the superclass and as the undo description.
	 */
	private static final String INSERT_RT = "Insert RT";

	public RtInsertionAction() {
		super(INSERT_RT);
		this.setImageDescriptor(UIPreferences.INSERT_RT);
	}

    @Override
    public String getUndoDescription() {
        return INSERT_RT;
    }

	@Override
	public void run() {
		super.run();
		// Nothing is opened or changed unless the model and workbench shell pass validateEdit.
		if (this.validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell())) {
			this.manager.beginNodeAction(this);
			// The viewer input must be an IDOMDocument, as this cast requires.
			DesignClass design = new DesignClass((IDOMDocument) this.viewer.getInput());
			RtInsertionWizard rtInsertionWizard = new RtInsertionWizard(this, design);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, rtInsertionWizard);
			// WizardDialog blocks in open by default, so endNodeAction runs only after the dialog
			// is closed, enclosing everything done while it was open.
			wizard.open();
			this.manager.endNodeAction(this);
		}
	}

	/**
	 * Insert a new RTAction into an existing FESA class
	 * 
	 * @param design
	 * @param logicalEventName
	 * @param logicalEventType
	 * @param isAbstract
	 * @param rtActionName
	 * @param schedulingUnitName
	 */
	public void insertRT(DesignClass design,
			String logicalEventName, String logicalEventType, boolean isAbstract, String rtActionName,
			String schedulingUnitName) {
		// Declared outside the try so the catch can remove whichever ones were created; any still
		// null were never created.
		Element logicalEvent = null, rtAction = null, schedulingUnit = null, source = null,
		        timingSource = null, timerSource = null;
		try {
			Document document = design.getXmlDocument();

			// create the new elements
			logicalEvent = createLogicalEvent(document);
			rtAction = createRTAction(document, isAbstract);
			schedulingUnit = createSchedulingUnit(document);
			
			// set the given attribute values
			logicalEvent.setAttribute("name", logicalEventName);
			logicalEvent.setAttribute("type", logicalEventType);
			// Only CUSTOM, ON_DEMAND and ON_SUBSCRIPTION events get sources; for any other type no
			// sources tag or source element is added.
			if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString())
					|| logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())
					|| logicalEventType.equals(DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
				// create sources and specific source element
				createSources(document);
				// Each of these three types gets a Timing and a Timer source next to its own
				// specific source.
				timingSource = createSourceElement(document, "timing-event-source");
				timingSource.setAttribute("name", "Timing");
				timerSource = createSourceElement(document, "timer-event-source");
				timerSource.setAttribute("name", "Timer");
				// ON_DEMAND is the only branch whose specific source gets no name attribute.
				if (logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())) {
					source = createSourceElement(document, "on-demand-event-source");
				} else if (logicalEventType.equals(DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
					source = createSourceElement(document, "on-subscription-event-source");
					source.setAttribute("name", "OnSubscription");
				} else if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString())) {
					source = createSourceElement(document, "custom-event-source");
					source.setAttribute("name", "Custom");
				}
			}
			
			rtAction.setAttribute("name", rtActionName);
			schedulingUnit.setAttribute("name", schedulingUnitName);

			// The scheduling unit links the action and the event only through name references, so
			// these must match the names set above; for example, rtActionName 'Acq' gives an
			// rt-action-ref with rt-action-name-ref='Acq'.
			Element rtActionRef =
					getOrCreateChildElement(schedulingUnit, "rt-action-ref");
			rtActionRef.setAttribute("rt-action-name-ref", rtActionName);

			Element logicalEventRef =
					getOrCreateChildElement(schedulingUnit,
							"logical-event-ref");
			logicalEventRef.setAttribute("logical-event-name-ref", logicalEventName);

		} catch (Exception e) {
			// Only the message is logged and the exception is not rethrown, so the caller cannot
			// tell a failed insertion from a successful one.
			LOGGER.error("Could not insert rt: {}", e.getMessage());
			// Undoes the partial insertion; any created container tags are not removed here.
			removeElement(logicalEvent);
			removeElement(rtAction);
			removeElement(schedulingUnit);
			removeElement(source);
			removeElement(timingSource);
			removeElement(timerSource);
		}
	}

	/** Create a new logical-event in the 'events' tag. */
	private Element createLogicalEvent(Document document) throws TransformerException {
		Element events =
				getOrCreateChildElement(document.getDocumentElement(), "events");
		Element logicalEvents = getOrCreateChildElement(events, "logical-events");
		// Resulting path: root/events/logical-events/logical-event.
		return createCompleteElement(logicalEvents, "logical-event");
	}
	
	/** Create a new rt-action in the 'actions' tag. */
	private Element createRTAction(Document document, boolean isAbstract)
			throws TransformerException {
		Element actions =
				getOrCreateChildElement(document.getDocumentElement(), "actions");
		// isAbstract picks the tag; for example, true gives abstract-rt-action under actions.
		String tag = isAbstract ? "abstract-rt-action" : "rt-action";
		return createCompleteElement(actions, tag);
	}

	/** Create a new scheduling-unit in the 'scheduling-units' tag. */
	private Element createSchedulingUnit(Document document) throws TransformerException {
		Element schedulingUnits =
	            getOrCreateChildElement(document.getDocumentElement(),
	                    "scheduling-units");
		// Unlike events, scheduling units sit directly in a single container under the root.
		return createCompleteElement(schedulingUnits, "scheduling-unit");
	}
	
	/** Create the 'sources' tag within the 'events' tag if it doesn't exist yet. */
	private Element createSources(Document document) throws TransformerException {
		Element events =
				getOrCreateChildElement(document.getDocumentElement(), "events");
		return getOrCreateChildElement(events, "sources");
	}
	
    /**
     * Create an event-source with a given tag within the 'sources' tag.
     * 
     * @param document
     * @param sourceTag tag name of the event-source element
     */
    private Element createSourceElement(Document document, String sourceTag)
            throws TransformerException {
        // Goes through createSources so the new source always lands in the 'sources' tag under
        // 'events'.
        Element sources = createSources(document);
        return createCompleteElement(sources, sourceTag);
    }
}
