/*
 * Computes a file's MD5 by streaming it through an 8 KB buffer, so a large package needs no more
 * memory than the buffer.
 */
package com.nortetix.diffupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checker {
	/** The file's MD5 digest as 32 lower-case hex digits. */
	public String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Wrapped so that callers handle only one checked exception type.
			throw new IOException(e);
		}
		// Opened outside the try: if opening fails, there is nothing to close.
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		// %02x prints each byte as two unsigned hex digits, for example byte -1 as ff and byte 10
		// as 0a; the 16 bytes give 32 characters.
		for (byte b : digest.digest()) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
