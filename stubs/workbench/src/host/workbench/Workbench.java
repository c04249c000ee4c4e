package host.workbench;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Stand-in for the Eclipse IDE's workbench application, in the host's own small bundle: runs the
 * real Eclipse workbench in one window whose perspective (this class too) shows the editor area and
 * the Console view, opens each document it is given in its editor from a workspace project, and
 * returns when the user closes the window.
 */
public class Workbench extends WorkbenchAdvisor implements IPerspectiveFactory {

    private static final String PERSPECTIVE = "host.workbench.perspective";

    private static final String CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";

    /** The workspace project that holds the documents, as links to their files */
    private static final String PROJECT = "documents";

    private final String[] documents;

    /** The perspective */
    public Workbench() {
        this(new String[0]);
    }

    private Workbench(String[] documents) {
        this.documents = documents;
    }

    /**
     * Runs the workbench on this thread until its window is closed.
     *
     * @param documents paths of the documents to open
     * @return the workbench's exit code, PlatformUI.RETURN_OK when it closed normally
     */
    public static int run(String... documents) {
        // the running application's context, which the Eclipse launcher's application container
        // provides and the workbench looks up
        FrameworkUtil.getBundle(Workbench.class).getBundleContext().registerService(IApplicationContext.class,
                new ApplicationContext(), null);
        Display display = PlatformUI.createDisplay();
        try {
            return PlatformUI.createAndRunWorkbench(display, new Workbench(documents));
        } finally {
            display.dispose();
        }
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return PERSPECTIVE;
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WorkbenchWindowAdvisor(configurer);
    }

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.addView(CONSOLE_VIEW, IPageLayout.BOTTOM, 0.7f, layout.getEditorArea());
    }

    @Override
    public void postStartup() {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        try {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
            if (!project.exists()) {
                project.create(null);
            }
            project.open(null);
            for (String document : documents) {
                File location = new File(document).getAbsoluteFile();
                IFile file = project.getFile(location.getName());
                file.createLink(new Path(location.getPath()), IResource.REPLACE, null);
                IEditorPart editor = IDE.openEditor(page, file);
                System.out.println(location.getName() + " opened in " + editor.getClass().getName());
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void postShutdown() {
        try {
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /** The application context of a workbench started without the application container */
    private static class ApplicationContext implements IApplicationContext {

        @Override
        public Map<String, Object> getArguments() {
            // There are never any application arguments, where the application container's context
            // holds the launch's command-line arguments.
            return Collections.singletonMap(APPLICATION_ARGS, new String[0]);
        }

        /**
         * Does nothing here, where the application container's context takes down the splash
         * screen.
         */
        @Override
        public void applicationRunning() {
        }

        @Override
        public String getBrandingApplication() {
            return null;
        }

        @Override
        public String getBrandingName() {
            return "FESA host";
        }

        @Override
        public String getBrandingDescription() {
            return null;
        }

        @Override
        public String getBrandingId() {
            return null;
        }

        @Override
        public String getBrandingProperty(String key) {
            return null;
        }

        @Override
        public Bundle getBrandingBundle() {
            return null;
        }

        @Override
        public void setResult(Object result, IApplication application) {
        }
    }
}
