/*
 * Shared string constants for folder names, file extensions, preference keys, executable kinds and
 * delivery paths. Several paths are templates that hold ${NAME} placeholders built from the
 * DELIVERY_PATH_* and DEPLOYUNIT_* keys, which callers must substitute before using them. Many
 * values are composed from others at class-load time, so changing a base constant also changes
 * every string built from it.
 */
package cern.fesa.control.configuration;

/**
 * Holds all constants needed by the plug-in.
 */
public class LabConstants {
    /**
     * Mode 664 with group fesa. The group is written literally here rather than taken from
     * INSTALL_GROUP_DEFAULT, so changing one leaves the other unchanged.
     */
    public static final String INSTALL_COMMAND_DEFAULT = "install -m 664 -g fesa";
    public static final String INSTALL_GROUP_DEFAULT = "fesa";

    public static final String STATE_DEVELOPMENT = "development";
    public static final String STATE_OPERATIONAL = "operational";
    public static final String STATE_INUSE = "inUse";

    public static final String TEST_FOLDER = "test";
    public static final String SRC_FOLDER = "src";
    public static final String GENERATED_FOLDER = "generated";
    public static final String XML_FOLDER = "xml";
    public static final String CPP_FOLDER = "cpp";
    public static final String DOC_FOLDER = "docs";
    public static final String COMMON_FOLDER = "Common";
    public static final String USERCODE_FOLDER = "UserCode";
    public static final String GENERATED_CODE_FOLDER = "GeneratedCode";
    public static final String RT_FOLDER = "RealTime";
    public static final String SERVER_FOLDER = "Server";
    public static final String BUILD_FOLDER = "build";
    public static final String BIN_FOLDER = "bin";
    public static final String LIBRARY_NAME = "lib";

    public static final String FESA_LIBRARY_NAME = "libfesa-class-";
    public static final String FESA_LIBRARY_EXTENSION = ".a";

    public static final String CPU_64BIT = "x86_64";

    public static final String EXECUTABLE = "executable";
    public static final String EXECUTABLE_RT = "rt";
    public static final String EXECUTABLE_SERVER = "server";
    public static final String EXECUTABLE_MIXED = "mixed";

    public static final String DESIGN_EXTENSION = ".design";
    public static final String DEPLOY_EXTENSION = ".deploy";
    public static final String INSTANCE_EXTENSION = ".instance";
    public static final String XML_EXTENSION = ".xml";
    public static final String H_EXTENSION = ".h";
    public static final String CPP_EXTENSION = ".cpp";
    public static final String HTML_EXTENSION = ".html";
    public static final String SCRIPT_EXTENSION = ".sh";
    /**
     * Unlike the other extensions, this one has no leading dot, so appending it to a base name
     * gives, for example, "Foomsg.h".
     */
    public static final String MSGH_EXTENSION = "msg.h";

    // preferences
    public static final String PREF_DONT_CHECK_REPOSITORY = "DONT_CHECK_REPOSITORY";
    public static final String PREF_DONT_GENERATE_SOURCES = "DONT_GENERATE_SOURCES";
    public static final String PREF_DONT_COMPILE_SOURCES = "DONT_COMPILE_SOURCES";
    public static final String PREF_EXPORT_TO_DATABASE = "EXPORT_TO_DATABASE";
    public static final String PREF_INSTALL_COMMAND = "INSTALL_COMMAND";
    public static final String PREF_INSTALL_GROUP = "INSTALL_GROUP";

    public static final String PREF_ALLOW_INVALID_CLASS_TEMPLATES = "ALLOW_INVALID_CLASS_TEMPLATES";
    public static final String PREF_FORMAT_DESIGN_DOCUMENTS_ON_SAVE = "FORMAT_DESIGN_DOCUMENTS_ON_SAVE";

    /**
     * Placeholder names used inside ${...} in the template paths below; for example,
     * DELIVERY_PATH_FESA_CLASS_NAME becomes ${CLASS_NAME}.
     */
    public static final String DELIVERY_PATH_CPU = "CPU";
    public static final String DELIVERY_PATH_FESA_RELEASE = "FESA_RELEASE";
    public static final String DELIVERY_PATH_FESA_VERSION = "FESA_VERSION";
    public static final String DELIVERY_PATH_FESA_CLASS_NAME = "CLASS_NAME";
    public static final String DELIVERY_PATH_FESA_CLASS_VERSION = "CLASS_VERSION";
    public static final String DELIVERY_PATH_STATE = "STATE";

    public static final String CLASS_DELIVERY_PATH = "/common/export/fesa/fesa-equipment/";
    /**
     * Evaluates to "/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include".
     * The libs, xml and inheritance folders below all evaluate to the same string without
     * "/include".
     */
    public static final String INCLUDES_CLASS_FOLDER = CLASS_DELIVERY_PATH + "${" + DELIVERY_PATH_FESA_CLASS_NAME
            + "}/${" + DELIVERY_PATH_FESA_CLASS_VERSION + "}/include";
    public static final String LIBS_CLASS_FOLDER = CLASS_DELIVERY_PATH + "${" + DELIVERY_PATH_FESA_CLASS_NAME
            + "}/${" + DELIVERY_PATH_FESA_CLASS_VERSION + "}";
    public static final String XML_CLASS_FOLDER = CLASS_DELIVERY_PATH + "${" + DELIVERY_PATH_FESA_CLASS_NAME + "}/${"
            + DELIVERY_PATH_FESA_CLASS_VERSION + "}";
    public static final String INHERITANCE_FOLDER = CLASS_DELIVERY_PATH + "${" + DELIVERY_PATH_FESA_CLASS_NAME + "}/${"
            + DELIVERY_PATH_FESA_CLASS_VERSION + "}";

    public static final String EXPORT4FEC_DATA_FOLDER_BASE = "/common/fesadata/";
    public static final String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/";
    public static final String EXPORT4FEC_FOLDER_LOCAL = "local";

    /**
     * A relative fragment "/${FESA_VERSION}/". The message location next to it equals
     * FESA_CFG_LOCATION plus "${FESA_VERSION}", but it is spelled out separately, so the two must
     * be kept in step by hand.
     */
    public static final String FESA_CFG_FILE_LOCATION = "/${" + DELIVERY_PATH_FESA_VERSION + "}/";
    public static final String FESA_MSG_FILE_LOCATION = "/common/export/fesa/global/etc/fesa/${"
            + DELIVERY_PATH_FESA_VERSION + "}";
    public static final String FESA_CFG_LOCATION = "/common/export/fesa/global/etc/fesa/";
    /**
     * These names match the unprefixed set further down except the FEC file, which is
     * "fesa.fec.cfg" here and "fesa.cfg" there.
     */
    public static final String FESA_RDA_CFG_FILE_NAME = "cmw.cfg";
    public static final String FESA_LOG_CFG_FILE_NAME = "log.cfg";
    public static final String FESA_FEC_CFG_FILE_NAME = "fesa.fec.cfg";
    public static final String FESA_MSG_FILE_NAME = "messages.cfg";
    public static final String FESA_MSG_GSI_FILE_NAME = "messagesLab.cfg";
    public static final String FESA_INSTANCE_FILE_NAME_PREFIX = "DeviceData_";

    public static final String DEPLOYUNIT_NAME_REPLACEMENT = "DU_NAME";
    public static final String DEPLOYUNIT_EXECUTABLE_REPLACEMENT = "EXECUTABLE";
    public static final String RUN_SCRIPT_TEMPLATE = "lab/deployment/LabRunScript.xsl";
    public static final String RUN_SCRIPT_NAME_PREFIX = "startManually_";
    /**
     * Evaluates to "startManually_${DU_NAME}${EXECUTABLE}.sh". For example, with DU_NAME "MyDU"
     * and EXECUTABLE "_R", the result is "startManually_MyDU_R.sh".
     */
    public static final String RUN_SCRIPT_NAME = RUN_SCRIPT_NAME_PREFIX + "${" + DEPLOYUNIT_NAME_REPLACEMENT + "}${"
            + DEPLOYUNIT_EXECUTABLE_REPLACEMENT + "}" + SCRIPT_EXTENSION;

    /**
     * Short suffixes paired by name with the executable kinds rt, server and mixed declared above.
     */
    public static final String EXECUTABLE_RT_NAME = "_R";
    public static final String EXECUTABLE_SERVER_NAME = "_S";
    public static final String EXECUTABLE_MIXED_NAME = "_M";

    public static final String RDA_CFG_FILE_NAME = "cmw.cfg";
    public static final String LOG_CFG_FILE_NAME = "log.cfg";
    public static final String FEC_CFG_FILE_NAME = "fesa.cfg";
    public static final String MSG_FILE_NAME = "messages.cfg";
    public static final String MSG_GSI_FILE_NAME = "messagesLab.cfg";

    public static final String FESA_CLASS_DOCUMENTATION_LOCATION = "https://fesa-docs.example/dav/fesa/classes/";

    public static final String FEC_DEVELOPMENT_STATE_FILE_NAME = "DEV_FEC";

    public static final String FEC_VERSION_FILE = "FESA_software.versions";

    public static final String FEX_ZIP_FILE_LOCATION = "/common/usr/fesa/htdocs/fex";
}
