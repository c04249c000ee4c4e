/*
 * Packs a FESA instance document and the design files of its classes into a zip, then starts an
 * external FEX program on that zip. prepare writes <deployUnit>_<fec>.zip into the document's FEC
 * directory, where the deploy unit is three directory levels above the FEC directory and the
 * workspace is four levels above it. launch rebuilds the same zip path, refuses to run until that
 * file exists, and builds the command from the document's FESA version and deploy-unit state. The
 * launchPathFEX field is shared by both methods and is rewritten on each call.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.errorreporting.AutomaticErrorReportProduction;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager to manage the navigator.
 * 
 */
public class LabNavigatorManager extends DefaultNavigatorManager {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LabNavigatorManager.class);

	/** FESA DU state development. */
	private static final String DEV = "dev";

	/** FESA DU state operational / inUSe. */
	private static final String PRO = "pro";

	/** FEX launch path. */
	private String launchPathFEX = "";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Properties getServerProperties(final FesaDocument fesaDocument) {
		// Any failure, such as a missing or unreadable timing file, is logged rather than thrown,
		// so callers get an empty Properties. For a FEC directory "abc", the timing file read is
		// abc/abcTiming.xml.
		Properties serverProperties = new Properties();
		try {
			File fec = fesaDocument.getParentFile();

			FecTiming timing = new FecTiming(XmlUtils.buildDocument(new File(
					fec, fec.getName() + "Timing.xml")));
			String timingNetwork = timing.getTimingNetwork();

			serverProperties.put("tgmNetworkName", timingNetwork);
		} catch (Exception e) {
			LOGGER.error("Could not get server properties for {}: {}",
					fesaDocument.getName(), e.getMessage());
		}
		return serverProperties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public File prepare(final FesaDocument fesaDocument) throws FesaException {
		File fec = fesaDocument.getParentFile();
		LOGGER.debug("Preparing FEX zip file for FEC {} with {} ", fec
				.getName(), fesaDocument);

		// The FEC directory must sit at least four levels deep. For ws/du/a/b/fec the deploy unit
		// is du, the workspace is ws, and the zip is fec/du_fec.zip.
		File deployUnit = fec.getParentFile().getParentFile()
				.getParentFile();
		File workspace = fec.getParentFile().getParentFile()
				.getParentFile().getParentFile();

		File zipFile = new File(fec, deployUnit.getName() + "_"
				+ fec.getName() + ".zip");

		// For any other document type nothing is written and the returned File may not exist, so a
		// later launch fails its existence check.
		if (fesaDocument.isInstantiationClass()) {
			InstantiationClass instance = (InstantiationClass) fesaDocument.read();
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("FESA_VERSION", instance.getFesaVersion()
					.toString());
			// The launch path is stored in a field; launch sets it again from the document it
			// launches.
			launchPathFEX = StringUtils.replaceParameters(navigatorLocation,
					parameters, "(", ")");
			LOGGER.trace("Launch path for FEX: {}.", launchPathFEX);

			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
					zipFile))) {

				// put server properties
				zos.putNextEntry(new ZipEntry("server.properties"));
				// server.properties is always the first entry, and it is written before any design
				// lookup can fail.
				Properties serverProperties = getServerProperties(fesaDocument);
				serverProperties.store(zos, "");
				zos.closeEntry();

				// put design and instance files
				byte[] buffer = new byte[1024];
				for (String className : instance.getClassNames()) {
					// Each class name is resolved as
					// <workspace>/<className>/src/<className>.design.
					FesaDocument design = new FesaDocument(workspace, className
							+ File.separator + "src" + File.separator
							+ className + ".design");
					if (design.exists()) {
						FesaEntity entity = design.read();
						// The folder name comes from the design's contents, not from the class
						// name, so design X with version 1.0 yields entries X.1.0/X.1.0.design and
						// X.1.0/<fec>.instance.
						String entityString = entity.getName() + "."
								+ entity.getVersion();
						zos.putNextEntry(new ZipEntry(entityString + "/"
								+ entityString + ".design"));

						try (FileInputStream in = new FileInputStream(design)) {
							int len;
							while ((len = in.read(buffer)) > 0) {
								zos.write(buffer, 0, len);
							}
						}

						zos.closeEntry();
						// The same instance file is copied again under the folder of every listed
						// class.
						zos.putNextEntry(new ZipEntry(entityString + "/"
								+ fec.getName() + ".instance"));

						try (FileInputStream in = new FileInputStream(
								fesaDocument)) {
							int len;
							while ((len = in.read(buffer)) > 0) {
								zos.write(buffer, 0, len);
							}
						}
						zos.closeEntry();
					} else {
						// Thrown inside the try, so it is wrapped again by the catch below, which
						// removes the partly written zip.
						throw new FesaException(
								"Could not prepare zip file for FEX. File "
										+ design + " not found");
					}
				}
			} catch (Exception e) {
				// Any failure removes the zip, so a later launch sees no zip and refuses to run.
				// The result of delete is ignored.
				zipFile.delete();
				throw new FesaException("Could not prepare zip file for FEX", e);
			}
		}

		return zipFile;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void launch(final FesaDocument fesaDocument) throws FesaException {
		File fec = fesaDocument.getParentFile();
		File deployUnit = fec.getParentFile().getParentFile()
				.getParentFile();
		// This path must match the one built in prepare exactly, or launch will not find the
		// prepared zip.
		File zipFile = new File(fec, deployUnit.getName() + "_"
				+ fec.getName() + ".zip");

		if (!zipFile.exists()) {
			throw new FesaException("Preparation for "
					+ fesaDocument.getName()
					+ " must be done before launching the FEX. "
					+ "A zipped file containing the FESA class design and the instance"
					+ " file is required for FEX.");
		}

		String[] strCmd = {};
		// If the document is not an InstantiationClass, the command stays empty, and Runtime.exec
		// rejects an empty array. That rejection is then reported and wrapped below.
		String launchState = DEV;
		// if the document is instance of InstantiationClass extract the version
		// of FESA then add the config option for FESA 4.2.0 and later
		FesaEntity entity = fesaDocument.read();
		if (entity instanceof InstantiationClass) {
			InstantiationClass instanceclass = (InstantiationClass) entity;
			Version fesaVersion = instanceclass.getFesaVersion();
			launchPathFEX = StringUtils.replaceParameters(navigatorLocation,
					Collections.singletonMap("FESA_VERSION", fesaVersion.toString()), "(", ")");

			// operational and inUse map to pro, development maps to dev, and any other state is
			// passed to --config unchanged.
			launchState = LabUtils.determineFESADUState(fesaDocument);
			if (launchState.equals("operational")
					|| launchState.equals("inUse")) {
				launchState = PRO;
			} else if (launchState.equals("development")) {
				launchState = DEV;
			}

			// Version 4.1.0, for example, gives only the launch path and the zip path, with no
			// --config option.
			if (fesaVersion.greaterOrEqual(new Version("4.2.0"))) {

				strCmd = new String[] { this.launchPathFEX, "--config=" + launchState,
						zipFile.getAbsolutePath() };
			} else {

				strCmd = new String[] { this.launchPathFEX, zipFile.getAbsolutePath() };
			}
		}
		LOGGER.debug("Executing {}", String.join(" ", strCmd));

		try {
			// Each argument is passed whole, so paths may contain spaces; the process is started
			// and not waited for.
			Runtime.getRuntime().exec(strCmd);
		} catch (Exception e) {
			// The failure is reported before the exception is wrapped and rethrown.
			AutomaticErrorReportProduction.report(e.getMessage());
			throw new FesaException("Could not launch the FEX: "
					+ e.getMessage(), e);
		}
	}

}
