package org.eclipse.team.svn.core.operation;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the Subversion team provider: an operation, run at once on the calling thread.
 */
public abstract class AbstractActionOperation {

    public void run(IProgressMonitor monitor) {
        runImpl(monitor);
    }

    protected abstract void runImpl(IProgressMonitor monitor);
}
