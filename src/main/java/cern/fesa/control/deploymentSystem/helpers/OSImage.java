package cern.fesa.control.deploymentSystem.helpers;

/**
 * Holds one operating system image with its link name and the script (boot configuration) the
 * FEC's PXE link points to.
 */
public class OSImage {

	/**
	 * All fields are final, so an image cannot change after construction.
	 */
	private final String name;
	private final String linkName;
	private final String script;

	public OSImage(String name, String linkName, String script, String description) {
		this.name = name;
		this.linkName = linkName;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	public String getLinkName() {
		return linkName;
	}

	public String getScript() {
		return script;
	}
}
