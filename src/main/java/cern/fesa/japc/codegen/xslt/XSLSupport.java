package cern.fesa.japc.codegen.xslt;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the support class for the XSLT stylesheets that contains a bunch of 
 * convenience methods for doing String and file operations.
 */
public class XSLSupport {
    
    /**
     * This property will set the standalone mode for generating.
     * If property is true, then no information from FesaDeviceFields.xml will be taken into account when generating devices.
     * If property is false, FesaDeviceFields.xml is looked up on the classpath when generating devices.
     */
    public static final String SYSPROP_STANDALONE_MODE = "japc.fesa.gen.standalone";
    
    /**
     * This is read once when the class loads. Changing the system property later has no effect on
     * this run.
     */
    private static final boolean STANDALONE_MODE = Boolean.getBoolean(SYSPROP_STANDALONE_MODE);
    
    private static final List<String> STANDARD_FIELDS = Arrays.asList(new String[] { "acqStamp", "cycleStamp", "cycleName" });
    
    private static final String XML_DEVICES_DESCR_PATH = "FesaDeviceFields.xml";
    
    private static final String ALL_PROPERTIES = "All";
    private static final String ALL_ENUMS = "All";
    private static final String ALL_BITMAPS = "All";
    private static final String ALL_FIELDS = "All";
    
    private static final String DEVICE = "device";
    private static final String DEVICE_PROPERTY = "property";
    private static final String DEVICE_PROPERTY_FIELD = "field";
    private static final String DEVICE_ENUM = "enum";
    private static final String DEVICE_BITMAP = "bitmap";
    private static final String CACHED_ATTRIBUTE = "cached";
    private static final String EDITOR_ATTRIBUTE = "editor";

    private static final String MAX_SUFFIX = "_max";
    private static final String MIN_SUFFIX = "_min";
    private static final String UNITS_SUFFIX = "_units";
    private static final String STATUS_SUFFIX = "_status";
    
    private static NodeList devices = null;
    
    /**
     * The configuration is parsed lazily, only once, and then kept for the life of the class. In
     * standalone mode the public checks return before they reach it, so FesaDeviceFields.xml is
     * never read there. If parsing fails, devices stays null and the next call tries again.
     */
    private static NodeList getDevices() throws Exception {
        if (devices == null) {
            loadXmlConfiguration();
        }
        return devices;
    }
    
    /**
     * FesaDeviceFields.xml has to be on the classpath, and its first <devices> element must exist.
     * The children of that element, including whitespace text nodes, become the device list that
     * the lookups filter by element type.
     */
    private static void loadXmlConfiguration() throws Exception {
        // Create a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keep external entities and DTDs out of the parse
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Use the factory to create a DOM parser
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Parse the input file and grab the element
        try (InputStream configXmlStream = XSLSupport.class.getClassLoader().getResourceAsStream(XML_DEVICES_DESCR_PATH)) {
            Document document = db.parse(configXmlStream);
            devices = document.getElementsByTagName("devices").item(0).getChildNodes();
        }
    }
    
    /**
     * Convert first letter to lower case (e.g: don't change the name of the 
     * remaining letters).
     * 
     * @param text the text to make the first letter lower case 
     * @return the text with first letter lower case
     */
    public static String smallizeFirstLetter(String text) {
        // An empty string is returned as it is. Only the first character is changed, so "ABC"
        // becomes "aBC".
        if (text.length() == 0) {
            return "";
        }
        String temp = text.substring(0, 1).toLowerCase();
        if (text.length() > 1) {
            return temp + text.substring(1);
        }
        return temp;
    }
    
    /**
     * Convert first letter to uppercase (e.g: don't change the name of 
     * the remaining letters).
     * 
     * @param text the text to make the first letter upper case 
     * @return the text with first letter upper case
     */
    public static String capitalizeFirstLetter(String text) {
        if (text.length() == 0) {
            return "";
        }
        String temp = text.substring(0, 1).toUpperCase();
        if (text.length() > 1) {
            return temp + text.substring(1);
        }
        return temp;
    }

    /**
     * Convert first letter to upper case and the rest to lower case.
     * @param text the text to make the first letter upper case
     * @return the text with first letter upper case and the rest to lower case
     */
    public static String capitalizeFirstLetter2(String text) {
        // Unlike capitalizeFirstLetter, this also lower-cases the rest, so "ACQUISITION" becomes
        // "Acquisition".
        if (text.length() == 0) {
            return "";
        }
        String temp = text.substring(0, 1).toUpperCase();
        if (text.length() > 1) {
            return temp + text.substring(1).toLowerCase();
        }
        return temp;
    }
    
    /**
     * Converts a text to upper case
     * @param text the text to make upper case
     * @return the text upper case
     */
    public static String toUpperCase(String text) {
        return text.toUpperCase();
    }

    /**
     * Creates the directory structure and any parent directories that are not existing,
     * one path element at a time.
     * 
     * @param directory the directory to create
     */
    public static void createDirectories(String directory) {
        // A null or empty path does nothing and creates no directory.
        if ((directory == null) || (directory.length() == 0)) {
            return;
        }
        // The path is made absolute first and then rebuilt one element at a time from the root.
        // For example, "/a/b" gives "/a" and then "/a/b", and each is created only if it is not
        // already a directory. The return value of mkdir is ignored.
        StringTokenizer st = new StringTokenizer(new File(directory).getAbsolutePath(), File.separator);
        File file = new File(File.separator);
        while (st.hasMoreTokens()) {
            file = new File(file, st.nextToken());
            if (!file.isDirectory()) {
                file.mkdir();
            }
        }
    }

    /**
     * Gets the current date as a medium String format.
     * 
     * @return the current date as a String
     */
    public static String getCurrentDateAsString() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return df.format(new Date());
    }
    
    /**
     * Checks if cached functionality is used.
     * @param deviceName name of device
     * @return true if there is at least one property with annotation/attribute cached="true", false otherwise
     * @throws Exception
     */
    public static boolean isCachedFunctionalityUsed(String deviceName) throws Exception {
        // With no configuration, caching is treated as unused and no cache code is generated.
        if (STANDALONE_MODE) {
            return false;
        }
        
        Node device = findDeviceForGeneration(deviceName);
        if (device == null) {
            return false;
        }
        
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return false;
        }            

        for(int i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_PROPERTY)) {
                    Node property = nl.item(i);
                    // skip the entry standing for all properties
                    if (property.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES)) {
                        continue;
                    }
                    
                    Node cachedAttribute = property.getAttributes().getNamedItem(CACHED_ATTRIBUTE);
                    if (cachedAttribute != null) {
                        // The comparison is exact, so "TRUE" or "True" do not turn caching on.
                        if (cachedAttribute.getNodeValue().equals("true")) {
                            return true;
                        }
                    }
                }
            }
        return false;
    }

    /**
     * Gets the caching mode of the parameter.
     * @param deviceName name of device
     * @param propertyName name of property
     * @return cached attribute value ("true" or "false") or an empty string if the cached attribute is not present
     * @throws Exception
     */
    public static String getPropertyCachingMode(String deviceName, String propertyName) throws Exception {
        // An empty string means the cached attribute is absent, and the same value is returned in
        // standalone mode or when no property matches.
        if (STANDALONE_MODE) {
            return "";
        }
        
        Node property = findPropertyForGeneration(deviceName, propertyName);
        if (property == null) {
            return "";
        }
        
        // When the node found is the "All" entry, its cached attribute applies to the property
        // asked for.
        Node cachedAttribute =  property.getAttributes().getNamedItem(CACHED_ATTRIBUTE);
        if (cachedAttribute == null) {
            return "";
        }
        return cachedAttribute.getNodeValue();
    }
    
    /**
     * Checks if datamodule is needed to generate.
     * @param deviceName name of device
     * @return true if datamodule is needed
     * @throws Exception
     */    
    public static boolean datamoduleNeededToGenerate(String deviceName) throws Exception {
        // Standalone mode generates everything. Otherwise the data module is needed only if the
        // device lists at least one <property> element, with or without the "All" name.
        if (STANDALONE_MODE) {
            return true;
        }
        
        Node  device = findDeviceForGeneration(deviceName);
        if (device == null) {
            return false;
        }
        
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return false;
        }

        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_PROPERTY)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if property is needed to generate.
     * @param deviceName name of device
     * @param propertyName name of property
     * @return true if it is needed
     * @throws Exception
     */
    public static boolean propertyNeededToGenerate(String deviceName, String propertyName) throws Exception {
        if (STANDALONE_MODE) {
            return true;
        }
        
        Node property = findPropertyForGeneration(deviceName, propertyName);
        if (property == null) {
            return false;
        }
        
        // An "All" entry means every property is generated, even when it lists no fields.
        if (property.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES))
            return true;
        
        // An explicitly named property is generated only if it lists at least one <field> element.
        // An empty entry yields false.
        NodeList nl = property.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_PROPERTY_FIELD)) {
                    return true;
                }
            }
        }        
        return false;
    }

    /**
     * Checks if one field in one property is needed to generate.
     * 
     * @param deviceName name of device
     * @param propertyName name of property
     * @param fieldName name of field
     * @return true if it is needed
     * @throws Exception
     */
    public static boolean propertyFieldNeededToGenerate(String deviceName, String propertyName, String fieldName) throws Exception {
        // An empty or null property or field name is never generated, even in standalone mode.
        if (propertyName == null || propertyName.equals("")) {
            return false;
        }
        
        if (fieldName == null || fieldName.equals("")) {
            return false;
        }
        
        // _min, _max, _status and _units are removed so that a suffix field follows the setting
        // of its main field. For example, "gain_max" becomes "gain".
        String fn = fieldName;
        if (fn.endsWith(MIN_SUFFIX)) {
            fn = fn.substring(0, fn.length() - MIN_SUFFIX.length());
        } else if (fn.endsWith(MAX_SUFFIX)) {
            fn = fn.substring(0, fn.length() - MAX_SUFFIX.length());
        } else if (fn.endsWith(STATUS_SUFFIX)) {
            fn = fn.substring(0, fn.length() - STATUS_SUFFIX.length());
        } else if (fn.endsWith(UNITS_SUFFIX)) {
            fn = fn.substring(0, fn.length() - UNITS_SUFFIX.length());
        }
        
        // This check runs before the standalone shortcut, so the standard stamp and cycle fields
        // return false in every mode.
        if (STANDARD_FIELDS.contains(fieldName)) {
            return false;
        }

        if (STANDALONE_MODE) {
            return true;
        }
        
        Node property = findPropertyForGeneration(deviceName, propertyName);
        if (property == null) {
            return false;
        }
            
        // The node found may be the "All" entry rather than the named property. In that case every
        // field of the property counts as needed.
        if (property.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES)) {
            return true;
        }
        
        NodeList nl = property.getChildNodes();
        if (nl == null) {
            return false;
        }
        
        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_PROPERTY_FIELD)) {
                    // Field names are compared exactly, but the "All" entry is matched in any
                    // letter case. The comparison uses the suffix-stripped name, so "gain_min" is
                    // needed whenever "gain" is listed.
                    if (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(fn) 
                            || (nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_FIELDS))) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks if enum is needed to generate.
     * @param deviceName name of device
     * @param enumName name of enum
     * @return true if it is needed
     * @throws Exception
     */
    public static boolean enumNeededToGenerate(String deviceName, String enumName) throws Exception {
        if (STANDALONE_MODE) {
            return true;
        }
        Node enumeration = findEnumForGeneration(deviceName, enumName);
        // In configured mode, an enum is generated only if the device lists it by name or through
        // an "All" enum entry.
        return enumeration != null;
    }

    /**
     * Checks if bitMap is needed to generate.
     * @param deviceName name of device
     * @param bitMapName name of bitMap
     * @return true if it is needed
     * @throws Exception
     */
    public static boolean bitMapNeededToGenerate(String deviceName, String bitMapName) throws Exception {
        if (STANDALONE_MODE) {
            return true;
        }
        Node bitMap = findBitMapForGeneration(deviceName, bitMapName);
        // In configured mode, a bitmap is generated only if the device lists it by name or through
        // an "All" bitmap entry.
        return bitMap != null;
    }
    
    /**
     * Checks if generate an enum editor is needed for the enum
     * @param deviceName name of device
     * @param enumName name of enum
     * @return true if the enum has the attribute editor="true"
     * @throws Exception
     */
    public static boolean enumEditorNeededToGenerate(String deviceName, String enumName) throws Exception {
        if (STANDALONE_MODE) {
            return true;
        }
        
        Node enumeration = findEnumForGeneration(deviceName, enumName);
        if (enumeration == null) {
            return false;
        }
        
        Node editorAttribute = enumeration.getAttributes().getNamedItem(EDITOR_ATTRIBUTE);
        if (editorAttribute == null) {
            return false;
        }
        
        // Only the exact value "true" enables the editor. When the match comes from an "All"
        // entry, that entry's attribute is used.
        return "true".equals(editorAttribute.getNodeValue());
    }
    
    private static Node findDeviceForGeneration(String deviceName) throws Exception {
        if (deviceName == null || deviceName.equals("")) {
            return null;
        }
        
        NodeList nl = getDevices();
        if (nl == null) {
            return null;
        }

        for(int i = 0; i < nl.getLength(); i++)
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // Device names are compared ignoring case, so "BTVI" and "Btvi" select the same
                // entry. The first match in document order wins.
                if (nl.item(i).getNodeName().equals(DEVICE) && 
                        nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(deviceName)) {
                    return nl.item(i);
                }
            }

        return null;
    }
    
    private static Node findPropertyForGeneration(String deviceName, String propertyName) throws Exception {
        if (propertyName == null || propertyName.equals("")) {
            return null;
        }
        
        Node device = findDeviceForGeneration(deviceName);
        if (device == null) {
            return null;
        }
            
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }
        
        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_PROPERTY)) { 
                    // A property named "All" (any letter case) matches every property name. Since
                    // the first match in document order wins, an "All" entry placed before a
                    // specific property hides that property's own fields and attributes.
                    if ((nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_PROPERTIES) || 
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(propertyName))) {
                        return nl.item(i);
                    }
                }
            }
        } 

        return null;
    }
    
    private static Node findEnumForGeneration(String deviceName, String enumName) throws Exception {
        if (enumName == null || enumName.equals("")) {
            return null;
        }
        
        Node device = findDeviceForGeneration(deviceName);
        if (device == null) {
            return null;
        }
        
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }            

        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_ENUM)) { 
                    // "All" in any letter case matches every enum name, and the first matching
                    // entry in document order is returned.
                    if ((nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_ENUMS) || 
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(enumName))) {
                        return nl.item(i);
                    }
                }
            }
        }

        return null;
    }
    
    private static Node findBitMapForGeneration(String deviceName, String bitMapName) throws Exception {
        if (bitMapName == null || bitMapName.equals("")) {
            return null;
        }
        
        Node device = findDeviceForGeneration(deviceName);
        if (device == null) {
            return null;
        }
        
        NodeList nl = device.getChildNodes();
        if (nl == null) {
            return null;
        }            

        for(int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                if (nl.item(i).getNodeName().equals(DEVICE_BITMAP)) { 
                    // "All" in any letter case matches every bitmap name, and the first matching
                    // entry in document order is returned.
                    if ((nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(ALL_BITMAPS) || 
                            nl.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(bitMapName))) {
                        return nl.item(i);
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Converts the C++ type to an equivalent Java type
     * 
     * @param propertyTypeInC the type in C++
     * @return the equivalent type in Java
     */
    public static String getTypeFromCToJava(String propertyTypeInC) {
        // Types are matched exactly, including spacing. "long" maps to int because it is treated
        // as 32 bits here, while "long long" maps to long. Any type not listed is returned
        // unchanged.
        if (propertyTypeInC.equals("long long")) {
            return "long";
        }
        if (propertyTypeInC.equals("long")) {
            return "int";
        }
        if (propertyTypeInC.equals("bool")) {
            return "boolean";
        }
        if (propertyTypeInC.equals("signed char")) {
            return "byte";
        }

        if (propertyTypeInC.equals("long long[]")) {
            return "long[]";
        }
        if (propertyTypeInC.equals("long[]")) {
            return "int[]";
        }
        if (propertyTypeInC.equals("bool[]")) {
            return "boolean[]";
        }
        if (propertyTypeInC.equals("signed char[]")) {
            return "byte[]";
        }
        // A C character array maps to a Java String, and a 2D character array maps to String[].
        if (propertyTypeInC.equals("char[]")) {
            return "String";
        }

        if (propertyTypeInC.equals("long long[][]")) {
            return "long[][]";
        }
        if (propertyTypeInC.equals("long[][]")) {
            return "int[][]";
        }
        if (propertyTypeInC.equals("bool[][]")) {
            return "boolean[][]";
        }
        if (propertyTypeInC.equals("signed char[][]")) {
            return "byte[][]";
        }
        if (propertyTypeInC.equals("char[][]")) {
            return "String[]";
        }

        return propertyTypeInC;
    }

    /**
     * Checks if a field is a suffix field (ends with _max, _min, _status or _units)
     * @param fieldName name of field
     * @return true if field is a suffix field (ends with _max, _min, _status or _units), false otherwise
     */
    public static boolean isSuffixField(String fieldName) {
        // Only the suffix is checked. A name made up of the suffix alone, such as "_max", also
        // counts as a suffix field.
        if (!fieldName.endsWith(MAX_SUFFIX) && !fieldName.endsWith(MIN_SUFFIX) && !fieldName.endsWith(STATUS_SUFFIX)
                && !fieldName.endsWith(UNITS_SUFFIX)) {
            return false;
        }
        return true;
    }
    
    /**
     * Generates the getter content specific for all types of fields except Enum type.
     * @param fieldName name of property field
     * @param fieldType Java type of property field
     * @return content of getter method written in Java
     */
    public static String getGetterContent(String fieldName, String fieldType) {
        // This overload assumes every suffix field has a main field to read from.
        return getGetterContent(fieldName, fieldType, "true");
    }
    
    /**
     * Generates the getter content specific for all types of fields except Enum type.
     * @param fieldName name of property field
     * @param fieldType Java type of property field
     * @param hasMainField "true" if the suffix field is read through its main field
     * @return content of getter method written in Java
     */
    public static String getGetterContent(String fieldName, String fieldType, String hasMainField) {
        // Special case (suffix fields with main field)
        if (Boolean.parseBoolean(hasMainField) && 
                (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX) 
                        || fieldName.endsWith(UNITS_SUFFIX) || fieldName.endsWith(STATUS_SUFFIX))) {
            String call = "";
            int suffixLength = 0;
            if (fieldName.endsWith(MAX_SUFFIX)) {
                call = "getMaxValue();";
                suffixLength = MAX_SUFFIX.length();
            } else if (fieldName.endsWith(MIN_SUFFIX)) {
                call = "getMinValue();";
                suffixLength = MIN_SUFFIX.length();
            } else if (fieldName.endsWith(STATUS_SUFFIX)) {
                return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length() - STATUS_SUFFIX.length()) + "\").getValueStatus();";
            } else if (fieldName.endsWith(UNITS_SUFFIX)) {
                // A "_units" field name reaches this branch and its getter reads the main field,
                // the name with the 6-character suffix removed.
                return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length() - UNITS_SUFFIX.length()) + "\").getValueStatus();";
            }
            // min/max values of double fields are returned without a cast
            if ((!fieldName.endsWith(MAX_SUFFIX) && !fieldName.endsWith(MIN_SUFFIX)) || !fieldType.equals("double")) {
                return "return (" + fieldType + ") getFieldValue(\"" + fieldName.substring(0, fieldName.length() - suffixLength) + "\")." + call;
            } else {
                return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length() - suffixLength) + "\")." + call;
            }
        }
                        
        // Any type ending in "[][]" is read as an Array2D object. Every other type uses the
        // accessor name from getGetterSetterName, for example getFloats for "float[]".
        if (fieldType.endsWith("[][]")) {
            return "return getFieldValue(\"" + fieldName + "\").getArray2D();";
        } else {
            return "return getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(fieldType) + "();";
        }
    }

    /**
     * Generates the getter content specific for Enum field type.
     * @param fieldName name of property field
     * @param enumType Java type of enum field (/CommonEnums/Polarity or /CommonEnums/Polarity[])
     * @return content of getter method written in Java
     */
    public static String getEnumGetterContent(String fieldName, String enumType) {
        // The array rank is taken from the trailing brackets. "[][]" is removed as 4 characters
        // and "[]" as 2, so "/E/Pol[]" gives the enum name "/E/Pol" and marks it as a 1D array.
        boolean array2D = false;
        boolean array = false;
        String enumName = enumType;
        if (enumType.endsWith("[][]")) {
            array2D = true;
            enumName = enumType.substring(0, enumType.length() - 4);
        } else if (enumType.endsWith("[]")) {
            array = true;
            enumName = enumType.substring(0, enumType.length() - 2);
        }
        
        if (fieldName.endsWith(STATUS_SUFFIX)) {
            return "return getFieldValue(\"" + fieldName.substring(0, fieldName.length() - STATUS_SUFFIX.length()) + "\").getValueStatus();";        
        } else if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX)) {
            String call = "";
            int suffixLength = 0;
            if (fieldName.endsWith(MAX_SUFFIX)) {
                call = "getMaxValue()";
                suffixLength = MAX_SUFFIX.length();
            } else if (fieldName.endsWith(MIN_SUFFIX)) {
                call = "getMinValue()";
                suffixLength = MIN_SUFFIX.length();
            }

            // The min or max value is cast to int before getEnumValue is called on it.
            return "return " + enumName + ".getEnumValue((int) getFieldValue(\"" 
                + fieldName.substring(0, fieldName.length() - suffixLength) + "\")." + call + ");";

        } else if (array2D) {
            return "Array2D intArray2D =  getFieldValue(\"" + fieldName + "\").getArray2D();\n"
                + "\t\t" + enumName + "[][] enumArray2D = new " + enumName + "[intArray2D.getRowCount()][intArray2D.getColumnCount()];\n"
                + "\t\tfor (int i = 0; i < intArray2D.getRowCount(); i++) {\n"
                + "\t\t\tfor (int j = 0; j < intArray2D.getColumnCount(); j++) {\n"
                + "\t\t\t\tenumArray2D[i][j] = " + enumName + ".getEnumValue(intArray2D.getInt(i,j));\n"
                + "\t\t\t}\n"
                + "\t\t}\n"
                + "\t\treturn enumArray2D;";

        } else if (array) {
            return "int[] intArray = getFieldValue(\"" + fieldName + "\").getInts();\n"
                + "\t\t" + enumName + "[] enumArray = new " + enumName + "[intArray.length];\n"
                + "\t\tfor (int i = 0; i < intArray.length; i++) {\n"
                + "\t\t\tenumArray[i] = " + enumName + ".getEnumValue(intArray[i]);\n"
                + "\t\t}\n"
                + "\t\treturn enumArray;";
        } else {
            return "return " + enumName + ".getEnumValue(getFieldValue(\"" + fieldName + "\").getInt());";
        }
    }
    
    /**
     * Generates the setter content specific for Enum field type.
     * @param fieldName name of property field
     * @param enumType Java type of enum field (/CommonEnums/Polarity or /CommonEnums/Polarity[])
     * @return content of setter method written in Java
     */
    public static String getEnumSetterContent(String fieldName, String enumType) {
        // Any type ending in "[]", including "[][]", is treated here as a 1D array.
        boolean array = false;
        if (enumType.endsWith("[]")) {
            array = true;
        }
        
        if (array) {
            return "int[] intArray = new int[" + fieldName + ".length];\n"
            + "\t\tfor (int i = 0; i < " + fieldName + ".length; i++) {\n"
            + "\t\t\tintArray[i] = " + fieldName + "[i].getFesaValue();\n"
            + "\t\t}\n"
            + "\t\t((MapParameterValue) getParameterValue()).setInts(\"" + fieldName + "\", intArray);";
        } else {
            return "((MapParameterValue) getParameterValue()).setInt(\"" + fieldName + "\", " + fieldName + ".getFesaValue());";
        }
        
    }

    /**
     * Generates the getter content specific for BitMap field type.
     * @param fieldName name of property field
     * @param bitMapType Java type of bitMap field (/CommonEnums/HardwareConfiguration or /CommonEnums/HardwareConfiguration[])
     * @param javaParameterType Java type of field that the bitMap structure represents (int or int[])
     * @return content of getter method written in Java
     */
    public static String getBitMapGetterContent(String fieldName, String bitMapType, String javaParameterType) {
        boolean array2D = false;
        boolean array = false;
        String bitMapName = bitMapType;
        if (bitMapType.endsWith("[][]")) {
            array2D = true;
            bitMapName = bitMapType.substring(0, bitMapType.length() - 4);
        } else if (bitMapType.endsWith("[]")) {
            array = true;
            bitMapName = bitMapType.substring(0, bitMapType.length() - 2);
        }
                
        if (fieldName.endsWith(MAX_SUFFIX) || fieldName.endsWith(MIN_SUFFIX)) {
            String call = "";
            int suffixLength = 0;
            if (fieldName.endsWith(MAX_SUFFIX)) {
                call = "getMaxValue()";
                suffixLength = MAX_SUFFIX.length();
            } else if (fieldName.endsWith(MIN_SUFFIX)) {
                call = "getMinValue()";
                suffixLength = MIN_SUFFIX.length();
            }

            // The min or max value is cast to javaParameterType and wrapped in a new bitmap
            // instance.
            return "return new " + bitMapName + "((" + javaParameterType + ") getFieldValue(\"" 
                + fieldName.substring(0, fieldName.length() - suffixLength) + "\")." + call + ");";
            
        } else if (array2D) {
            return "Array2D array2D =  getFieldValue(\"" + fieldName + "\").getArray2D();\n"
                + "\t\t" + bitMapName + "[][] bitMapArray2D = new " + bitMapName + "[array2D.getRowCount()][array2D.getColumnCount()];\n"
                + "\t\tfor (int i = 0; i < array2D.getRowCount(); i++) {\n"
                + "\t\t\tfor (int j = 0; j < array2D.getColumnCount(); j++) {\n"
                + "\t\t\t\tbitMapArray2D[i][j] = new " + bitMapName + "(array2D.get" + getGetterSetterName(javaParameterType) + "(i,j));\n"
                + "\t\t\t}\n"
                + "\t\t}\n"
                + "\t\treturn bitMapArray2D;";
            
        } else if (array) {
            // For javaParameterType "int" this builds "getInts()", an int[] array and one bitmap
            // per element.
            return javaParameterType + "[] array = getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(javaParameterType) + "s();\n"
                + "\t\t" + bitMapName + "[] bitMapArray = new " + bitMapName + "[array.length];\n"
                + "\t\tfor (int i = 0; i < array.length; i++) {\n"
                + "\t\t\tbitMapArray[i] = new " + bitMapName + "(array[i]);\n"
                + "\t\t}\n"
                + "\t\treturn bitMapArray;";
        } else {
            return "return new " + bitMapName + "(getFieldValue(\"" + fieldName + "\").get" + getGetterSetterName(javaParameterType) + "());";
        }
    }
    
    /**
     * Generates the setter content specific for BitMap field type.
     * @param fieldName name of property field
     * @param bitMapType Java type of bitMap field (/CommonEnums/HardwareConfiguration or /CommonEnums/HardwareConfiguration[])
     * @param javaParameterType Java type of field that the bitMap structure represents (int or int[])
     * @return content of setter method written in Java
     */
    public static String getBitMapSetterContent(String fieldName, String bitMapType, String javaParameterType) {
        boolean array = false;
        // Any type ending in "[]", including "[][]", takes the 1D array path.
        if (bitMapType.endsWith("[]")) {
            array = true;
        }
        
        if (array) {
            return javaParameterType + "[] array = new " + javaParameterType + "[" + fieldName + ".length];\n"
            + "\t\tfor (int i = 0; i < " + fieldName + ".length; i++) {\n"
            + "\t\t\tarray[i] = " + fieldName + "[i].getFesaValue();\n"
            + "\t\t}\n"
            + "\t\t((MapParameterValue) getParameterValue()).set" + getGetterSetterName(javaParameterType) 
                + "s(\"" + fieldName + "\", array);";
    } else {
            return "((MapParameterValue) getParameterValue()).set" + getGetterSetterName(javaParameterType) 
                     + "(\"" + fieldName + "\", " + fieldName + ".getFesaValue());";
    }
        
    }

    /**
     * Builds the name part of a getter or setter for a Java type
     * (e.g. "Float", "Floats" or "Floats2D").
     * @param fieldType Java type of the field
     * @return the name part of the accessor
     */
    public static String getGetterSetterName(String fieldType) {
        // The first letter is upper-cased and the rest lower-cased. "float[]" becomes "Float[]"
        // and then, with the brackets cut, "Floats". "float[][]" becomes "Floats2D".
        String capitalized = capitalizeFirstLetter2(fieldType);

        if (fieldType.indexOf("[]") == -1) {
            return capitalized;
        } else if (fieldType.indexOf("[][]") == -1) {
            return capitalized.substring(0, capitalized.length() - 2) + "s";
        }
        return capitalized.substring(0, capitalized.length() - 4) + "s2D";
    }

    
    /**
     * Builds the value type constant name for a Java type
     * (e.g. "FLOAT", "FLOAT_ARRAY" or "FLOAT_ARRAY_2D").
     * @param fieldType Java type of the field
     * @return the value type constant name
     */
    public static String getValueTypeNameObject(String fieldType) {
        // "float[][]" becomes "FLOAT[][]", then the 4 bracket characters are cut and "_ARRAY_2D"
        // is added, giving "FLOAT_ARRAY_2D".
        String upper = fieldType.toUpperCase();

        if (fieldType.indexOf("[]") == -1) {
            return upper;
        } else if (fieldType.indexOf("[][]") == -1) {
            return upper.substring(0, upper.length() - 2) + "_ARRAY";
        }
        return upper.substring(0, upper.length() - 4) + "_ARRAY_2D";
    }

    /**
     * Returns the device name unchanged if it contains a lower case letter;
     * otherwise the first letter is kept upper case and the rest is made lower case.
     * 
     * @param deviceName the FESA device name
     * @return the device name to use
     */
    public static  String getDeviceNameFromFesa(String deviceName) {
        int i = 0;
        // Any ASCII lower-case letter keeps the name as it is. A name like "BTVI" becomes "Btvi",
        // and an empty name stays empty.
        while (i < deviceName.length()) {
            if (deviceName.charAt(i) >= 'a' && deviceName.charAt(i) <= 'z') {
                return deviceName;
            }
            i++;
        }
        return capitalizeFirstLetter2(deviceName);
    }

    /**
     * Transforms a string into a valid Java String literal.
     * 
     * @param string the String to transform.
     * @return A valid Java String literal.
     */
    public static String convertToJavaString(String string) {
        // Only the double quote and the backslash are escaped. Newlines and other control
        // characters pass through unchanged.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * An empty or null unit gives an empty string, and an empty or null power gives the unit
     * alone. Unlisted combinations are joined as they are, so "m" with power "2" gives "m2" and
     * "V" with "-6" gives "V-6".
     */
    public static String getUnitNameFromFesa(String basicUnit, String power) {
        if (basicUnit == null || basicUnit.equals("")) {
            return "";
        }
        if (power == null || power.equals("")) {
            return basicUnit;
        }
        // prefixed names for common units and powers
        if (basicUnit.equals("m")) {
            if (power.equals("-3")) {
                return "mm";
            }
            if (power.equals("-2")) {
                return "cm";
            }
            if (power.equals("-1")) {
                return "dm";
            }
            if (power.equals("3")) {
                return "km";
            }
        }
        if (basicUnit.equals("V")) {
            if (power.equals("-3")) {
                return "mV";
            }
            if (power.equals("3")) {
                return "kV";
            }
        }
        if (basicUnit.equals("A")) {
            if (power.equals("-3")) {
                return "mA";
            }
            if (power.equals("3")) {
                return "kA";
            }
        }
        
        if (basicUnit.equals("s")) {
            if (power.equals("-3")) {
                return "ms";
            }
        }
        
        return basicUnit + power;
    }


    private final static int MAX_OUTPUT_LENGTH = 70;
    
    private final static String OK = "OK";

    /**
     * Log start message. Pads it with '.' so that a following 'OK' ends at column 70.
     * @param message the message to print
     */
    public static void logStart(String message) {
        StringBuilder sb = new StringBuilder(message);
        // The message is padded with dots to 68 characters, so that a following "OK" ends at
        // column 70. For example, a 10-character message gets 58 dots. A message of 68 characters
        // or more is printed unpadded.
        while (sb.length() < MAX_OUTPUT_LENGTH - OK.length()) {
            sb.append('.');
        }
        
        // print is used without a newline, so that logOk or log can finish the same line.
        System.out.print(sb.toString());
    }

    /**
     * Write 'OK'.
     */
    public static void logOk() {
        log(OK);
    }

    /**
     * Log message.
     * @param message the message to print
     */
    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * This is a manual check of sample lookups. Running it without standalone mode needs
     * FesaDeviceFields.xml on the classpath.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(getGetterContent("filter_status", "float", "true"));
        System.out.println(propertyNeededToGenerate("Bxscint","Acquisition"));
        System.out.println(propertyFieldNeededToGenerate("Bxscint", "Acquisition", "coincidenceDeviceName"));
        System.out.println(propertyFieldNeededToGenerate("Btvi", "Setting", "acqStamp"));
        System.out.println(propertyFieldNeededToGenerate("Btvi", "Status", "coincidenceDeviceName"));
    }


}
