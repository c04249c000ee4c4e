package cern.fesa.model.version;

import java.util.Arrays;

/**
 * A set of half-open intervals given by their boundaries in any order, e.g. boundaries 1.0.0,
 * 2.0.0, 3.0.0, 4.0.0 cover [1.0.0, 2.0.0) and [3.0.0, 4.0.0).
 */
public class VersionRange {

	private final Version[] boundaries;

	public VersionRange(final Version ... boundaries) {
		// The caller's array is copied before sorting so it is not reordered.
		final Version[] versions = boundaries.clone();

		Arrays.sort(versions);

		this.boundaries = versions;
	}

	public boolean contains(final Version version) {
		final int index = Arrays.binarySearch(boundaries, version);

		// Sorted boundaries form [lower, upper) pairs: a found boundary is inside when it is a lower one (even index);
		// a missing version yields -(insertionPoint) - 1, which is even when it lies after a lower boundary.
		return index % 2 == 0;
	}

}
