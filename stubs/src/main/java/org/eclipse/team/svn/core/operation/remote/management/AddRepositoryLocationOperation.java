/*
 * Running the operation adds the location to the shared storage singleton at once, on the calling
 * thread.
 */
package org.eclipse.team.svn.core.operation.remote.management;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.svn.core.operation.AbstractActionOperation;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;

/**
 * Stand-in for the Subversion team provider: adds a repository location to the storage.
 */
public class AddRepositoryLocationOperation extends AbstractActionOperation {

    private final IRepositoryLocation location;

    public AddRepositoryLocationOperation(IRepositoryLocation location) {
        this.location = location;
    }

    @Override
    protected void runImpl(IProgressMonitor monitor) {
        SVNRemoteStorage.instance().addRepositoryLocation(location);
    }
}
