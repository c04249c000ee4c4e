/*
 * Tests the static helpers of XSLSupport that decide which devices, properties, fields, enums and
 * bitmaps are generated, build Java accessor bodies as strings, convert type and unit names, and
 * create folders. All checks here are plain calls on fixed inputs with expected strings or
 * booleans.
 */
package cern.fesa.japc.codegen.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XSLSupportTest {

    @Test
    public void generationChecksAnswerFromTheDeviceFields() throws Exception {
        // Caching is used for Bxscint and not for Btvi; only Acquisition has caching mode "true",
        // and Setting gives an empty string.
        assertTrue(XSLSupport.isCachedFunctionalityUsed("BXSCINT"));
        assertFalse(XSLSupport.isCachedFunctionalityUsed("Btvi"));
        assertEquals("true", XSLSupport.getPropertyCachingMode("Bxscint", "Acquisition"));
        assertEquals("", XSLSupport.getPropertyCachingMode("Bxscint", "Setting"));
        // Btvi needs a data module; an unknown device does not.
        assertTrue(XSLSupport.datamoduleNeededToGenerate("Btvi"));
        assertFalse(XSLSupport.datamoduleNeededToGenerate("Unknown"));

        assertTrue(XSLSupport.propertyNeededToGenerate("Bxscint", "Acquisition"));
        assertFalse(XSLSupport.propertyNeededToGenerate("Btvi", "Status"));
        assertFalse(XSLSupport.propertyNeededToGenerate("Bxscint", "Other"));
        // For Bxscint only certain fields are generated, including suffixed forms such as gain_max
        // and gain_units, but not offset; for Btvi any Setting field is generated except acqStamp.
        assertTrue(XSLSupport.propertyFieldNeededToGenerate("Bxscint", "Acquisition", "coincidenceDeviceName"));
        assertTrue(XSLSupport.propertyFieldNeededToGenerate("Bxscint", "Setting", "gain_max"));
        assertTrue(XSLSupport.propertyFieldNeededToGenerate("Bxscint", "Setting", "gain_units"));
        assertFalse(XSLSupport.propertyFieldNeededToGenerate("Bxscint", "Setting", "offset"));
        assertTrue(XSLSupport.propertyFieldNeededToGenerate("Btvi", "Setting", "anything"));
        assertFalse(XSLSupport.propertyFieldNeededToGenerate("Btvi", "Setting", "acqStamp"));

        // Bxscint limits enums to a known set, while Btvi generates any enum but no editor for it.
        assertTrue(XSLSupport.enumNeededToGenerate("Bxscint", "Mode"));
        assertFalse(XSLSupport.enumNeededToGenerate("Bxscint", "Other"));
        assertTrue(XSLSupport.enumNeededToGenerate("Btvi", "Other"));
        assertTrue(XSLSupport.enumEditorNeededToGenerate("Bxscint", "Mode"));
        assertFalse(XSLSupport.enumEditorNeededToGenerate("Btvi", "Other"));
        assertTrue(XSLSupport.bitMapNeededToGenerate("Bxscint", "HardwareStatus"));
        assertFalse(XSLSupport.bitMapNeededToGenerate("Bxscint", "Other"));

        // createDirectories creates both missing levels, p and q, under a new temporary folder.
        File generated = new File(Files.createTempDirectory("xsl").toFile(), "p/q");
        XSLSupport.createDirectories(generated.getAbsolutePath());
        assertTrue(generated.isDirectory());
    }

    @Test
    public void accessorContentAndNames() {
        // A _max, _min or _status suffix reads the limit or status of the base field; float limits
        // get a cast, e.g. gain_max as float gives (float) getMaxValue(), while gain_min as double
        // does not.
        assertEquals("return getFieldValue(\"gain\").getFloat();", XSLSupport.getGetterContent("gain", "float"));
        assertEquals("return (float) getFieldValue(\"gain\").getMaxValue();", XSLSupport.getGetterContent("gain_max", "float"));
        assertEquals("return getFieldValue(\"gain\").getMinValue();", XSLSupport.getGetterContent("gain_min", "double"));
        // The third argument controls suffix handling: "true" maps gain_status to getValueStatus,
        // and "false" reads gain_max as a field of its own.
        assertEquals("return getFieldValue(\"gain\").getValueStatus();", XSLSupport.getGetterContent("gain_status", "float", "true"));
        assertEquals("return getFieldValue(\"gain_max\").getFloat();", XSLSupport.getGetterContent("gain_max", "float", "false"));
        assertEquals("return getFieldValue(\"map\").getArray2D();", XSLSupport.getGetterContent("map", "double[][]"));
        // Enum getters pass the int through Pol.getEnumValue, enum arrays start from getInts, and
        // enum setters store getFesaValue.
        assertEquals("return Pol.getEnumValue(getFieldValue(\"pol\").getInt());", XSLSupport.getEnumGetterContent("pol", "Pol"));
        assertTrue(XSLSupport.getEnumGetterContent("pol", "Pol[]").startsWith("int[] intArray = getFieldValue(\"pol\").getInts();"));
        assertEquals("((MapParameterValue) getParameterValue()).setInt(\"pol\", pol.getFesaValue());",
                XSLSupport.getEnumSetterContent("pol", "Pol"));
        assertEquals("return Pol.getEnumValue((int) getFieldValue(\"pol\").getMaxValue());", XSLSupport.getEnumGetterContent("pol_max", "Pol"));
        // Bitmap getters wrap the int in the bitmap type's constructor, casting the limit for
        // hw_min; array setters end with setInts.
        assertEquals("return new Hw(getFieldValue(\"hw\").getInt());", XSLSupport.getBitMapGetterContent("hw", "Hw", "int"));
        assertEquals("return new Hw((int) getFieldValue(\"hw\").getMinValue());", XSLSupport.getBitMapGetterContent("hw_min", "Hw", "int"));
        assertTrue(XSLSupport.getBitMapSetterContent("hw", "Hw[]", "int").endsWith(".setInts(\"hw\", array);"));
        // float[][] is named Floats2D, float[] is FLOAT_ARRAY, C long[] becomes Java int[], and
        // char[] becomes String.
        assertEquals("Floats2D", XSLSupport.getGetterSetterName("float[][]"));
        assertEquals("FLOAT_ARRAY", XSLSupport.getValueTypeNameObject("float[]"));
        assertEquals("int[]", XSLSupport.getTypeFromCToJava("long[]"));
        assertEquals("String", XSLSupport.getTypeFromCToJava("char[]"));
        assertTrue(XSLSupport.isSuffixField("gain_units"));
        // BTVI becomes Btvi, and convertToJavaString puts a backslash before a double quote.
        assertEquals("Btvi", XSLSupport.getDeviceNameFromFesa("BTVI"));
        assertEquals("a\\\"b", XSLSupport.convertToJavaString("a\"b"));
    }

    @Test
    public void unitNames() {
        // ("m", "-3") gives mm and ("V", "3") gives kV, but ("m", "2") gives m2; an empty second
        // argument keeps the unit, and a null unit gives an empty string.
        assertEquals("mm", XSLSupport.getUnitNameFromFesa("m", "-3"));
        assertEquals("kV", XSLSupport.getUnitNameFromFesa("V", "3"));
        assertEquals("ms", XSLSupport.getUnitNameFromFesa("s", "-3"));
        assertEquals("m2", XSLSupport.getUnitNameFromFesa("m", "2"));
        assertEquals("A", XSLSupport.getUnitNameFromFesa("A", ""));
        assertEquals("", XSLSupport.getUnitNameFromFesa(null, "3"));
    }
}
