/*
 * Holds one FEC's configuration: its OS image, FESA version, timing version, state and
 * miscellaneous settings. These are set at construction, can be replaced through setters, and
 * print writes them to the log at info level.
 */
package cern.fesa.control.deploymentSystem.helpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for the configuration of a given FEC.
 */
public class FECconfigResult {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FECconfigResult.class);
	/**
	 * Set only by the constructor and read only by print; no accessor exposes it.
	 */
	private String fecName = "";
	private OSImage osImage;
	private FESAversions fesaVersion;
	private String state;
	private TimingVersions timingVersion; 
	private Misc misc;
	
	
	public FECconfigResult(String fecName, OSImage osImage, FESAversions fesaVersion, String state, TimingVersions timingVersion, Misc misc) {
		this.fecName = fecName;
		this.osImage = osImage;
		this.fesaVersion = fesaVersion;
		this.state = state;
		this.timingVersion = timingVersion;
		this.misc = misc;
	}

	public OSImage getOsImage() {
		return osImage;
	}

	public void setOsImage(OSImage osImage) {
		this.osImage = osImage;
	}

	public FESAversions getFesaVersion() {
		return fesaVersion;
	}

	public void setFesaVersion(FESAversions fesaVersion) {
		this.fesaVersion = fesaVersion;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public TimingVersions getTimingVersion() {
		return timingVersion;
	}

	public void setTimingVersion(TimingVersions timingVersion) {
		this.timingVersion = timingVersion;
	}

	public Misc getMisc() {
		return misc;
	}

	public void setMisc(Misc misc) {
		this.misc = misc;
	}
	
	/**
	 * Dereferences the OS image, FESA version, timing version and misc objects, so all four must
	 * be non-null or a NullPointerException is thrown; misc logs its own part.
	 */
	public void print(){
		LOGGER.info("FEC Configuration of {}: ", fecName);
		LOGGER.info("OS image: " + getOsImage().getName());
		LOGGER.info("FESA version: " + getFesaVersion().getFESAversion());
		LOGGER.info("Timing version: " + getTimingVersion().getTimingVersion());
		LOGGER.info("State: " + getState());
		getMisc().print();
	}

}
