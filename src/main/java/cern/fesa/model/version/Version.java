/*
 * Parses, compares and formats versions made of major.minor.tiny or the DEV marker, with an
 * optional modifier after the first hyphen. Ordering comes from greaterThan and equals. compareTo,
 * greaterOrEqual, lowerThan and lowerOrEqual all combine those two, and modifierGreaterThan
 * settles ties between equal numbers. Instances are immutable, and the static factories turn a
 * parse failure into a logged null.
 */
package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is used to represent a version Major.Minor.Tiny-Modifier (e.g. 1.2.3 or 1.2.3-P1 or DEV).
 * 
 * DEV is for development versions and is always greater than any non-DEV version.
 * 
 * A version can also have a modifier (P1 in the example above).
 * A version with a modifier is considered higher than the same version without the modifier.
 * Two modifiers are compared with String.compareTo (1.2.3 < 1.2.3-ALPHA < 1.2.3-ZULU).
 */

public class Version implements Comparable<Version> {

	private final static Logger LOGGER = LoggerFactory.getLogger(Version.class);

	public static final String DEV = "DEV";

	public final int major;
	public final int minor;
	public final int tiny;

	public final boolean dev;
	public final String modifier;

	/**
	 * The string is trimmed, then split at the first '-', so "1.2.3-P1-b" gives modifier "P1-b"
	 * and numeric part "1.2.3". The numeric part must be DEV or three dot-separated non-negative
	 * integers, otherwise a FesaException is thrown. For example, "1.2" fails because it yields
	 * only two tokens.
	 */
	public Version(final String versionString) throws FesaException {
		String version = versionString.trim();
		if (version.contains("-")) {
			int index = version.indexOf('-');
			modifier = version.substring(index + 1);
			version = version.substring(0, index);
		} else {
			modifier = "";
		}

		if (version.equals(DEV)) {
			dev = true;
			// A DEV version keeps zeros for its numbers, and equals and greaterThan test the dev
			// flag before looking at them.
			major = 0;
			minor = 0;
			tiny = 0;
		} else {
			dev = false;

			final String[] tokens = version.split("\\.");

			if (tokens.length != 3) {
				throw new FesaException("Wrong version format: " + versionString);
			}

			try {
				major = Integer.parseInt(tokens[0]);
				minor = Integer.parseInt(tokens[1]);
				tiny = Integer.parseInt(tokens[2]);
			} catch (NumberFormatException e) {
				throw new FesaException("Wrong version format: " + versionString);
			}

			if (major < 0 || minor < 0 || tiny < 0) {
				throw new FesaException("Wrong version format: " + versionString);
			}
		}
	}

	/**
	 * Negative numbers are rejected; (1, -2, 0) fails with the message "Wrong version format:
	 * 1.-2.0".
	 */
	public Version(final int major, final int minor, final int tiny) throws FesaException {
		this.major = major;
		this.minor = minor;
		this.tiny = tiny;
		this.dev = false;
		this.modifier = "";

		if (major < 0 || minor < 0 || tiny < 0) {
			throw new FesaException("Wrong version format: " + major + "." + minor + "." + tiny);
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		if (dev) {
			builder.append(Version.DEV);
		} else {
			builder.append(this.major);
			builder.append('.');
			builder.append(this.minor);
			builder.append('.');
			builder.append(this.tiny);
		}

		if (!this.modifier.isEmpty()) {
			builder.append("-" + modifier);
		}

		return builder.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Version) {
			final Version v = (Version) obj;

			// Two DEV versions match whatever their numbers. In every case the modifiers must be
			// identical, so 1.2.3 does not equal 1.2.3-P1.
			return ((this.dev && v.dev) || (this.dev == v.dev && this.major == v.major && this.minor == v.minor && this.tiny == v.tiny)) && this.modifier.equals(v.modifier);
		}

		return false;
	}

	/**
	 * Formats 1.2.3 as "V1_2_3". A DEV version or any modifier throws a FesaException with no
	 * message and error code -1.
	 */
	public String toSVNFormat() throws FesaException {

		if (this.dev || !this.modifier.isEmpty()) {
			throw new FesaException();
		}

		final StringBuilder builder = new StringBuilder(6);
		builder.append("V");
		builder.append(this.major);
		builder.append('_');
		builder.append(this.minor);
		builder.append('_');
		builder.append(this.tiny);

		return builder.toString();
	}

	public boolean isDev() {
		return this.dev;
	}

	/**
	 * Check if that Version is Greater than the given Version This v.1 > v.2 1.2.3 > 3.2.1?(false) 2.3.1 > 2.2.1?(true) 2.2.3 > 2.2.2?(true) 2.2.1 >
	 * 2.1.5?(true) 1.2.3-M1 > 1.2.3?(true) 1.2.3 > 1.2.3-m1?(false) 1.2.3-P1 > 1.2.3-M1?(true) 1.2.3-o2 > 1.2.3-O1?(true) 1.2.3-ZULU > 1.2.3-ALPHA?(true)
	 * 1.2.3-ALPHA > 1.2.3-ZULU?(false)
	 */
	public boolean greaterThan(final Version v) {
		// A DEV version is greater than any non-DEV one. Against another DEV version only the
		// modifier decides, so DEV-B is greater than DEV-A, but DEV is not greater than DEV-A.
		if (this.dev) {
			return !v.dev || modifierGreaterThan(v);
		} else {
			return !v.isDev() && ((this.major > v.major) || (this.major == v.major && this.minor > v.minor)
					|| (this.major == v.major && this.minor == v.minor && this.tiny > v.tiny)
					|| (this.major == v.major && this.minor == v.minor && this.tiny == v.tiny && modifierGreaterThan(v)));
		}
	}

	public boolean greaterOrEqual(final Version v) {
		return greaterThan(v) || equals(v);
	}

	/**
	 * Anything neither greater nor equal counts as lower; 1.2.3 is lower than 1.2.3-P1 because the
	 * modifier makes the other version greater.
	 */
	public boolean lowerThan(final Version v) {
		return !greaterThan(v) && !equals(v);
	}

	public boolean lowerOrEqual(final Version v) {
		return lowerThan(v) || equals(v);
	}

	/**
	 * An empty modifier never wins, and a non-empty one always beats an empty one. Otherwise the
	 * comparison is lexical by character code, so "o2" beats "O1" because lowercase letters sort
	 * after uppercase.
	 */
	private boolean modifierGreaterThan(final Version v) {

		if (this.modifier.isEmpty()) {
			return false;
		}

		return v.modifier.isEmpty() || this.modifier.compareTo(v.modifier) > 0;
	}

	@Override
	public int hashCode() {
		// Combines the parts with XOR. Both constructors store zeros for DEV, so versions that are
		// equal also hash alike.
		return Integer.hashCode(major) ^ Integer.hashCode(minor) ^ Integer.hashCode(tiny) ^ (this.dev ? 1 : 0)
				^ this.modifier.hashCode();
	}

	@Override
	public int compareTo(final Version v) {
		// Returns only -1, 0 or 1, derived from equals and greaterThan, so compareTo agrees with
		// equals.
		if (equals(v)) {
			return 0;
		} else if (greaterThan(v)) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Returns null instead of throwing for malformed text such as "1.2", after logging the message
	 * at error level, so callers must check for null.
	 */
	public static Version createVersionNoCheck(final String versionString) {
		try {
			return new Version(versionString);
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Same null-on-failure behaviour for numeric parts, for example when any number is negative.
	 */
	public static Version createVersionNoCheck(final int major, final int minor, final int tiny) {
		try {
			return new Version(major, minor, tiny);
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

}
