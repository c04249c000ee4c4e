/*
 * Holds one FEC's host name and its configuration as plain strings, plus a string map of deploy
 * units, each behind a getter and setter that store values without checks. The constructor sets
 * only the host name, so every other field starts null. DSUtilities.readFECConfiguration fills os,
 * fesaVersion, timing and userComfort from link targets and leaves timingFirmware, state and
 * deployUnits null. The map is stored and returned by reference, so changes made through it are
 * seen by every holder.
 */
package cern.fesa.control.deploymentSystem.helpers;

import java.util.Map;

public class FEC {
	
	private String hostName;
	private String os;
	private String timing;
	private String timingFirmware;
	private String fesaVersion;
	private String state;
	private String userComfort;
	private Map<String, String> deployUnits;
	
  public FEC(String hostName) {
  	this.setHostName(hostName);
  }

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}
	
	public String getTimingFirmware() {
		return timingFirmware;
	}
	
	public void setTimingFirmware(String timingFW) {
		this.timingFirmware = timingFW;
	}

	public String getFesaVersion() {
		return fesaVersion;
	}

	public void setFesaVersion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}
	
  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getUserComfort() {
    return userComfort;
  }

  public void setUserComfort(String userComfort) {
    this.userComfort = userComfort;
  }

  public Map<String, String> getDeployUnits() {
    return deployUnits;
  }

  public void setDeployUnits(Map<String, String> deployUnits) {
    this.deployUnits = deployUnits;
  }

}
