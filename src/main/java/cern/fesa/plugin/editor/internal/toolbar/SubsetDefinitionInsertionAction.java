/*
 * Toolbar action that first runs an edit check, then opens a wizard for grouping device-interface
 * properties into a named subset of the design document. insertProperties adds one property entry
 * per given name under interface/subset-interfaces/subset. Each entry gets its category and value
 * items from the XPath lookups in getPropertyType and getValueItems. The method then adds a dim1
 * entry under data/device-data/configuration/subset/array and rearranges that subset field's
 * default element. run places the modal dialog between beginNodeAction and endNodeAction.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.SubsetInsertionWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SubsetDefinitionInsertionAction extends BaseToolBarAction {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(SubsetDefinitionInsertionAction.class);

    private static final String INSERT_SUBSETDEFINITION = "Insert Subset Definition";
	/**
	 * Tag and attribute names reused across the subset property entries.
	 */
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String VALUE_ITEM = "value-item";
	private static final String PROPERTY_NAME_REF = "property-name-ref";
	private static final String VALUE_ITEM_NAME_REF = "value-item-name-ref";
    

    public SubsetDefinitionInsertionAction() {
        super(INSERT_SUBSETDEFINITION);
        this.setImageDescriptor(UIPreferences.INSERT_SUBSETDEFINITION);
    }

    @Override
    public String getUndoDescription() {
        return INSERT_SUBSETDEFINITION;
    }

    @Override
    public void run() {
        super.run();

        // Nothing happens unless validateEdit accepts the model and shell; the modal dialog then
        // blocks in open, so endNodeAction runs after it closes.
        if (this.validateEdit(this.manager.getModel(), this.manager.getWorkbenchWindowShell())) {

            this.manager.beginNodeAction(this);

            DesignClass design = new DesignClass((IDOMDocument) this.viewer.getInput());
            SubsetInsertionWizard subsetInsertionWizard = new SubsetInsertionWizard(this, design);

            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            WizardDialog wizard = new WizardDialog(shell, subsetInsertionWizard);
            wizard.open();

            this.manager.endNodeAction(this);
        }
    }

    public void insertProperties( DesignClass design, List<String> properties,
     String subset ) {

        Element property = null;

        try {
            Document document = design.getXmlDocument();
    		// Reverses the caller's list in place, so properties are handled last to first and the
    		// caller sees the reversed order afterwards.
    		Collections.reverse(properties);
           for(String s : properties){    
            property = createPropertyDefinition(document,s,subset);
            property.setAttribute(PROPERTY_NAME_REF, s);
           

            // Stores the category tag found by getPropertyType, or an empty string when the
            // property is not found; the next line writes the subset name on the enclosing subset
            // element on every pass.
            property.setAttribute(TYPE, getPropertyType(design,s));
            ((Element)property.getParentNode()).setAttribute(NAME, subset);

			List<String> l = getValueItems(design, s);
			Element itemsElement = null;

            // getValueItems never returns null, and for an empty list the loop does not run, so
            // itemsElement is used only after it has been created; each value item becomes a
            // value-item child that names it through value-item-name-ref.
            if(l!= null){
            	if (!l.isEmpty()) {
					itemsElement = document.createElement("items");
					property.appendChild(itemsElement);
				}

				for (String v : l) {
					Element viElement = document.createElement(VALUE_ITEM);
					viElement.setAttribute(VALUE_ITEM_NAME_REF, v);
					itemsElement.appendChild(viElement);
				}
            }
        }
        // Now for the array which is a default element added.
           Element definition = createSubsetDefinition(document);
           ((Element)definition.getParentNode()).setAttribute(TYPE, "char");
           // dim1 sits in array, whose parent is the subset element under configuration; that
           // element is named 'subset' and array gets type 'char'.
           Element subsetNode = ((Element)definition.getParentNode().getParentNode());
          
           subsetNode.setAttribute(NAME, "subset");

		   // Finds or creates a nested default/default pair under the subset field; the inner one
		   // is moved up next.
		   Element subsetConfigNode = getOrCreateChildElement(subsetNode,"default");
           Element defaultElement = getOrCreateChildElement(subsetConfigNode,"default");

           // Moves the inner default element out of its wrapper so it becomes a direct child of
           // the subset field, and drops the emptied wrapper.
           subsetNode.appendChild(defaultElement);
           subsetNode.removeChild(subsetConfigNode);
    

        } catch (Exception e) {
            // Only logs the message; nothing added before the failure is removed.
            LOGGER.error("Could not insert property definition: {}", e.getMessage());
        }          
    }

	/**
	 * Returns the value items for a given property.
	 * @param design DesignClass
	 * @param property name of the property
	 * @return list with the value items, empty if there are none.
	 */
	public List<String> getValueItems( DesignClass design, String property) {

		List<String> vi = new ArrayList<>();

        try {
			// Matches any element two levels below device-interface whose name attribute equals
			// the property, then takes its value-item children; for example, property 'Mode' with
			// value items named 'ON' and 'OFF' gives [ON, OFF].
			List<Node> vis = design.getNodes("/equipment-model/interface/device-interface/*/*[@name='" + property + "']/value-item");
			if(vis != null && ! vis.isEmpty()){
	
				for (Node n : vis) {
	
					if (n instanceof Element && ((Element) n).hasAttribute(NAME)) {
	
						Node name = ((Element) n).getAttributeNode(NAME);
						vi.add(name.getNodeValue());
					}
				}
				return vi;
			}
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

		// An empty list, never null, is returned when nothing matches or the lookup throws.
		return vi;
	}

	public String getPropertyType( DesignClass design, String property) {

		try {
			// Same match as getValueItems, without the value-item step.
			List<Node> vis = design.getNodes("/equipment-model/interface/device-interface/*/*[@name='" + property + "']");
			if(vis != null && ! vis.isEmpty()){
	
				for (Node n : vis) {
	
					if (n instanceof Element && ((Element) n).hasAttribute(NAME)) {
	
						Node name = ((Element) n).getAttributeNode(NAME);
	
						// Returns the tag name of the matched element's parent, the element
						// directly under device-interface; if the property element sits in
						// device-interface/setting, the result is 'setting'.
						if (name.getNodeValue().equals(property)) {
							Node parent = n.getParentNode();
							return parent.getNodeName();
						}
					}
				}
	
				return "";
			}
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

		// An empty string means no matching property or a failed lookup.
		return "";
	}

	public Element createPropertyDefinition( Document document,
			
			String name, String subset)
			throws TransformerException {
		Element intrf = getOrCreateChildElement(document.getDocumentElement(),
		"interface");

		// All subsets go into this fixed container under interface.
		String device = "subset-interfaces";

		Element subsetInterface =  getOrCreateChildElement(intrf, device);	
		// The subset name is passed along with the tag; the new property element is added inside
		// the returned subset element.
		Element subsetE = getOrCreateChildElement(subsetInterface, "subset",subset);

		return createCompleteElement(subsetE, "property");
	}
	
	public Element createSubsetDefinition( Document document)
	throws TransformerException {
		// Builds or reuses the chain data/device-data/configuration/subset/array before adding a
		// dim1 element.
		Element data = getOrCreateChildElement(document.getDocumentElement(), "data");
		Element deviceData = getOrCreateChildElement(data, "device-data");
		Element config = getOrCreateChildElement(deviceData, "configuration");
		Element subset = getOrCreateChildElement(config, "subset");
		Element array = getOrCreateChildElement(subset, "array");
		return createCompleteElement(array, "dim1");
 	}

	/**
	 * Maps 'acquisition-property' to 'acquisition' and every other type, including an empty one,
	 * to 'setting'.
	 */
	private String getCategory(String propertyType) {
		switch (propertyType) {
			case "acquisition-property":
			return "acquisition";
			default:
			return "setting";
		}
	}

}
