/*
 * Mutable holder for one FESA version entry: its version string, link name, production and
 * development scripts and states, and a description.
 */
package cern.fesa.control.deploymentSystem.helpers;

public class FESAversions {
	
	private String fesaVersion;
	private String linkName;
	private String statePro;
	private String stateDev;
	private String description;
	private String scriptDev;
	private String scriptPro;
	
	/**
	 * The arguments come in a different order from the fields: the production and development
	 * scripts come before the production and development states. Callers must follow this argument
	 * order, not the field order.
	 */
	public FESAversions(String fesaVersion, String linkName, String scriptPro,
			String scriptDev, String statePro, String stateDev, String description) {
		setFESAversion(fesaVersion);
		this.linkName = linkName;
		this.scriptPro = scriptPro;
		this.scriptDev = scriptDev;
		this.statePro = statePro;
		this.stateDev = stateDev;
		this.description = description;
	}
	
	public String getFESAversion() {
		return fesaVersion;
	}
	public void setFESAversion(String fesaVersion) {
		this.fesaVersion = fesaVersion;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getStatePro() {
		return statePro;
	}
	public void setStatePro(String statePro) {
		this.statePro = statePro;
	}
	public String getStateDev() {
		return stateDev;
	}
	public void setStateDev(String stateDev) {
		this.stateDev = stateDev;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getScriptDev() {
		return scriptDev;
	}

	public void setScriptDev(String script) {
		this.scriptDev = script;
	}

	public String getScriptPro() {
		return scriptPro;
	}

	public void setScriptPro(String script) {
		this.scriptPro = script;
	}

}
