/*
 * Mutable JVM-wide settings, one static field for each LabConstants PREF_* key. Each starts at
 * false or at the LabConstants install defaults.
 */
package cern.fesa.control.configuration;

public class LabParameters {
    public static boolean DONT_CHECK_REPOSITORY = false;
    public static boolean DONT_GENERATE_SOURCES = false;
    public static boolean DONT_COMPILE_SOURCES = false;
    public static boolean EXPORT_TO_DATABASE = false;
    public static String INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
    public static String INSTALL_GROUP = LabConstants.INSTALL_GROUP_DEFAULT;

    public static boolean ALLOW_INVALID_CLASS_TEMPLATES = false;
    public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;

}
