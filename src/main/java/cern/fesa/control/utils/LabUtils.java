package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.errorreporting.AutomaticErrorReportProduction;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run system tools (install, chgrp, ln, unlink, chmod, conditions-loader) for
 * deployment and condition-file handling, plus one instance part that needs a credential provider.
 */
public class LabUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);

	private CredentialProvider credentialProvider;

	/**
	 * Sets the credential provider instance.
	 * 
	 * @param credentialProvider - The credential provider entity.
	 */
	public void setCredentialProvider(CredentialProvider credentialProvider){
		this.credentialProvider=credentialProvider;
	}

	/**
	 * Splits the configured command on whitespace but appends each argument whole, so a path with
	 * spaces stays one argument and no shell is involved. Example: "install -m 664 -g fesa" with
	 * "a.txt", "/x" gives [install, -m, 664, -g, fesa, a.txt, /x].
	 */
	private static String[] commandWith(String command, String... arguments) {
		List<String> parts = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(command);
		while (tokenizer.hasMoreTokens()) {
			parts.add(tokenizer.nextToken());
		}
		parts.addAll(Arrays.asList(arguments));
		return parts.toArray(new String[0]);
	}

	/**
	 * Copies a source file from the specified source location to a system
	 * directory.
	 * 
	 * @param sourceFilePath The path specifying where the file needs to be copied from
	 * @param pathConcreteType The path specifying where the file needs to be copied to
	 * @throws Exception Thrown if file cannot be copied in the specified directory.
	 */
	public static void copyFile(String sourceFilePath, String pathConcreteType) throws Exception {
		// Fills in the shared default when none is configured; this writes to the static field, so
		// every later caller sees it too.
		if (LabParameters.INSTALL_COMMAND == null) {
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		}
		String deliverCommand = LabParameters.INSTALL_COMMAND;

		Process cp;
		try {
			LOGGER.info("{} {} {}.", deliverCommand, sourceFilePath, pathConcreteType);
			cp = Runtime.getRuntime().exec(commandWith(deliverCommand, sourceFilePath, pathConcreteType));
			// Both output streams are drained on their own threads so the child cannot block on a
			// full pipe before waitFor returns.
			ParallelStream output = new ParallelStream(cp.getInputStream());
			ParallelStream errors = new ParallelStream(cp.getErrorStream());
			output.start();
			errors.start();
			cp.waitFor();
			// A non-zero exit from install is turned into an exception so the catch block logs the
			// group hint and rethrows.
			if (cp.exitValue() != 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy {} to {}.", sourceFilePath, pathConcreteType);
			LOGGER.info("Please make sure you are a member of Linux user group {}",
					LabParameters.INSTALL_GROUP);
			// The original exception is rethrown unchanged, so callers see exactly what failed.
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Creates a directory of the given path.
	 * 
	 * @param path The path where the directory will be created
	 * @return The directory file
	 * @throws IOException Thrown because of possible IOExceptions
	 * occurring during the process in the java.lang.Runtime entity.
	 * @throws InterruptedException Thrown if the thread gets interrupted while waiting
	 */
	public static File createDirectory(String path) throws IOException, InterruptedException {
		if (LabParameters.INSTALL_COMMAND == null) {
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		}
		String deliverCommand = LabParameters.INSTALL_COMMAND;
		// Directories need the execute bit to be entered, so the file mode 664 becomes 775 for
		// directory creation.
		deliverCommand = deliverCommand.replace("664", "775");

		File d = new File(path);

		// install runs only for a missing path; an existing path is returned without checking that
		// it is a directory.
		if (!d.exists()) {
			String[] cmd = commandWith(deliverCommand, "-d", path);

			LOGGER.info("Create directory {}", d);
			
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			// The exit code is not checked here, so the returned File does not prove the directory
			// was created.
			dsc.waitFor();
		} else {
			LOGGER.info("Directory {} already exists.", path);
		}

		return d;
	}

	/**
	 * Creates a directory of the given path.
	 * 
	 * @param path The path where the directory will be created
	 * @return The directory file
	 */
	public static File createDirectoryRecursively(String path) {
		if (path == null) {
			LOGGER.error("No path given.");
			return null;
		}

		// An absolute path splits with a leading empty element, and since tmp starts at the root
		// every path is built from the root. Example: "/a/b" gives ["", "a", "b"] and the steps
		// "/", "/a/", "/a/b/".
		String[] paths = path.split(File.separator);
		String tmp = File.separator;

		for (String p : paths) {
			tmp += p;
			File d = new File(tmp);
			if (!d.exists()) {
				// The mkdir result is ignored; a level that cannot be created is skipped silently.
				d.mkdir();
			}
			tmp = tmp + File.separator;
		}
		
		LOGGER.trace("Directory {} created.", path);
		// The returned File is built from a path that ends with a separator.
		return new File(tmp);
	}

	/**
	 * Creates a directory of the given path with the install command
	 * (mode 775).
	 * 
	 * @param path The path where the directory will be created
	 * @return The directory file, or null if it could not be created
	 */
	public static File createDirectoryRecursivelyWithInstall(String path) {
		if (path == null) {
			LOGGER.error("No path given.");
			return null;
		}
		if (LabParameters.INSTALL_COMMAND == null) {
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		}

		try {
			// "-d" makes install create the directory, and the path is appended last by
			// commandWith.
			String installCmd = LabParameters.INSTALL_COMMAND + " -d";
			int indexMode = installCmd.indexOf("-m");
			// Replaces the six characters starting at "-m" (for example "-m 664") with "-m 775",
			// so a configured mode other than 664 is also turned into 775; the next line covers a
			// bare 664 elsewhere.
			installCmd = installCmd.replace(installCmd.substring(indexMode,indexMode+6), "-m 775");
			installCmd = installCmd.replace("664", "775");
			LOGGER.trace(installCmd + " " + path);
			Process cp = Runtime.getRuntime().exec(commandWith(installCmd, path));
			ParallelStream output = new ParallelStream(cp.getInputStream());
			ParallelStream errors = new ParallelStream(cp.getErrorStream());
			output.start();
			errors.start();
			cp.waitFor();
			if (cp.exitValue() != 0) {
				throw new FesaException();
			}
		} catch (IOException | InterruptedException | FesaException e) {
			// A non-zero exit raises a FesaException, so the catch handles it like an I/O failure
			// and the method returns null instead of throwing.
			// Only the install permission message triggers an automatic error report; other
			// failures are just logged.
			if (e.getMessage() != null && e.getMessage().contains("install: cannot change owner and permissions of")) {
				AutomaticErrorReportProduction.report("Directory "+path+" could not be created. Missing appropriate rights.");
			}
			LOGGER.error(e.getMessage());
			return null;
		}

		LOGGER.trace("Directory {} created.", path);
		return new File(path);
	}

	/**
	 * Copies files from a given path to the destination path.
	 * 
	 * @param files The files which are supposed to be copied
	 * @param directory The path which specifies the destination where the files will be deployed.
	 */
	public static void copyFiles(File[] files, File directory) throws FesaException {
		try {
			if (LabParameters.INSTALL_COMMAND == null) {
				LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
			}
			String deliverCommand = LabParameters.INSTALL_COMMAND;

			Process cp;
			// Files are copied one per install call, in array order; the first non-zero exit stops
			// the loop, and files already copied stay in place.
			for (File s : files) {
				LOGGER.info(deliverCommand + " " + s.getAbsolutePath() + " " + directory.getAbsolutePath());
				cp = Runtime.getRuntime().exec(
						commandWith(deliverCommand, s.getAbsolutePath(), directory.getAbsolutePath()));
				ParallelStream output = new ParallelStream(cp.getInputStream());
				ParallelStream errors = new ParallelStream(cp.getErrorStream());
				output.start();
				errors.start();
				cp.waitFor();
				if (cp.exitValue() != 0) {
					throw new FesaException();
				}
			}
		} catch (IllegalThreadStateException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException("Exception during delivery");
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
			LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
			showMessage("Please make sure you are a member of Linux user group 'fesa'.", "Hint", "Info");
			LOGGER.error(e.getMessage(), e);
			throw new FesaException("Exception during delivery", e);
		}
	}

	/**
	 * Pops up a dialog with the indicated properties
	 * 
	 * @param message The message that we need to show to the user
	 * @param title The title which is shown in the popup window
	 * @param state The dialog type: Plain, Info, Question, Cancel or Error
	 */
	public static void showMessage(String message, String title, String state) {
		// A null message shows nothing, and a state outside the five listed values also shows
		// nothing.
		if (message != null) {
			switch (state) {
			case "Plain":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
				break;
			case "Info":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
				break;
			case "Question":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
				break;
			case "Cancel":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
				break;
			case "Error":
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
				break;
			}
		}
	}

	/**
	 * Changes the group of a given directory to the one specified in the
	 * parameter group.
	 * 
	 * @param directory The directory which needs to get the new group.
	 * @param group The new group
	 * @throws FesaException Thrown if the given directory does not exist
	 */
	public static void changeGroupTo(File directory, String group, boolean subfolders) throws FesaException {
		// only execute if a Linux operation system runs
		String os = System.getProperty("os.name");
		// On any other operating system the call does nothing, not even the existence check.
		if (os.equals("Linux")) {
			if ((directory == null) || (!directory.exists())) {
				throw new FesaException("Directory " + (directory == null ? null : directory.getAbsolutePath()) + " does not exist.");
			} else {
				try {
					String[] command;
					if (!subfolders) {
						// The ":" prefix is accepted by chgrp as a group name; "-R" applies it to
						// everything below the directory.
						command = new String[] { "chgrp", ":" + group, directory.getAbsolutePath() };
					} else {
						command = new String[] { "chgrp", "-R", ":" + group, directory.getAbsolutePath() };
					}
					if (command.length > 0) {
						// The process is started but not waited for, so the group may not be
						// changed yet when this returns.
						Runtime.getRuntime().exec(command);
					}
				} catch (IOException e) {
					throw new FesaException("changeGroupTo " + group + " " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Creates a symbolic link in the given directory which points to a concrete
	 * file and the symbolic link's name.
	 * 
	 * @param directory The given directory
	 * @param concreteFile The file the link points to
	 * @param symbolicLink The name of the link
	 * @throws IOException Thrown in case of error during Exec
	 * @throws InterruptedException Thrown if a thread gets interrupted
	 */
	public static void createSymbolicLink(String directory, String concreteFile, String symbolicLink)
			throws IOException, InterruptedException {

		File f = new File(directory.isEmpty() ? symbolicLink : directory + File.separator + symbolicLink);

		// The existence check follows links, so an existing link to a missing target counts as
		// absent and ln is tried again.
		if (!f.exists()) {
			String[] cmd;
			// With an empty directory the link is created relative to the working directory of the
			// process.
			if (directory.isEmpty()) {
				cmd = new String[] { "ln", "-s", concreteFile, symbolicLink };
			} else {
				cmd = new String[] { "ln", "-s", concreteFile, directory + File.separator + symbolicLink };
			}

			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			dsc.waitFor();
			// A failure is logged only; the caller gets no exception.
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error creating symbolic link in {}.", directory);
			}
		}				
	}
	
	/**
	 * Removes the symbolic link with the given name from the given directory,
	 * if it exists.
	 * 
	 * @param directory The given directory
	 * @param symbolicLink The name of the link
	 * @throws IOException Thrown in case of error during Exec
	 * @throws InterruptedException Thrown if a thread gets interrupted
	 */
	public static void removeSymbolicLink(String directory, String symbolicLink)
			throws IOException, InterruptedException {

		File f = new File(directory.isEmpty() ? symbolicLink : directory + File.separator + symbolicLink);

		// A link whose target is gone is removed too.
		if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			// unlink removes the link itself and leaves its target alone.
			String[] cmd = { "unlink", f.getAbsolutePath() };
			
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error removing symbolic link {} in {}.", symbolicLink, directory);
			}
		}				
	}

	/**
	 * Makes a file executable.
	 * 
	 * @param path The location where the file is stored
	 * @param arguments The rights which we attribute to the file. For example
	 * 			argument like +x will make the file executable.
	 */
	public static void makeFileExecutable(String path, String arguments) {
		File f = new File(path);
		if (f.exists()) {
			try {
				// The arguments are split on whitespace with the command, so several mode words
				// such as "u+x g+x" become separate arguments. The process is not waited for.
				Runtime.getRuntime().exec(commandWith("chmod " + arguments, path));
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks whether the user has admin right
	 * 
	 * @return Boolean which specifies whether the user has admin rights or not
	 */
	public boolean isAdmin() {
		// Any failure of the credential provider is treated as "not admin".
		boolean isAdmin = false;
		try {
			isAdmin = credentialProvider.isAdmin();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return isAdmin;
	}

	/**
	 * Provides a mechanism to keep a record of the FESA classes deployed to a
	 * FEC. This record will be found under the path of the FEC installation and
	 * will be a text file that will collect information about the FESA classes
	 * and the corresponding versions of FESA software (deploy-unit,
	 * fesa-framework versions) deployed to a particular FEC.
	 * 
	 * @param fesaDocument
	 *            The fesaDocument (DeployUnit)
	 * @param cpu
	 *            The target CPU
	 * @param fec
	 *            The target front-end computer
	 * @throws FesaException
	 *            Thrown if the document cannot be read
	 */
	public void editFECversionsTextFile(FesaDocument fesaDocument, String cpu, String fec) throws FesaException {
		FesaEntity entity = fesaDocument.read();
		DeployUnit deployUnit = (DeployUnit) entity;

		DeployUnitHeader deployUnitHeader = deployUnit.getHeader();

		// The record goes to a fixed per-FEC folder:
		// "/common/export/fesa/local/<fec>/FESA_software.versions".
		String installationFolderOnNFS = "/common/export/fesa/local" + File.separator + fec;

		try {
			File versionsFile = new File(installationFolderOnNFS + File.separator + "FESA_software.versions");

			// check if the file exists and if not create it
			if (!versionsFile.exists()) {
				versionsFile.createNewFile();

				// short delay after creating the file
				Thread.sleep(500);
			}

			if (versionsFile.exists()) {
				List<DesignClassHeader> classes = deployUnit.getClasses();
				String classNames = "";
				// Each class is listed as "Name (major.minor.tiny), " and the trailing separator
				// is kept.
				for (DesignClassHeader c : classes) {
					classNames += c.getName();
					classNames += " (";
					classNames += c.getMajorVersion();
					classNames += ".";
					classNames += c.getMinorVersion();
					classNames += ".";
					classNames += c.getTinyVersion();
					classNames += "), ";
				}

				LocalDateTime timePoint = LocalDateTime.now();
				String data = "\n\n" + timePoint.toString() + " - " + System.getProperty("user.name");
				// fesa deploy unit record
				data += "\n\t" + deployUnit.getName() + " (" + deployUnit.getVersion().toString() + "), FESA FWK: "
						+ deployUnit.getFesaVersion().toString() + ", " + deployUnitHeader.getState();
				// fesa classes included in the deploy unit record
				data += "\n\tincluded class(es): " + classNames;
				data += "\n-----------------------------------\n";

				// appends data to the already existing text
				try (BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(versionsFile.getAbsolutePath(), true))) {
					bufferWriter.write(data);
				}

				LOGGER.info("File {} extended in {}.", versionsFile.getName(), versionsFile.getPath());
			}
		} catch (IOException | InterruptedException e) {
			// Write failures are logged and not passed on; deployment goes on without the record.
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Creates a template condition .xml file with the same name as the class in
	 * the project's src directory. If conditions for the class already exist in
	 * the database, they are downloaded instead.
	 * 
	 * @param fesaClass The fesaDocument where the information about the project will come from
	 * @return TRUE if the file was created or downloaded, FALSE if it already exists
	 * 
	 */
	public static boolean generateConditionXML(FesaDocument fesaClass) {
		boolean result = false;

		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			// The condition file lives at <project>/src/<ClassName>.xml; the same path is built by
			// the database and check helpers, so they must be changed together.
			fileName = fesaClass.getProjectPath() + File.separator + "src"+File.separator+className+".xml";
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}

		String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "\t<facilityConditions>\n"
				+ "\t  <facilityName>"
				+ className
				+ "</facilityName>\n"
				+ "\t  <facilitySymbol>"
				+ className
				+ "</facilitySymbol>\n"
				+ "\t  <facilityId>TODO</facilityId>\n"
				+ "\t  <severities>\n"
				+ "\t    <severity level=\"SUCCESS\">\n"
				+ "\t      <condition name=\"OK\">\n"
				+ "        <textGER>Normal successful completion</textGER>\n"
				+ "        <textEN>Normal successful completion</textEN>\n"
				+ "        <descriptionGER>none</descriptionGER>\n"
				+ "        <descriptionEN>none</descriptionEN>\n"
				+ "      </condition>\n"
				+ "    </severity>\n"
				+ "    <severity level=\"ERROR\">\n"
				+ "      <condition name=\"UNKNOWN_ERROR\">\n"
				+ "        <textGER>Fehler unbekannt</textGER>\n"
				+ "        <textEN>Error unknown</textEN>\n"
				+ "        <descriptionGER>Unbekannter Fehler</descriptionGER>\n"
				+ "        <descriptionEN>Unknown error</descriptionEN>\n"
				+ "      </condition>\n"
				+ "      <condition name=\"OUT_OF_RANGE\">\n"
				+ "        <textGER>Ausserhalb des Bereichs</textGER>\n"
				+ "        <textEN>Out of range</textEN>\n"
				+ "        <descriptionGER>none</descriptionGER>\n"
				+ "        <descriptionEN>none</descriptionEN>\n"
				+ "      </condition>\n"
				+ "      <condition name=\"ILLEGAL_OPERATION\">\n"
				+ "        <textGER>Nicht zulaessige Operation</textGER>\n"
				+ "        <textEN>Illegal operation</textEN>\n"
				+ "        <descriptionGER>none</descriptionGER>\n"
				+ "        <descriptionEN>none</descriptionEN>\n"
				+ "      </condition>\n"
				+ "    </severity>\n"
				+ "\t   <!--<severity level=\"WARNING\">\n"
				+ "    </severity>-->\n"
				+ "\t   <!--<severity level=\"INFORMATION\">\n"
				+ "    </severity>-->\n"
				+ "\t   <!--<severity level=\"FATAL\">\n"
				+ "    </severity>-->\n"
				+ "  </severities>\n" + "</facilityConditions>\n";
		
		File f = new File(fileName);

		// An existing workspace file is never overwritten; the database is asked only when the
		// file is missing.
		if (!f.exists()) {
			// Conditions already in the database win over the template, so a second developer gets
			// the stored version instead of a blank one.
			if (!checkConditionsForClassInDatabase(fesaClass)){
				PrintWriter writer = null;
				try {
					writer = new PrintWriter(fileName, "UTF-8");
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					LOGGER.error(e.getMessage());
				}
				if (writer != null) {
					writer.print(template);
					writer.close();
					LOGGER.info("Condition base {} created.", fileName);
					result = true;
				}
			}else{
				LOGGER.info("Downloading existing conditions for {} from database.", fesaClass);
				result = extractConditionXMLfromDatabase(fesaClass);
			}
		} else {
			LOGGER.info("File {} already exists in workspace.", fileName);
			result = false;
		}
		return result;
	}

	/**
	 * Inserts the class's condition xml file into the database. Programme
	 * returns TRUE if operation was successful.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class for which we need to insert the condition file
	 * @return Boolean which shows whether the insert was successful or not
	 */
	public static boolean insertConditionXMLintoDatabase(FesaDocument fesaClass) {
		boolean result = false;

		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + "src"+File.separator+className+".xml";
			
			String[] cmd = { "conditions-loader", "insert", "-file", fileName };

			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			// Set before waiting so that only a non-zero exit, or an exception, turns the result
			// back to false.
			result = true;
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error inserting condition file {} into database.", fileName);
				result = false;
			}

		} catch (FesaException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			// An IOException means the tool could not be started at all, so it is reported
			// automatically; tool exit errors are only logged.
			if (e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}

		return result;
	}

	/**
	 * Updates the class's condition xml file in the database. Programme
	 * returns TRUE if operation was successful.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class for which we need to update the condition file
	 * @return Boolean which shows whether the update was successful or not
	 */
	public static boolean updateConditionXMLinDatabase(FesaDocument fesaClass) {
		boolean result = false;

		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + "src"+File.separator+className+".xml";
	
			String[] cmd = { "conditions-loader", "update", "-file", fileName };
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			
			result = true;
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error updating condition file {} in database.", fileName);
				result = false;
			}
		} catch (FesaException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if (e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}

		return result;
	}

	/**
	 * Extracts the xml file from the database and saves it in workspace
	 * directory. Programme returns TRUE if operation was successful.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class for which we need to extract the condition file
	 * @return Boolean which shows whether the extraction of the conditions xml was successful or not
	 */
	public static boolean extractConditionXMLfromDatabase(FesaDocument fesaClass) {
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		String filePath = "";
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			filePath = fesaClass.getProjectPath() + File.separator + "src";
			fileName = filePath+File.separator+className+".xml";
			
			// The loader writes into the src folder itself, keyed by the class name given as
			// facility.
			String[] cmd = { "conditions-loader", "get", "-facilities", className, "-path", filePath };
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			result = true;
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error extracting condition file {} from database.", fileName);
				result = false;
			}
		} catch (FesaException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if (e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}

		return result;
	}
	
	/**
	 * Generates the C++ condition header for the class in its src/class/Common
	 * directory. Programme returns TRUE if operation was successful.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class
	 * @return Boolean which shows whether the generation was successful or not
	 */
	public static boolean generateConditionHeader(FesaDocument fesaClass) {
		boolean result = false;

		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		String filePath = "";
		String commonPath = "";
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			filePath = fesaClass.getProjectPath() + File.separator + "src" +File.separator;
			// Output goes to <project>/src/<ClassName>/Common/.
			commonPath = fesaClass.getProjectPath() + File.separator + "src"+File.separator + className + File.separator + "Common" + File.separator;
			fileName = filePath+className+".xml";
				
			String[] cmd = { "/opt/fesa/tools/conditions/generateConditionHeader.sh", "-o", commonPath, className };
			LOGGER.info("Trying to generate C++ header files with command \"{}\"",String.join(" ", cmd));
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			output.start();
			errors.start();
			result = true;
			dsc.waitFor();
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error generating condition header file {} from database.", fileName);
				result = false;
			}
			// The generated header is looked for under the lower-cased class name; its absence is
			// not an error here, only nothing is logged.
			File hFile = new File(commonPath+className.toLowerCase()+".h");
			if (hFile.exists()){
				LOGGER.info("Condition header file {} was generated in {}.", hFile.getName(), commonPath);
			}
		} catch (FesaException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if (e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}

		return result;
	}
	
	/**
	 * Checks if there are conditions for the class in the workspace 'src' directory.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class
	 * @return Whether the condition xml file exists
	 */
	public static boolean checkConditionXML(FesaDocument fesaClass){
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + "src"+File.separator+className+".xml";
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}

		LOGGER.info("Checking whether condition xml file exists in {}/src.", className);

		File f = new File(fileName);
		
		return f.exists();
	}
	
	/**
	 * Checks if there are conditions for the class in the workspace 'src/$projectdirectory$/Common' directory.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class
	 * @return Whether the condition header file exists
	 */
	public static boolean checkConditionHeader(FesaDocument fesaClass){
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			// This check looks for "<ClassName>msg.h", a different name from the one
			// generateConditionHeader looks for.
			fileName = fesaClass.getProjectPath() + File.separator + "src"+File.separator+className+File.separator+"Common"+File.separator+className+"msg.h";
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}

		LOGGER.info("Checking whether condition header exists in src/{}/Common.", className);

		File f = new File(fileName);
		
		return f.exists();
	}
	
	/**
	 * Checks if there are conditions for the class in the database.
	 * 
	 * @param fesaClass The fesaDocument pointing towards the fesa class
	 * @return Whether conditions for the class were found in the database
	 */
	public static boolean checkConditionsForClassInDatabase(FesaDocument fesaClass){
		boolean result = false;

		FesaEntity entity = null;
		DesignClass fClass = null;
		String className = null;

		try {
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			
			LOGGER.info("Checking whether conditions exist in database for {}.", className);
			String cmd = "conditions-loader list";
			// stdout is read here instead of drained by a ParallelStream because its lines are the
			// answer; stderr still needs its own drain thread.
			Process dsc = Runtime.getRuntime().exec(cmd);
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			errors.start();
			// scan the listed facilities for the class name
			try{
	            String line = "";
	            BufferedReader input =  new BufferedReader(new InputStreamReader(dsc.getInputStream()));
	            while ((line=input.readLine()) != null) {
					// The whole listed name must match, so a class "Foo" does not match "FooBar".
					if (line.trim().equals(className)){
						result = true;
					}
	            }
				input.close();
			}catch(Exception e){
				LOGGER.error(e.getMessage());
			}
			dsc.waitFor();
			// A non-zero exit overrides any match found in the output.
			if (dsc.exitValue() != 0) {
				LOGGER.error("Error finding conditions for {} in database.", className);
				result = false;
			}
		} catch (FesaException | InterruptedException | IOException e) {
			LOGGER.error(e.getMessage());
			result = false;
			if (e instanceof IOException){
				AutomaticErrorReportProduction.reportException(e);
			}
		}

		return result;
	}
	
	/**
	 * Gets the deploy-unit for the given instance fesaDocument, as a fesaDocument
	 * 
	 * @param fesaDocument The instance document
	 * @return The deploy-unit document, or null if it cannot be determined
	 */
	public static FesaDocument getDeployUnitForInstance(FesaDocument fesaDocument){
		FesaDocument du = null;
		try {
			String duProjectPath = fesaDocument.getProjectPath().getAbsolutePath();
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof InstantiationClass) {
				InstantiationClass instance = (InstantiationClass) entity;
				// An instance subset sits three folders below the deploy-unit project, so the
				// project path climbs three parents to find it.
				if (fesaDocument.getName().endsWith(".instancesubset")){
					File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
					duProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
				}
				// The deploy unit is expected at <project>/src/<deployUnitName>.deploy; the file
				// is not checked to exist here.
				String duPath = duProjectPath + File.separator + "src" + File.separator
						+ instance.getDeployUnitName() + ".deploy";
				du = new FesaDocument(duPath);
			} else {
				LOGGER.error("{} is not an instance document.", fesaDocument.getName());
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		
		return du;
	}
	
	/**
	 * Determine the state (published, development)
	 * of the DU for the given instance fesaDocument
	 * 
	 * @param fesaDocument The instance document
	 * @return The state of the deploy-unit, "development" by default
	 */
	public static String determineFESADUState(FesaDocument fesaDocument){
		// Any failure to find or read the deploy unit leaves the default "development".
		String state = "development";
		
		FesaDocument deployUnitDocument = getDeployUnitForInstance(fesaDocument);
		if (deployUnitDocument == null) {
			return state;
		}
		try{
			FesaEntity entity = deployUnitDocument.read();
			if (entity instanceof DeployUnit) {
				DeployUnit deployUnit = (DeployUnit) entity;
				state = deployUnit.getSingleElement("//deploy-unit/information/state").getTextContent();
				LOGGER.info("State of deploy-unit {} for instance {}: {}",deployUnit.getName(), fesaDocument.getName(), state);
			}
		}catch(FesaException e){
			LOGGER.error(e.getMessage());
		}
		
		return state;
	}
	
	/**
	 * Determines the state of a FesaDocument (published, development)
	 * 
	 * @param fesaDocument The document to check
	 * @return The state of the document, empty if it cannot be determined
	 */
	public static String determineFESADocumentState(FesaDocument fesaDocument){
		// Types other than class, deploy unit and instance, and any failure, give an empty state.
		String state = "";
		try{
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof DesignClass){
				DesignClass c = (DesignClass) entity;
				state = c.getHeader().getState();
			}else if (entity instanceof DeployUnit){
				DeployUnit du = (DeployUnit) entity;
				state = du.getHeader().getState();
			}else if (entity instanceof InstantiationClass){
				// Instances have no state of their own and take the one of their deploy unit.
				state = determineFESADUState(fesaDocument);
			}
		}catch(Exception e){
			LOGGER.error(e.getMessage());
		}
		
		return state;
	}
}
