/*
 * Runs an external migration script on a document's project, either forwards or in reverse. The
 * command is the absolute path of the migration resource that ResourceLocator finds for the
 * configured script name, followed by an optional reverse flag and the document's absolute path.
 * It is launched with the project directory as its working directory. fesaVersion is the target
 * version by which Updater keys this migrator, and it also appears in the error message.
 */
package cern.fesa.control.update;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the source of the FesaDocument
 */
public class Migrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Migrator.class);
    private final static String REVERSE_OPT = "--reverse";

    private String fesaVersion;
    private String script;
    
    /**
     * Does nothing.
     */
    public Migrator() {
        super();
    }

    public void setFesaVersion(String fesaVersion) {
        this.fesaVersion = fesaVersion;
    }
    
    public String getFesaVersion() {
        return fesaVersion;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * @param fesaDocument
     * @throws FesaException
     */
    public void migrate(FesaDocument fesaDocument,boolean reverse) throws FesaException {
        File projectDir = fesaDocument.getProjectPath();
        String command = buildCommand(fesaDocument,reverse);
        try {

            ProcessUtils.launchProcess(command, projectDir);

        } catch (Exception e) {
            // The message reads, e.g., "Could not migrate proj to 4.0.0" or "... back from 4.0.0";
            // the version is this migrator's own, not the document's.
            String direction = " to ";
            if (reverse) {
                direction = " back from ";
            }
            throw new FesaException("Could not migrate " + projectDir.getName() + direction + fesaVersion, e);
        }
    }

    /**
     * @param fesaDocument
     * @return
     * @throws FesaException 
     */
    private String buildCommand(FesaDocument fesaDocument,boolean reverse) throws FesaException {
        String command = ResourceLocator.getInstance().getMigrationResource(script).getAbsolutePath();
        if(reverse){
            command+=" "+REVERSE_OPT;
        }
        command+=" "+fesaDocument.getAbsolutePath();
        return command;
    }

}
