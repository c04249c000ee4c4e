/*
 * Tests the Version value type and VersionRange. It covers parsing major.minor.tiny with an
 * optional dash modifier and surrounding blanks, the plain and SVN tag formats, the DEV version,
 * and numeric ordering. Malformed input must be rejected, and range membership is checked for
 * bounds given in no particular order.
 */
package cern.fesa.model.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VersionTest {

    @Test
    public void parsesComparesAndSortsVersions() throws FesaException {
        Version v = new Version(" 7.2.10-rc1 ");
        assertEquals(7, v.major);
        assertEquals(10, v.tiny);
        assertEquals("rc1", v.modifier);
        assertEquals("7.2.10-rc1", v.toString());
        assertEquals("V7_2_10", new Version("7.2.10").toSVNFormat());
        assertTrue(new Version("DEV").isDev());
        // DEV ranks above every numbered version, here 99.0.0.
        assertTrue(new Version("DEV").greaterThan(new Version("99.0.0")));
        // Parts compare as numbers, not text: minor 10 beats minor 9 even though "10" sorts before
        // "9" as text.
        assertTrue(new Version("2.10.0").greaterThan(new Version("2.9.9")));
        assertTrue(new Version("1.0.0").lowerOrEqual(new Version("1.0.0")));
        // A modifier ranks above the same version without one: 4.7.12-rc2 is greater than 4.7.12,
        // never the reverse.
        assertTrue(new Version("4.7.12-rc2").greaterThan(new Version("4.7.12")));
        assertFalse(new Version("4.7.12").greaterThan(new Version("4.7.12-rc2")));

        List<Version> versions = Arrays.asList(new Version("3.0.0"), new Version("1.0.1"), new Version("1.0.0"));
        // A null comparator sorts by natural order, so Version must be Comparable.
        versions.sort(null);
        assertEquals("[1.0.0, 1.0.1, 3.0.0]", versions.toString());
    }

    @Test
    public void rejectsMalformedVersions() {
        // Each of these must throw: only two parts, a non-numeric part, a negative part, and an
        // empty string.
        for (String bad : new String[] { "1.2", "1.2.x", "1.-2.3", "" }) {
            try {
                new Version(bad);
                throw new AssertionError("accepted " + bad);
            } catch (FesaException expected) {
                // expected
            }
        }
        // createVersionNoCheck never throws for these inputs; it returns null for bad text or a
        // negative part.
        assertNull(Version.createVersionNoCheck("1.2"));
        assertNull(Version.createVersionNoCheck(1, -1, 0));
        try {
            // DEV has no numeric parts, so it has no SVN tag and toSVNFormat throws.
            new Version("DEV").toSVNFormat();
            throw new AssertionError("DEV has no SVN format");
        } catch (FesaException expected) {
            // expected
        }
    }

    @Test
    public void rangeHoldsHalfOpenIntervals() throws FesaException {
        // The assertions fit the four bounds being sorted and then paired into the half-open
        // intervals [1.0.0, 2.0.0) and [3.0.0, 4.0.0). Each lower bound is inside and each upper
        // bound outside, while 2.5.0 and 0.9.0 fall in neither interval.
        VersionRange range = new VersionRange(new Version("4.0.0"), new Version("1.0.0"),
                new Version("3.0.0"), new Version("2.0.0"));
        assertTrue(range.contains(new Version("1.0.0")));
        assertTrue(range.contains(new Version("1.5.0")));
        assertFalse(range.contains(new Version("2.0.0")));
        assertFalse(range.contains(new Version("2.5.0")));
        assertTrue(range.contains(new Version("3.9.9")));
        assertFalse(range.contains(new Version("4.0.0")));
        assertFalse(range.contains(new Version("0.9.0")));
    }
}
