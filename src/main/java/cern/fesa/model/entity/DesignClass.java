/*
 * Answers queries on the DOM document of a design class through fixed XPath expressions, all
 * rooted at equipment-model. Each getter hands one XPATH constant to a helper inherited from
 * FesaEntity (getElements, getSingleElement or getNameAttributes) and wraps the result where
 * needed. Relationship elements become DesignClassHeader objects. The by-name lookups search the
 * returned element lists by their name attribute through XmlUtils.
 */
package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a FESA design class (root tag equipment-model)
 */
public class DesignClass extends FesaEntity {

    /**
     * Every XPath below is absolute from this root tag, so a document with another root element
     * matches none of them.
     */
    public static final String ROOT_TAG = "equipment-model";

    /**
     * Types of logical events; each is the value of a logical-event's type attribute.
     */
    public enum LogicalEventType implements AttributeValue {
        TIMING("timing"),
        TIMER("timer"),
        ON_DEMAND("on-demand"),
        ON_SUBSCRIPTION("on-subscription"),
        CUSTOM("custom");

        private final String type;

        LogicalEventType(String type) {
            this.type = type;
        }

        /**
         * Exact, case-sensitive match against the XML spelling: "on-demand" matches ON_DEMAND,
         * while "ON_DEMAND" or "On-Demand" match nothing.
         */
        public boolean equalsValue(String otherType) {
            return type.equals(otherType);
        }

        /**
         * Returns the XML value, not the constant name, so concatenation writes "on-subscription"
         * rather than "ON_SUBSCRIPTION".
         */
        public String toString() {
            return type;
        }
    }

    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information";
    static final String XPATH_INHERITANCE = "/" + ROOT_TAG + "/relationships/inheritance";
    static final String XPATH_COMPOSITION = "/" + ROOT_TAG + "/relationships/composition";
    static final String XPATH_ASSOCIATION = "/" + ROOT_TAG + "/relationships/association";
    /**
     * Every element two levels below device-interface counts as a property, whatever its tag.
     */
    static final String XPATH_PROPERTY = "/" + ROOT_TAG + "/interface/device-interface/*/*";
    /**
     * Filters on the element's tag name: an element named GSI-Status-Property is dropped, one
     * named setting is kept.
     */
    static final String XPATH_USER_PROPERTY = XPATH_PROPERTY + "[not(starts-with(name(), 'GSI-'))]";
    static final String XPATH_VALUE_ITEM = XPATH_PROPERTY + "/value-item";
    /**
     * Takes fields two levels below data, under any section and any group; the hardware-address
     * query below fixes the middle step to hw-address.
     */
    static final String XPATH_FIELD = "/" + ROOT_TAG + "/data/*/*/field";
    static final String XPATH_HW_ADDRESS_FIELD = "/" + ROOT_TAG + "/data/*/hw-address/field";
    /**
     * Matches every child of custom-types whatever its kind; the enum, state-enum and struct
     * queries below narrow it to one kind.
     */
    static final String XPATH_CUSTOM_TYPE = "/" + ROOT_TAG + "/custom-types/*";
    static final String XPATH_ENUM_ITEM = "/" + ROOT_TAG + "/custom-types/enum/item";
    static final String XPATH_STATE_ENUM_CUSTOM_STATE = "/" + ROOT_TAG + "/custom-types/state-enum/custom-state";
    static final String XPATH_STRUCT_ITEM = "/" + ROOT_TAG + "/custom-types/struct/struct-item";
    static final String XPATH_ACTION = "/" + ROOT_TAG + "/actions/*";
    static final String XPATH_LOGICAL_EVENT = "/" + ROOT_TAG + "/events/logical-events/logical-event";
    static final String XPATH_EVENT_SOURCE = "/" + ROOT_TAG + "/events/sources/*";
    static final String XPATH_CUSTOM_EVENT_SOURCE = "/" + ROOT_TAG + "/events/sources/custom-event-source";
    /**
     * Only custom events nested in a custom-event-source; other kinds of event source are not
     * searched.
     */
    static final String XPATH_CUSTOM_EVENT = XPATH_CUSTOM_EVENT_SOURCE + "/custom-event";

    /**
     * Create a design class from its XML document, for instance an editor's DOM document
     *
     * @param xmlDocument XML document of the design
     */
    public DesignClass(Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public DesignClassHeader getHeader() throws FesaException {
        // The information element is required, so its absence throws a FesaXmlException carrying
        // the document instead of returning null.
        Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot != null) {
            return new DesignClassHeader(headerRoot);
        } else {
            throw new FesaXmlException("Could not extract design class information", xmlDocument);
        }
    }

    /**
     * @return the class this class inherits from, null when none
     */
    public DesignClassHeader getInheritance() throws FesaException {
        Element inheritance = getSingleElement(XPATH_INHERITANCE);
        // A class without inheritance is normal, so a missing element gives null rather than an
        // exception.
        return inheritance == null ? null : new DesignClassHeader(inheritance);
    }

    public List<DesignClassHeader> getCompositions() throws FesaException {
        return getHeaders(XPATH_COMPOSITION);
    }

    public List<DesignClassHeader> getAssociations() throws FesaException {
        return getHeaders(XPATH_ASSOCIATION);
    }

    /**
     * @return the inherited, composed and associated classes, in that order
     */
    public List<DesignClassHeader> getRelationships() throws FesaException {
        // A single XPath union of the three relationship paths, so one query collects the
        // inherited, composed and associated classes together.
        return getHeaders(XPATH_INHERITANCE + "|" + XPATH_COMPOSITION + "|" + XPATH_ASSOCIATION);
    }

    /**
     * Builds one header per matched element; returns an empty list when nothing matches.
     */
    private List<DesignClassHeader> getHeaders(String xPathQuery) throws FesaException {
        List<DesignClassHeader> headers = new ArrayList<>();
        for (Element e : getElements(xPathQuery)) {
            headers.add(new DesignClassHeader(e));
        }
        return headers;
    }

    public List<Element> getPropertyElements() throws FesaException {
        return getElements(XPATH_PROPERTY);
    }

    public Element getPropertyByName(String name) throws FesaException {
        return XmlUtils.findElementWithAttribute(getPropertyElements(), NAME_ATTR, name);
    }

    /**
     * @return names of the properties defined by the user, i.e. not the predefined GSI ones
     */
    public Set<String> getUserPropertyNames() throws FesaException {
        // The names come back as a Set, so two properties with the same name count once.
        return getNameAttributes(XPATH_USER_PROPERTY);
    }

    /**
     * @param className name of the class whose design this is
     * @return names of the properties of the class that clients may subscribe to
     */
    public Set<String> getSubscribableProperties(String className) throws FesaException {
        // Keeps only properties whose subscribable attribute is exactly the text 'true'; "false",
        // "TRUE" or a missing attribute leave the property out.
        return getNameAttributes(XPATH_PROPERTY + "[@subscribable='true']");
    }

    /**
     * @return the value items of the properties
     */
    public List<Element> getItemElements() throws FesaException {
        // Takes the value-item children of every property that XPATH_PROPERTY matches, GSI ones
        // included.
        return getElements(XPATH_VALUE_ITEM);
    }

    public List<Element> getFieldElements() throws FesaException {
        return getElements(XPATH_FIELD);
    }

    public List<Element> getHwdAddressFieldElements() throws FesaException {
        // Only fields inside hw-address groups, a subset of getFieldElements.
        return getElements(XPATH_HW_ADDRESS_FIELD);
    }

    public List<Element> getCustomTypeElements() throws FesaException {
        return getElements(XPATH_CUSTOM_TYPE);
    }

    public Set<String> getCustomTypeNames() throws FesaException {
        return getNameAttributes(XPATH_CUSTOM_TYPE);
    }

    public List<Element> getEnumItemElements() throws FesaException {
        return getElements(XPATH_ENUM_ITEM);
    }

    public List<Element> getStateEnumCustomStateElements() throws FesaException {
        return getElements(XPATH_STATE_ENUM_CUSTOM_STATE);
    }

    public List<Element> getStructItemElements() throws FesaException {
        return getElements(XPATH_STRUCT_ITEM);
    }

    public List<Element> getActionElements() throws FesaException {
        return getElements(XPATH_ACTION);
    }

    public Set<String> getActionNames() throws FesaException {
        return getNameAttributes(XPATH_ACTION);
    }

    public Element getActionByName(String name) throws FesaException {
        return XmlUtils.findElementWithAttribute(getActionElements(), NAME_ATTR, name);
    }

    public List<Element> getLogicalEventElements() throws FesaException {
        return getElements(XPATH_LOGICAL_EVENT);
    }

    public List<Element> getEventSourceElements() throws FesaException {
        return getElements(XPATH_EVENT_SOURCE);
    }

    public Element getEventSourceByName(String name) throws FesaException {
        // Searches event sources of every kind, not only the custom ones.
        return XmlUtils.findElementWithAttribute(getEventSourceElements(), NAME_ATTR, name);
    }

    public List<Element> getCustomEventSourceElements() throws FesaException {
        return getElements(XPATH_CUSTOM_EVENT_SOURCE);
    }

    public Set<String> getCustomEventSourceNames() throws FesaException {
        return getNameAttributes(XPATH_CUSTOM_EVENT_SOURCE);
    }

    public List<Element> getCustomEventElements() throws FesaException {
        return getElements(XPATH_CUSTOM_EVENT);
    }
}
