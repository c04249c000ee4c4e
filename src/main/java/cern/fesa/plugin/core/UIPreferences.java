/*
 * Supplies the toolbar images of three insertion actions, all one shared descriptor.
 */
package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The images of the plug-in's actions (blank placeholders).
 */
public class UIPreferences {

    /**
     * Created once at class load from the blank icon on the class path.
     */
    private static final ImageDescriptor BLANK = ImageDescriptor.createFromURL(UIPreferences.class.getResource("/icons/blank.png"));

    public static final ImageDescriptor INSERT_RT = BLANK;

    public static final ImageDescriptor INSERT_SUBSETDEFINITION = BLANK;

    public static final ImageDescriptor INSERT_PROPERTY = BLANK;
}
