package com.telvelix.freedompopwifi;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Helpers for text the app reads.
 */
public class ParseUtils {
	/** @return the CRC-32 of the text's UTF-8 bytes, so a changed text gives another value */
	public static Long checksum(CharSequence text) {
		CRC32 crc = new CRC32();
		crc.update(text.toString().getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
