package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Collections;
import java.util.Set;

/*
 * A FESA framework version, with flags telling whether it is a local and/or an unreleased version,
 * and the minimum plugin version it requires.
 */

public class FwkVersion extends Version {
	
	/**
	 * Framework version; local and unreleased default to false and minPluginVersion to 0.0.0 in
	 * the shorter constructors.
	 */
	public final boolean local;
	public final boolean unreleased;

	public final Version minPluginVersion;

	private final Set<String> compatibleCpus;

	public FwkVersion(final String fesaVersion) throws FesaException {
		this(fesaVersion, false, false);
	}

	public FwkVersion(final String fesaVersion, final boolean local) throws FesaException {
		this(fesaVersion, local, false);
	}

	public FwkVersion(final String fesaVersion, final boolean local, final boolean unreleased) throws FesaException {
		this(fesaVersion, new Version(0, 0, 0), local, unreleased);
	}

	public FwkVersion(final String fesaVersion, final Version minPluginVersion, final boolean local, final boolean unreleased)
			throws FesaException {
		this(fesaVersion, minPluginVersion, local, unreleased, Collections.<String>emptySet());
	}

	public FwkVersion(final String fesaVersion, final Version minPluginVersion, final boolean local, final boolean unreleased,
			final Set<String> compatibleCpus) throws FesaException {
		super(fesaVersion);

		this.local = local;
		this.unreleased = unreleased;
		this.minPluginVersion = minPluginVersion;
		this.compatibleCpus = compatibleCpus;
	}

	/**
	 * @return the CPUs this framework version builds for
	 */
	public Set<String> getCompatibleCpus() {
		return compatibleCpus;
	}
}
