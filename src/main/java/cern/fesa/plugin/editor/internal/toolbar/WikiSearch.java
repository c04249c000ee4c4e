package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A control contribution for the Eclipse IDE tool bar, which offers a simple input
 * text field and redirects requests to the FESA wiki search page in an
 * external browser.
 */
public class WikiSearch extends WorkbenchWindowControlContribution {

    private static final Logger LOGGER = LoggerFactory.getLogger(WikiSearch.class);

	private Text searchBox;

    public static String ID = "FESAwikisearch";

    /**
     * Default empty constructor. The workbench shows this element through
     * createControl, a tool bar holding a simple text field.
     */
    public WikiSearch() {
        super(ID);
    }

    @Override
    protected Control createControl(Composite parent) {
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        fillToolBar(toolBar, 0);
        return toolBar;
    }

    private void fillToolBar(ToolBar parent, int index) {

    	ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);

		searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		
		searchBox.setMessage(Messages.get(Message.SEARCH_FESAWIKI));
		searchBox.setToolTipText(Messages.get(Message.SEARCH_FESAWIKI_HELP));
		// Width is 30 average characters of the current font; with an average char width of 7
		// pixels that is 210 pixels.
		int columns = 30;
    	GC gc = new GC(searchBox);
    	FontMetrics fm = gc.getFontMetrics();
    	int width = columns * fm.getAverageCharWidth();
    	int height = fm.getHeight();
    	// The GC holds a native resource and is disposed as soon as the metrics are read.
    	gc.dispose();
    	searchBox.setSize(searchBox.computeSize(width, height));
    	
    	// A separator tool item hosts the text control; its width must match the control, or the
    	// control is clipped.
    	separator.setWidth(width);
		separator.setControl(searchBox);

		// listen to the 'Enter' key release in order to start the search
		searchBox.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent event) {

			}

			@Override
			public void keyReleased(KeyEvent event) {
				// Key code 13 is carriage return; the search starts on release, not on press.
				if (event != null && event.keyCode == 13) { // enter key
					
					String searchText = WikiSearch.this.searchBox.getText();
					String encodedText;
					try {
						encodedText = URLEncoder.encode(searchText, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always supported, so this fallback should not occur in
						// practice; if it did, the raw text would go into the URL unencoded.
						encodedText = searchText;
					}

					// open FESA search page
					String url = "https://wiki.example/wiki/FESA/WebSearch?search="+encodedText+"&scope=all&web=FESA";
					
					Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop
							.getDesktop() : null;
							if (desktop != null
									&& desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
								try {
									desktop.browse(new URI(url));
								} catch (Exception e) {
									LOGGER.error(e.getMessage());
								}
							} else {
								// Falls back to xdg-open when the AWT desktop cannot browse, which
								// only helps where that command exists; errors are only logged.
								Runtime runtime = Runtime.getRuntime();
								try {
									runtime.exec("xdg-open "+url);
								} catch (IOException e) {
									LOGGER.error(e.getMessage());
								}
							}
				}
			}
		});
    }


    /**
     * Sets the focus.
     */
    public void setFocus() {
      // Requires fill to have run first, since searchBox is null until then.
      searchBox.setFocus();
      searchBox.selectAll();
    }
}
