/*
 * Shows a dialog where the user picks the OS image, FESA version, timing library version,
 * environment and user-comfort flag for one FEC. When the dialog area is built, each list comes
 * from FECConfigurationXMLAPI, and the entry that matches the FEC's current configuration is
 * preselected. When OK is pressed, the widget states are copied into a FECconfigResult. The caller
 * fetches that result with getFecConfigResult after the dialog closes.
 */
package gsi.fesa.plugin.dialog;

import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.deploymentSystem.helpers.OSImage;
import cern.fesa.control.deploymentSystem.helpers.TimingVersions;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The Listener and SelectionListener callbacks in this class have empty bodies and no listener is
 * registered here, so the widgets are read only once, in okPressed.
 */
public class FecConfigurationDialog extends Dialog implements Listener, SelectionListener {

	private String fecName = null;
	/**
	 * Current configuration of the FEC; it is read only to choose the initial selections and is
	 * never written.
	 */
	private FEC fecConfiguration;
	private Combo osImageSelection;
	private Combo fesaVersionSelection;
	private Combo timingVersionSelection;
	private Button proEnvironment;
	private Button devEnvironment;
	private Button userComfort;
	/**
	 * Set only by okPressed, so it stays null if the dialog is cancelled.
	 */
	private FECconfigResult fecConfigResult;


	public FecConfigurationDialog(Shell parentShell, String fecName,
			FEC configuration) {
		super(parentShell);
		this.fecName = fecName;
		fecConfiguration = configuration;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// An image matches when the FEC's OS string contains the image's script value; each later
		// match overwrites selIndex, so the last matching image wins.
		List<OSImage> osImages = FECConfigurationXMLAPI.getOSImages();
		String[] osImageItems = new String[osImages.size()];

		int i = 0;
		// -1 means no match, which leaves the combo unselected; getSelectedConfiguration then
		// yields an empty name for it.
		int selIndex = -1;
		for (OSImage osi : osImages) {
			osImageItems[i] = osi.getName();
			String osImage = fecConfiguration.getOs();
			if ((osImage != null) && osImage.contains(osi.getScript()))
				selIndex = i;
			i++;
		}

		Group os = new Group(container, SWT.SHADOW_ETCHED_IN);
		os.setText("Operating System");
		GridLayout fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		os.setLayout(fl);

		osImageSelection = new Combo(os, SWT.READ_ONLY);
		osImageSelection.setText("OS Image:");
		osImageSelection.setItems(osImageItems);
		osImageSelection.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT,
				true, true));
		if (selIndex != -1)
			osImageSelection.select(selIndex);
		osImageSelection.pack();
		os.pack();

		// FECs whose name contains "asl" always use the first OS image
		if (fecName.contains("asl")) {
			// This runs after the preselection, so it overrides any match; with an empty image
			// list, select(0) is ignored by SWT.
			osImageSelection.select(0);
			osImageSelection.setEnabled(false);
		}

		// fesa versions list ...
		List<FESAversions> fesaVersions = FECConfigurationXMLAPI
				.getFESAVersions();
		String[] fv = new String[fesaVersions.size()];
		i = 0;
		selIndex = -1;
		for (FESAversions f : fesaVersions) {
			fv[i] = f.getFESAversion();
			// FESA versions match by exact string equality, unlike OS images and timing versions,
			// which match by substring.
			if (f.getFESAversion().equals(fecConfiguration.getFesaVersion()))
				selIndex = i;
			i++;
		}

		Group fversion = new Group(container, SWT.SHADOW_ETCHED_IN);
		fversion.setText("FESA Version");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		fversion.setLayout(fl);
		fesaVersionSelection = new Combo(fversion, SWT.READ_ONLY);
		fesaVersionSelection.setText("FESA version");
		fesaVersionSelection.setItems(fv);
		fesaVersionSelection.setLayoutData(new GridData(
				SWT.LEFT, SWT.LEFT, true, true));
		if (selIndex != -1)
			fesaVersionSelection.select(selIndex);
		fesaVersionSelection.pack();
		fversion.pack();

		// timing versions list
		List<TimingVersions> timingVersions = FECConfigurationXMLAPI
				.getTimingVersions();
		String[] timingVersionItems = new String[timingVersions.size()];

		i = 0;
		selIndex = -1;
		if (timingVersions != null) {
			for (TimingVersions t : timingVersions) {
				timingVersionItems[i] = t.getTimingVersion();
				// A timing version matches when the FEC's timing string contains it; the last
				// match wins, as for OS images.
				if (fecConfiguration.getTiming() != null)
					if (fecConfiguration.getTiming().contains(
							t.getTimingVersion()))
						selIndex = i;
				i++;
			}
		}

		Group tversion = new Group(container, SWT.SHADOW_ETCHED_IN);
		tversion.setText("Timing Library Version");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		tversion.setLayout(fl);

		timingVersionSelection = new Combo(tversion, SWT.READ_ONLY);
		timingVersionSelection.setText("Timing version");
		timingVersionSelection.setItems(timingVersionItems);
		timingVersionSelection.setLayoutData(new GridData(
				SWT.LEFT, SWT.LEFT, true, true));
		if (selIndex != -1)
			timingVersionSelection.select(selIndex);
		timingVersionSelection.pack();
		tversion.pack();

		// environment selection
		Group environment = new Group(container, SWT.SHADOW_ETCHED_IN);
		environment.setText("Environment");
		fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		environment.setLayout(fl);
		proEnvironment = new Button(environment, SWT.RADIO);
		proEnvironment.setText("PRO");
		proEnvironment.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT,
				true, true));
		proEnvironment.setVisible(true);
		proEnvironment.setLocation(10, -1);
		// The state is matched by substring, so a state such as "production" contains "pro" and
		// checks PRO; a null state leaves both radios unchecked.
		if (fecConfiguration.getState() != null)
			if (fecConfiguration.getState().contains("pro"))
				proEnvironment.setSelection(true);
		proEnvironment.pack();

		devEnvironment = new Button(environment, SWT.RADIO);
		devEnvironment.setText("DEV");
		devEnvironment.setLayoutData(new GridData(
				SWT.RIGHT, SWT.RIGHT, true, true));
		devEnvironment.setVisible(true);
		proEnvironment.setLocation(100, -1);
		if (fecConfiguration.getState() != null)
			if (fecConfiguration.getState().contains("dev"))
				devEnvironment.setSelection(true);
		devEnvironment.pack();
		environment.pack();

		// user comfort
		userComfort = new Button(container, SWT.CHECK);
		userComfort.setText("User Comfort (nice shortcuts)");
		userComfort.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT,
				true, true));
		// Only the exact string "true" checks the box; null or any other text leaves it clear.
		if (fecConfiguration.getUserComfort() != null)
			if (fecConfiguration.getUserComfort().equals("true"))
				userComfort.setSelection(true);

		return container;
	}

	// implements screen title
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Configure FEC " + fecName);
	}

	// implements size of dialog: at least 300x400, and large enough to show all controls
	@Override
	protected Point getInitialSize() {
		// Example: a computed size of 250x520 becomes 300x520, while 500x600 stays unchanged.
		Point size = super.getInitialSize();
		return new Point(Math.max(300, size.x), Math.max(400, size.y));
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {

	}

	@Override
	public void widgetSelected(SelectionEvent arg0) {
		// Delegates to widgetDefaultSelected, which does nothing.
		widgetDefaultSelected(arg0);
	}

	@Override
	public void handleEvent(Event event) {

	}

	/**
	 * Reads each widget back as a string and uses an empty string when nothing is selected. The
	 * environment maps PRO to "production", DEV to "development" and neither to an empty string.
	 * Each helper object is built from the chosen value plus empty strings.
	 */
	private FECconfigResult getSelectedConfiguration() {

		String osImage = "";
		if (osImageSelection.getSelectionIndex() >= 0)
			osImage = osImageSelection.getItem(osImageSelection
					.getSelectionIndex());

		String fesaVersion = "";
		if (fesaVersionSelection.getSelectionIndex() >= 0)
			fesaVersion = fesaVersionSelection.getItem(fesaVersionSelection
					.getSelectionIndex());

		String state = "";
		// PRO is tested first, so if both radios are selected the state is "production".
		if (proEnvironment.getSelection())
			state = "production";
		else if (devEnvironment.getSelection())
			state = "development";

		String timingVersion = "";
		if (timingVersionSelection.getSelectionIndex() >= 0)
			timingVersion = timingVersionSelection.getItem(timingVersionSelection
					.getSelectionIndex());

		boolean userComfortSelection = false;
		if (userComfort.getSelection())
			userComfortSelection = true;
			
		// the result is returned as a FECconfigResult object with the following info:
		OSImage osi = new OSImage(osImage, "", "", "");
		FESAversions fv = new FESAversions(fesaVersion, "", "", "", "", "",
				"");
		TimingVersions tv = new TimingVersions(timingVersion, "", "", "");
		// The checkbox value is passed to Misc together with the label "userComfort".
		Misc misc = new Misc("userComfort", userComfortSelection, "", "", "");

		return new FECconfigResult(fecName, osi, fv, state, tv,
				misc);

	}

	@Override
	protected void okPressed() {
		// The result must be captured before close, because close disposes the widgets and they
		// can no longer be read afterwards.
		fecConfigResult = getSelectedConfiguration();
		super.close();
	}

	public FECconfigResult getFecConfigResult() {
		// Null unless OK was pressed.
		return fecConfigResult;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
