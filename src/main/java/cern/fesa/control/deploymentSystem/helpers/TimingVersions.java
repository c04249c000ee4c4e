/*
 * Mutable holder for one timing version entry: the version string, a link name, a script and a
 * description. All are set by the constructor and can be changed through setters.
 */
package cern.fesa.control.deploymentSystem.helpers;

public class TimingVersions {

	private String timingVersion;
	private String linkName;
	private String script;
	private String description;
	
	/**
	 * The argument order is version, link name, script, description.
	 */
	public TimingVersions(String timingVersion, String linkName, String script,
			String description) {
		setTimingVersion(timingVersion);
		this.linkName = linkName;
		this.script = script;
		this.description = description;
	}
	
	public String getTimingVersion() {
		return timingVersion;
	}
	public void setTimingVersion(String timingVersion) {
		this.timingVersion = timingVersion;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	
	
}
