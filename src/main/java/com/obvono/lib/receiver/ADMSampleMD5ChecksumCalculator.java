package com.obvono.lib.receiver;

import com.obvono.dungeons.util.Base64;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * The checksum ADM sends as adm_message_md5: the pairs sorted by key, joined as key:value with
 * commas, MD5 of the UTF-8 bytes, in Base64.
 */
public class ADMSampleMD5ChecksumCalculator {

	public String calculateChecksum(Map<String, String> input) {
		StringBuilder joined = new StringBuilder();
		// TreeMap sorts by key, so the map's own order does not matter: {b=2, a=1} joins as
		// a:1,b:2.
		for (Map.Entry<String, String> entry : new TreeMap<>(input).entrySet()) {
			if (joined.length() > 0)
				joined.append(',');
			joined.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try {
			return Base64.encode(MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8")));
		} catch (Exception e) {
			// The Java platform always provides MD5 and UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
