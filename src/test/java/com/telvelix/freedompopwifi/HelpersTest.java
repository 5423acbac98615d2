/*
 * Checks that CipherUtil round-trips text with its default key and with a given 16-character key,
 * and that a wrong key does not give back the plain text. Also checks DataFormat's text for a
 * bitrate, a byte count and an elapsed time.
 */
package com.telvelix.freedompopwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test
	public void cipherRoundTripsAndWrongKeyFails() throws Exception {
		String plain = "HomeNetwork";
		String withDefault = CipherUtil.encrypt(plain);
		assertNotEquals(plain, withDefault);
		assertEquals(plain, CipherUtil.decrypt(withDefault));

		String key = "0123456789abcdef";
		String withKey = CipherUtil.encrypt(key, plain);
		assertEquals(plain, CipherUtil.decrypt(key, withKey));
		String wrong;
		// A wrong key may throw or return other text; both count as failing, and null stands for
		// the exception.
		try {
			wrong = CipherUtil.decrypt("fedcba9876543210", withKey);
		} catch (Exception e) {
			wrong = null;
		}
		assertNotEquals(plain, wrong);
	}

	@Test
	public void formatsBitrateBytesAndElapsed() {
		// Counts are bytes and are shown as bits: 200 × 8 = 1600 bits gives "1.6 Kbps", and
		// 1,500,000 × 8 = 12,000,000 gives "12 Mbps" with no trailing ".0".
		assertEquals("1.6 Kbps", DataFormat.formatBitrate(200L, 1));
		assertEquals("12 Mbps", DataFormat.formatBitrate(1500000L, 1));
		assertEquals("2.5 MB", DataFormat.formatBytes(2500000L, 1));
		assertEquals("2.5 MB", DataFormat.formatBytesMb(2500000L, 1));
		// 90,061,500 ms is 86,400,000 + 3,600,000 + 60,000 + 1,500, read as "1d 1h 1m 1.5s"; with
		// false, 45,000 ms shows only "45s".
		assertEquals("1d 1h 1m 1.5s", DataFormat.formatElapsed(90061500L, true));
		assertEquals("45s", DataFormat.formatElapsed(45000L, false));
	}
}
