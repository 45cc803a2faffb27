/*
 * Encrypts strings with Blowfish under a key built from the UTF-8 bytes of a given string, and
 * returns the cipher bytes as lower-case hex, two digits per byte.
 */
package com.galnotec.lenovolbg.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode with PKCS5 padding; the cipher text is written as lower-case hex.
 */
public class BlowfishECB {

	private final SecretKeySpec key;

	public BlowfishECB(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
	}

	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Padding rounds the input up to whole 8-byte blocks, so a 3-byte text gives 8 cipher
			// bytes and therefore 16 hex characters.
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : data) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked cipher failures come back wrapped as IllegalStateException, so callers need
			// no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
