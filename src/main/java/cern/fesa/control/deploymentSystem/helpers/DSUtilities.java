/*
 * Carries out deployment-system tasks for a FEC: validating a FESA document, copying files with
 * the install command, recording a configuration result in the DS info file, and matching the
 * FEC's PXE and nfsinit symbolic links to a configuration result. adjustFECConfiguration and
 * readFECConfiguration both load the catalogs from FECConfigurationXMLAPI and compare catalog
 * entries with link targets. The first rewrites links to follow the requested OS image, FESA
 * version and state, timing version and shortcut setting. The second reads the links back into a
 * FEC object. Most errors are logged rather than thrown; copyFiles raises FesaException instead.
 */
package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.control.utils.ParallelStream;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class DSUtilities {
	
	private static final Logger LOGGER=LoggerFactory.getLogger(DSUtilities.class);
	
  /*Symbolic links in NFSINIT to be removed or updated if necessary*/
  private static final String fesaDEVLinkName = "50_fesa_dev";
  private static final String fesaPROLinkName = "50_fesa_pro";
  private static final String timingLinkName = "20_timing-rte";
  private static final String userComfortLinkName = "60_niceShortcuts";
  
	/**
	 * Returns true only when Validator reports no errors at all, and logs the outcome under the
	 * document name.
	 */
	public static boolean validate(FesaDocument fesaDocument) {
		boolean valid = false;
		Validator validator = new Validator();
		List<FesaDocumentError> errors = validator.validate(fesaDocument, false);
		if(errors.size() == 0) {
			LOGGER.info("{} is valid.", fesaDocument.getName());
			valid = true;
		} else{
			LOGGER.error("{} is invalid.", fesaDocument.getName());
		}
		return valid;
	}
	
	/**
	 * Installs each file into directory by running install once per file. For file /a/x.cfg,
	 * directory /d and preserve true, the command is 'install -p /a/x.cfg /d/'. Without preserve
	 * the string holds two spaces, which the whitespace tokenizer of Runtime.exec treats as one.
	 */
	public static void copyFiles(File[] files, File directory, boolean preserve) throws FesaException {
		try	{
			String deliverCommand = "install ";
			if(preserve){
				deliverCommand += "-p";
			}
			for(File s: files){
				String cmd = deliverCommand+" "+s.getAbsolutePath()+" "+directory.getAbsolutePath()+File.separator;
				LOGGER.info(cmd);
				Process cp= Runtime.getRuntime().exec(cmd);
	      // Both child streams are drained on their own threads, so the child cannot stall on a
	      // full pipe while waitFor blocks.
	      ParallelStream output = new ParallelStream(cp.getInputStream());
	      ParallelStream errors = new ParallelStream(cp.getErrorStream());
	      output.start();
	      errors.start();
        cp.waitFor();
        // A non-zero status stops the loop, and files installed earlier stay in place. The
        // FesaException is caught by the general handler below and rethrown wrapped with the
        // delivery message.
        if(cp.exitValue() != 0){
        	throw new FesaException();
        }
        // now remove executable permissions if is configuration file
        if(s.getName().contains("cfg")){
          File goal = new File(directory.getAbsolutePath()+File.separator+s.getName());
          if(goal.exists()){
            removeExecutablePermissions(goal);
          }
        }
      }
		} catch (IllegalThreadStateException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException("Exception during delivery");
		} catch (Exception e) {
			LOGGER.info("Error while trying to copy files to "+directory.getAbsolutePath()+".");
			LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
			LOGGER.error(e.getMessage(), e);
			throw new FesaException("Exception during delivery", e);
		}
	}
	
	public static void removeExecutablePermissions(File file){
    // A missing file makes this a no-op, and exec or interruption failures are only logged, so
    // callers cannot tell whether the permissions changed.
    if(file.exists()){
      try {
        // chmod is waited for, so the permissions are changed on return; its exit status is not read.
        Runtime.getRuntime().exec(new String[] { "chmod", "-x", file.getAbsolutePath() }).waitFor();
      } catch (IOException | InterruptedException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
	}

  /**
   * Inserts the FEC configuration from the result structure into the DS info file.
   * This gives info about the last configuration updates to this FEC by the DS.
   * 
   * @param fec
   * @param fcr - result structure
   */
  public static void storeFECConfiguration(String fec, FECconfigResult fcr){
    if(fcr==null){
      LOGGER.error("DS: No FEC configuration for {} available.", fec);
      return;
    }
    try{
      // The DS info file is read, changed in memory and written back to the same path. Any failure
      // along the way is only logged, so callers get no signal that nothing was stored.
      File dsInfo = DSConfigurationXMLAPI.getOrCreateInfoFile();
      Document document = DSConfigurationXMLAPI.getDocument(dsInfo);
     
      // Only the document of the result is used; its copyBinary flag is not read here.
      DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertFECconfiguration(document, fec, fcr);
      Document changedDocument = dsConfigResult.getDocument();
      XmlUtils.writeDocument(dsInfo, changedDocument);
    }catch(Exception e){
      LOGGER.error(e.getMessage());
    }
  }
  
  /**
   * Examines the symbolic links of the FEC and brings the files that the FEC configuration points to
   * in accordance to the information in the result structure.
   * 
   * @param fec
   * @param fcr - result structure
   */
  public static void adjustFECConfiguration(String fec, FECconfigResult fcr){

    if(fcr==null){
      LOGGER.error("DS: No FEC configuration for {} available.", fec);
      return;
    }
    
    try{
 
      // Each call re-reads the FEC configuration file, so the four catalogs reflect its current
      // contents.
      List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
      List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
      List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
      List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();
      
      // Stays empty when no catalog image has the requested name. With duplicate names the last
      // match wins.
      String linkTargetOS = "";
      for(OSImage o : osi){
      	if(o.getName().equals(fcr.getOsImage().getName())){
      		linkTargetOS = o.getLinkName();
      	}
      }
      
      /*Construct operating system path and check pxe link*/
      String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";
      String symLink = PXE+fec;
      File file = new File (symLink);
      // File.exists follows the link, so a link whose target is gone counts as absent and falls to
      // the else branch. An existing link is replaced only when its canonical path does not
      // contain the requested image name and the host name does not start with asl. The new link
      // is given the image name, not linkTargetOS. readSymbolicLink throws if the path is not a
      // link, and the outer catch then skips every remaining step.
      if(file.exists() && !(Files.readSymbolicLink(file.toPath()).equals(PXE+linkTargetOS))){
      	String canonicalPath = file.getCanonicalPath();
      	if(!canonicalPath.contains(fcr.getOsImage().getName()) && !(fec.startsWith("asl"))){
          LabUtils.removeSymbolicLink(PXE, fec);
          LOGGER.info("DS: Symbolic link {} to {} removed.", PXE+fec, linkTargetOS);
          LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
          LOGGER.info("DS: OS image {} adjusted for FEC {} to use {}.", new Object[] {fcr.getOsImage().getName(), fec, linkTargetOS});
      	}
      }else if(!file.exists()){
      	LabUtils.createSymbolicLink(PXE, fcr.getOsImage().getName(), fec);
        LOGGER.info("DS: OS image {} adjusted for FEC {} to use {}.", new Object[] {fcr.getOsImage().getName(), fec, linkTargetOS});
      }
      
      
 			/*check state pro and dev*/
			String state = fcr.getState();
			
			String NFSINIT = "/common/export/nfsinit/"+fec+File.separator;
			
			String linkTargetDev = "";
			String linkTargetPro = "";
			// As in the OS lookup, both targets stay empty when nothing matches, and the last
			// matching entry wins.
			for(FESAversions v : fv){
				if(v.getFESAversion().equals(fcr.getFesaVersion().getFESAversion())){
					linkTargetDev = v.getScriptDev();
					linkTargetPro = v.getScriptPro();
				}
			}

			String linkTargetTiming = "";
			for(TimingVersions t : tv){
				if(t.getTimingVersion().equals(fcr.getTimingVersion().getTimingVersion())){
					linkTargetTiming = t.getScript();
				}
			}
			
			String linkTargetNiceShortcuts = "";
			for(Misc m : mi){
				if(m.getName().equals(fcr.getMisc().getName())){
					linkTargetNiceShortcuts = m.getScript();
				}
			}	
			
			// In development the pro link is removed unless it already points at the dev script.
			// The dev link is then checked against that same target.
			if(state.equals("development")){ //development
				// check if there is a link to pro state
				symLink = NFSINIT+fesaPROLinkName;
				file = new File(symLink);
				if(file.exists() && !(Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetDev))){
					// switch states
					LabUtils.removeSymbolicLink(NFSINIT, fesaPROLinkName);
					LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT+fesaPROLinkName, linkTargetPro);
				} 
				
				symLink = NFSINIT+fesaDEVLinkName;
				file = new File(symLink);

				if(file.exists() && !(Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetDev))){
					LabUtils.removeSymbolicLink(NFSINIT, fesaDEVLinkName);
					LOGGER.info("DS: Symbolic link {} removed.", NFSINIT+fesaDEVLinkName);
				}
				
				// file still names the dev link and exists is evaluated again, so a link removed
				// just above is recreated with linkTargetDev.
				if(!file.exists()){
					LabUtils.createSymbolicLink(NFSINIT, linkTargetDev, fesaDEVLinkName);
					LOGGER.info("DS: Symbolic link {} to {} created in {}.", new Object[] {fesaDEVLinkName, linkTargetDev, NFSINIT});
				}
				
			} 
			/*end state check*/
			
			else if(state.equals("production")){ //production
				// check if there is a link to dev state
				String symLinkDev = NFSINIT+fesaDEVLinkName;
				// Mirrors the development branch. The dev link is removed unless it points at the
				// pro script, then the pro link is checked, removed if it differs and recreated.
				file = new File(symLinkDev);
				if(file.exists() && !(Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetPro))){
					// switch states
					LabUtils.removeSymbolicLink(NFSINIT, fesaDEVLinkName);
					LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT+fesaDEVLinkName, linkTargetDev);
				}
				symLink = NFSINIT+fesaPROLinkName;
				file = new File(symLink);
				if(file.exists() && !(Files.readSymbolicLink(file.toPath()).toString().equals(linkTargetPro))){
					LabUtils.removeSymbolicLink(NFSINIT, fesaPROLinkName);
					LOGGER.info("DS: Symbolic link {} removed.", NFSINIT+fesaPROLinkName);
				}
				if(!file.exists()){
					LabUtils.createSymbolicLink(NFSINIT, linkTargetPro, fesaPROLinkName);
					LOGGER.info("DS: Symbolic link {} to {} created in {}.", new Object[] {fesaPROLinkName, linkTargetPro, NFSINIT});
				}
			}
			
			/*Setup Timing Version Link*/
			symLink = NFSINIT+timingLinkName;
			file = new File(symLink);
			if(file.exists() && !(Files.readSymbolicLink(file.toPath()).equals(linkTargetTiming))){
				LabUtils.removeSymbolicLink(NFSINIT, timingLinkName);
				LOGGER.info("DS: Symbolic link {} to {} removed.", NFSINIT+timingLinkName, linkTargetTiming);
			}
			
			/*Create link if it doesn't exist yet*/
			if(!file.exists()){
			  LabUtils.createSymbolicLink(NFSINIT, linkTargetTiming, timingLinkName);
				LOGGER.info("DS: Symbolic link {} to {} created in {}.", new Object[] {timingLinkName, linkTargetTiming, NFSINIT});
			}
			
			/*Setup Nice Shortcuts*/
			symLink = NFSINIT+userComfortLinkName;
			file = new File(symLink);

			// The misc flag decides whether the shortcut link should exist at all.
			boolean useNiceShortcuts = fcr.getMisc().isValue();
			// When the flag is false the removal runs even if no link is present.
			if((file.exists() && !(Files.readSymbolicLink(file.toPath()).equals(NFSINIT+linkTargetNiceShortcuts))) || !useNiceShortcuts){
				LabUtils.removeSymbolicLink(NFSINIT, userComfortLinkName);
				LOGGER.info("DS: Symbolic link {} removed.", NFSINIT+userComfortLinkName);
			}

			/*Create link if it doesn't exist yet AND USER WANTS IT!*/
			if(!file.exists() && useNiceShortcuts){
				LabUtils.createSymbolicLink(NFSINIT, linkTargetNiceShortcuts, userComfortLinkName);
				LOGGER.info("DS: Symbolic link {} to {} created in {}.", new Object[] {userComfortLinkName, linkTargetNiceShortcuts, NFSINIT});
			}
		
    } catch (Exception e){
      LOGGER.error(e.getMessage());
    }
  }
  
  /**
   * Returns a FEC Object filled with the resource values and paths the FEC is currently configured with.
   * 
   * @param fecName
   * @return the FEC object, or null if no FEC name is given
   */
  public static FEC readFECConfiguration(String fecName){
  	// A null name gives null. Any other name, configured or not, gives a FEC object whose unknown
  	// fields stay null.
  	if(fecName==null){
      LOGGER.error("DS: No FEC configuration available for unknown FEC {}.", fecName);
      return null;
    }
  	
    List<FESAversions> fv = FECConfigurationXMLAPI.getFESAVersions();
    List<TimingVersions> tv = FECConfigurationXMLAPI.getTimingVersions();
    List<Misc> mi = FECConfigurationXMLAPI.getMiscItems();
    List<OSImage> osi = FECConfigurationXMLAPI.getOSImages();
  	
  	FEC fec = new FEC(fecName);
  	
  	String PXE = "/common/tftp/csco/pxe/pxelinux.cfg/";
    String symLink = PXE+fecName;
    File file = new File (symLink);
    
    try{
      // os is set to the raw link text when some image's script contains it. A missing PXE link
      // throws, is logged, and leaves os null.
      String linkName = Files.readSymbolicLink(file.toPath()).toString();
      for(OSImage os : osi){
        if(os.getScript().contains(linkName)){
          fec.setOs(linkName);
        }
      }  
    }catch(Exception e){
      LOGGER.error(e.getMessage());
    }
    
    String fecDirectoryBasePath = "/common/export/nfsinit/";
    String fecDirectoryPath = fecDirectoryBasePath+fecName;
    File fecDir = new File(fecDirectoryPath);
    if(fecDir.exists()) {
      File[] files = fecDir.listFiles();
      for(int i = 0; i < files.length; i++) {
        try {
          String canPath=files[i].getCanonicalPath();
          String[] cp=canPath.split("/");
          // Keeps the last two path components. A canonical path /p/q/r/s.sh splits into "", p, q,
          // r, s.sh and gives cPath r/s.sh, which is then matched as a substring of catalog
          // scripts.
          String cPath = cp[cp.length-2]+File.separator+cp[cp.length-1];
          // Every entry is checked and later matches overwrite earlier ones. Within one version
          // the pro script is checked after the dev script, so it wins when both contain cPath.
          // state is not set here.
          for(FESAversions v : fv){
            if(v.getScriptDev().contains(cPath)){
              fec.setFesaVersion(v.getScriptDev());
            }
            if(v.getScriptPro().contains(cPath)){
              fec.setFesaVersion(v.getScriptPro());
            }
          }  
          for(TimingVersions t : tv){
            if(t.getScript().contains(cPath)){
            	fec.setTiming(t.getScript());
            }
          }
          for(Misc m : mi){
            if(m.getScript().contains(cPath)){
            	fec.setUserComfort(m.getScript());
            }
          }
        } catch (IOException e) {
          LOGGER.error(e.getMessage());
        }
      }
      return fec;
    }
    // Reached when the nfsinit directory is missing. The returned FEC still carries the host name
    // and any OS found above.
    LOGGER.info("DS: FEC {} is not configured yet.", fecName);

    return fec;
  }
}
