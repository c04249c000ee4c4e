/*
 * Shows a dialog for deploying a unit to FECs. createDialogArea validates each FEC's instance
 * files, lists every FEC with its validity in a table, and adds a select-all box and an option to
 * update binary and configuration files. handleEvent keeps the table in step with the select-all
 * box. okPressed copies the chosen valid FEC names and the update flag into fields, which the
 * caller reads after the dialog closes.
 */
package gsi.fesa.plugin.dialog;

import cern.fesa.control.deploymentSystem.helpers.DSUtilities;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FecSelectionDialog extends Dialog implements Listener, SelectionListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(FecSelectionDialog.class);

	private Button allFECs;
	private Button updateBinaries;
	private Table fecTable;
	/**
	 * FEC entries; each table row is named after one entry's file name.
	 */
	private List<File> FECs = null;
	/**
	 * Null until OK is pressed.
	 */
	private List<String> selectedFECs = null;
	private boolean updateBinaryAndConfigFiles = false;
	private String deployUnit;
	
	
	public FecSelectionDialog(Shell parentShell, List<File> FECs, String deployUnit) {
		super(parentShell);
		this.FECs = FECs;
		this.deployUnit = deployUnit;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		Group fecs = new Group(container, SWT.SHADOW_ETCHED_IN);
		fecs.setText("Select FECs");
		
		GridLayout fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		fecs.setLayout(fl);

		allFECs = new Button(fecs, SWT.CHECK);
		allFECs.setText(Messages.get(Message.SELECT_ALL_FECS));
		allFECs.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));

		// Maps each FEC name to its combined validity. merge with logicalAnd combines every
		// instance result with the earlier ones, so a single invalid instance makes the FEC false;
		// for example, results true, false, true give false. Rows follow HashMap iteration order,
		// not the order of the input list.
		Map<String, Boolean> checkedInstances = new HashMap<String, Boolean>();
		
		for (int i = 0; i < FECs.size(); i++) {
			try {
				File fec = FECs.get(i);
				String fecName = fec.getName();
				List<File> instances = PluginUtils.findInstanceFiles(fec);
				
				// A FEC is valid only when all its instance files are; a FEC with no instance files
				// gets no row.
				for (File inst : instances) {					
					FesaDocument fesaDocument = new FesaDocument(inst);
					checkedInstances.merge(fecName, DSUtilities.validate(fesaDocument), Boolean::logicalAnd);
				}
			} catch (Exception e) {
				// An exception skips the rest of that FEC's instances, but results already merged
				// for it stay in the map, so it can still get a row.
				LOGGER.error(e.getMessage());
			}
		
		}

		fecTable = new Table(fecs, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		fecTable.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
		TableColumn tc1 = new TableColumn(fecTable, SWT.CENTER);
		TableColumn tc2 = new TableColumn(fecTable, SWT.CENTER);
		tc1.setText("FEC");
		tc2.setText("Validity");
		tc1.setWidth(70);
		tc2.setWidth(70);
		fecTable.setHeaderVisible(true);
		fecTable.addSelectionListener(this);
		for (Map.Entry<String, Boolean> entry : checkedInstances.entrySet()) {
			TableItem item = new TableItem(fecTable, SWT.NONE);
			item.setText(new String[] {entry.getKey(), String.valueOf(entry.getValue())});
			// Invalid rows are grayed; their "false" validity text also keeps them out of
			// getFECSelection.
			if (!entry.getValue())
				item.setGrayed(true);
		}

		updateBinaries = new Button(container, SWT.CHECK);
		updateBinaries.setText("Update binary and configuration files");
		updateBinaries.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));

		// The listener is added after the table is built because handleEvent uses fecTable.
		allFECs.addListener(SWT.Selection, this);

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Deployment of " + deployUnit);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(350, 400);
	}

	/**
	 * Returns only rows whose Validity column reads "true": every such row when select-all is
	 * ticked, otherwise only the highlighted ones. If select-all is off and no row is highlighted,
	 * it returns a one-element list holding an empty string instead of an empty list.
	 */
	private List<String> getFECSelection() {
		List<String> selectedFECs = new ArrayList<String>();

		if (allFECs.getSelection()) {
			int l = fecTable.getItemCount();
			if (l > 0) {
				// Column 0 holds the FEC name and column 1 holds the validity text.
				int c = 0;				
				for (int r = 0; r < l; r++) {
					TableItem v = fecTable.getItem(r);
					if (v.getText(c + 1).equals("true"))
					   selectedFECs.add(v.getText(c));
				}
				
				return selectedFECs;
			}
			else {
				return selectedFECs;
			}
		} else {
			// one or several FECs are selected
			if (fecTable.getSelectionCount() > 0) {
				int[] selectedItems = fecTable.getSelectionIndices();

				if (selectedItems == null || selectedItems.length <= 0) {
					return selectedFECs;
				} else {
					int c = 0;	
					for (int r = 0; r < selectedItems.length; r++) {
						int ir = selectedItems[r];
						TableItem v = fecTable.getItem(ir);
						System.out.println(v.getText(c+1));
						if (v.getText(c + 1).equals("true"))
						   selectedFECs.add(v.getText(c));
					}
					
					return selectedFECs;
				}
			}
		}

		return Collections.singletonList("");
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {

	}

	@Override
	public void widgetSelected(SelectionEvent arg0) {
		widgetDefaultSelected(arg0);
	}

	@Override
	public void handleEvent(Event event) {
		// Ticking select-all highlights every row and disables the table so the highlight cannot
		// change; unticking it clears the highlight and enables the table again.
		if (allFECs.getSelection())
			fecTable.selectAll();
		else
			fecTable.deselectAll();

		fecTable.setEnabled(!allFECs.getSelection());
	}
	
	@Override
	protected void okPressed() {
		// Both values are read before close disposes the widgets.
		selectedFECs = getFECSelection();
		updateBinaryAndConfigFiles = updateBinaries.getSelection();
		super.close();
	}

	public List<String> getSelectedFECs() {
		// Null unless OK was pressed.
		return selectedFECs;
	}

	public boolean isUpdateBinaryAndConfigFiles() {
		return updateBinaryAndConfigFiles;
	}
	
	@Override
	protected boolean isResizable()
    {
        return true;
    }


}
