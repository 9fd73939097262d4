/*
 * Checks that Version.lowerThan compares major first and minor only on equal majors, with equal
 * versions not lower.
 */
package renmenia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void lowerThanComparesMajorThenMinor() {
		Version version = new Version(1, 9);
		assertTrue(version.lowerThan(new Version(2, 0)));
		assertTrue(version.lowerThan(new Version(1, 10)));
		// Major 1 exceeds 0, so minor 12 is never compared.
		assertFalse(version.lowerThan(new Version(0, 12)));
		assertFalse(version.lowerThan(new Version(1, 8)));
		assertFalse(version.lowerThan(new Version(1, 9)));
	}
}
