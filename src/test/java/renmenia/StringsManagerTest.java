/*
 * Checks that the shared strings manager returns French text for a known key and null, not an
 * exception, for a missing key.
 */
package renmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StringsManagerTest {

	@Test
	void givesTheFrenchTextOfAKnownKeyAndNullForAnUnknownOne() {
		assertEquals("Erreur", Constants.STRINGS_MANAGER.getString("error.title"));
		assertNull(Constants.STRINGS_MANAGER.getString("no.such.key"));
	}
}
