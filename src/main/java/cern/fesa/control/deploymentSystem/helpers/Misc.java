package cern.fesa.control.deploymentSystem.helpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one miscellaneous FEC option, such as the user comfort shortcuts, with whether it is
 * chosen and the script its link points to.
 */
public class Misc {

	private static final Logger LOGGER = LoggerFactory.getLogger(Misc.class);

	private final String name;
	private final boolean value;
	private final String linkName;
	private final String script;

	public Misc(String name, boolean value, String linkName, String script, String description) {
		this.name = name;
		this.value = value;
		this.linkName = linkName;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	public boolean isValue() {
		return value;
	}

	public String getScript() {
		return script;
	}

	/**
	 * Writes the option to the info log.
	 */
	public void print() {
		// An empty link name drops the parenthesised part, giving "name: true". A null link name
		// throws NullPointerException here.
		LOGGER.info(name + ": " + value + (linkName.isEmpty() ? "" : " (" + linkName + ")"));
	}
}
