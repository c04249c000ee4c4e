/*
 * Checks that pressing Enter in the wiki search toolbar box opens the search page, by reading the
 * URL back from the file named by the XDG_OPEN_RECORD environment variable.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.Test;

public class WikiSearchTest {

    @Test
    public void enterOpensTheSearchPage() throws Exception {
        File record = new File(System.getenv("XDG_OPEN_RECORD"));
        // Deleted first so the wait below only sees a record written by this run.
        record.delete();
        Shell shell = new Shell(Display.getDefault());
        ToolBar toolBar = (ToolBar) new WikiSearch().createControl(shell);
        Text box = (Text) toolBar.getItem(0).getControl();
        assertEquals("Search FESA wiki", box.getMessage());
        box.setText("rt action & sync");
        Event enter = new Event();
        enter.keyCode = SWT.CR;
        // Fires the KeyUp listeners directly with keyCode CR, as a real Enter would.
        box.notifyListeners(SWT.KeyUp, enter);
        // Polls for up to 50 × 100 ms = 5 s, since the record may appear only after
        // notifyListeners returns.
        for (int i = 0; i < 50 && !record.exists(); i++) {
            Thread.sleep(100);
        }
        // The query is form-encoded: spaces become + and & becomes %26.
        assertEquals("https://wiki.example/wiki/FESA/WebSearch?search=rt+action+%26+sync&scope=all&web=FESA\n",
                new String(Files.readAllBytes(record.toPath())));
        shell.dispose();
    }
}
