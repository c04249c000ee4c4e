/*
 * Lets a user pick one XML document in a Swing file dialog and inserts it into the configuration
 * repository through a shared client, choosing the insert call from the file extension. The client
 * is built once in the static initializer from the configdb.environment system property, so the
 * environment is fixed before any upload runs. main checks the two arguments, then upload runs
 * selectFile, getExtension and one of three upload helpers. Each helper reads the file text with
 * getFileContent and passes it along with the current user login.
 */
package cern.configdb.fesa.client.apps;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

/**
 * Program to upload documents from files to the repository
 */
public class DocumentUploader {

    private static final String INSTANCE_FILE_EXT = ".instance";
    private static final String DEPLOY_UNIT_EXT = ".deploy";
    private static final String CLASS_DESIGN_EXT = ".design";

    private static final String ENV_VARIABLE = "configdb.environment";

    private static final FesaDataManagementClient instance;

    /**
     * Falls back to "???" when user.name is not set, and is sent as the login on every insert.
     */
    private static final String login = System.getProperty("user.name", "???");

    static {
        // Enum.valueOf needs the exact constant name, so an unknown property value throws
        // IllegalArgumentException during class initialization and no upload can run.
        String envString = System.getProperty(ENV_VARIABLE, DbEnvironment.DEV_GSI.toString());
        DbEnvironment env = DbEnvironment.valueOf(envString);

        instance = FesaDataManagementClient.getInstance(env);
    }

    public void upload(String architecture, String fec) throws IOException {
        File aFile = selectFile();
        // getExtension keeps the leading dot, and equals is case-sensitive, so "A.DESIGN" falls
        // through to the unsupported branch.
        String ext = getExtension(aFile.getName());

        if (ext.equals(CLASS_DESIGN_EXT)) {
            System.out.println("Inserting a class design");
            uploadClassDesign(aFile, architecture);
        } else if (ext.equals(DEPLOY_UNIT_EXT)) {
            System.out.println("Inserting a deploy unit design");
            uploadDeployUnitDesign(aFile, architecture);
        } else if (ext.equals(INSTANCE_FILE_EXT)) {
            System.out.println("Inserting an instance file");
            uploadInstance(aFile, fec);
        } else {
            System.out.println("Unsupported document type (extension " + ext + ")");
        }

        System.out.println("done!");
    }

    private File selectFile() throws FileNotFoundException {
        JFileChooser fileChooser = new JFileChooser();
        int rc = fileChooser.showOpenDialog(null);
        if (rc != JFileChooser.APPROVE_OPTION) {
            // A cancelled or failed dialog ends the upload here, and main prints this message to
            // stderr.
            throw new FileNotFoundException("No file selected");
        } else {
            return fileChooser.getSelectedFile();
        }
    }

    private String getExtension(String aFileName) {
        // Takes the last dot, so "unit.v2.deploy" yields ".deploy", while a name without any dot
        // gives "", which upload reports as unsupported.
        int idx = aFileName.lastIndexOf(".");
        if (idx == -1) {
            return "";
        } else {
            return aFileName.substring(idx);
        }
    }

    private void uploadClassDesign(File aFile, String architecture) throws IOException {
        String xml = getFileContent(aFile.getAbsolutePath());
        instance.insertClassDesign(xml, login, architecture);
    }

    private void uploadDeployUnitDesign(File aFile, String architecture) throws IOException {
        String xml = getFileContent(aFile.getAbsolutePath());
        instance.insertDeployment(xml, login, architecture);
    }

    private void uploadInstance(File aFile, String fec) throws IOException {
        String xml = getFileContent(aFile.getAbsolutePath());
        instance.insertInstantiationUnit(xml, login);
    }

    private String getFileContent(String aFilePath) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(aFilePath));
        // Decodes with the platform default charset, so the file's encoding must match it, and
        // Charset.decode replaces malformed bytes instead of failing.
        Charset charset = Charset.defaultCharset();
        return charset.decode(ByteBuffer.wrap(bytes)).toString();
    }

    public static void main(String[] args) {
        // Both arguments must be present and non-empty before the dialog opens, and a failed check
        // throws instead of printing usage.
        if ((args.length < 2) || args[0].isEmpty() || args[1].isEmpty()) {
            throw new IllegalArgumentException("Architecture and FEC cannot be null or empty");
        }

        try {
            new DocumentUploader().upload(args[0], args[1]);
        } catch (IOException e) {
            // Only IOException, including a cancelled file choice, is caught and printed, so other
            // exceptions still leave main.
            System.err.println(e.getMessage());
        }
    }
}
