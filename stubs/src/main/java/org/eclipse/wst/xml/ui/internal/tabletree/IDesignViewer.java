package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the XML editor framework: the viewer of an XML editor's design page.
 */
public interface IDesignViewer {

    Control getControl();
}
