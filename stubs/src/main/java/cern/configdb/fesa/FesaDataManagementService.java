package cern.configdb.fesa;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the configuration database service: a small working replacement that keeps the
 * documents it is given in a store directory on this machine. Class designs and deployments are
 * stored per name, version and architecture; instantiation units per deploy unit and server, from
 * which they are extracted again. The NORMAL mode refuses to replace a stored instantiation unit,
 * WIPE replaces it.
 */
public class FesaDataManagementService {

    private File storeDirectory;

    public void setStoreDirectory(String storeDirectory) {
        this.storeDirectory = new File(storeDirectory);
    }

    public void insertClassDesign(String xml, String username, String architecture) {
        Document design = parse(xml);
        store("designs", value(design, "/*/information/class-name") + "_" + version(design, "class") + "_" + architecture, xml, true);
    }

    public void insertDeployment(String xml, String username, String architecture) {
        Document deployment = parse(xml);
        store("deployments", value(deployment, "/*/information/deploy-unit-name") + "_" + version(deployment, "deploy-unit")
                + "_" + architecture, xml, true);
    }

    public void insertInstantiationUnit(String xml, String username) {
        insertInstantiationUnit(xml, username, "NORMAL");
    }

    public void insertInstantiationUnit(String xml, String username, String mode) {
        if (!"NORMAL".equals(mode) && !"WIPE".equals(mode)) {
            throw new IllegalArgumentException("Unknown insertion mode " + mode);
        }
        Document unit = parse(xml);
        store("instances", instanceKey(value(unit, "/*/information/deploy-unit-name"), value(unit, "/*/information/server-name")),
                xml, "WIPE".equals(mode));
    }

    public String extractInstantiationUnit(String deployUnitName, String serverName) {
        File file = new File(new File(storeDirectory, "instances"), instanceKey(deployUnitName, serverName));
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private static String instanceKey(String deployUnitName, String serverName) {
        return deployUnitName + "_" + serverName + ".instance";
    }

    private void store(String kind, String key, String xml, boolean replace) {
        File file = new File(new File(storeDirectory, kind), key);
        if (file.exists() && !replace) {
            throw new IllegalStateException(key + " is already stored");
        }
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not store " + file, e);
        }
    }

    private static String version(Document document, String prefix) {
        String info = "/*/information/" + prefix;
        return value(document, info + "-major-version") + "." + value(document, info + "-minor-version") + "."
                + value(document, info + "-tiny-version");
    }

    private static String value(Document document, String xPath) {
        try {
            String value = XPathFactory.newInstance().newXPath().evaluate(xPath, document).trim();
            if (value.isEmpty()) {
                throw new IllegalArgumentException("The document has no " + xPath);
            }
            return value;
        } catch (javax.xml.xpath.XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a valid document: " + e.getMessage(), e);
        }
    }
}
