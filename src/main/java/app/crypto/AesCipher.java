/*
 * Encrypts or decrypts one string with AES in CBC mode with PKCS5 padding, using a key derived
 * from a secret string. The constructor fixes the input, key and IV. encrypt treats the input as
 * plain text and returns Base64 text, while decrypt treats the same input as Base64 and returns
 * UTF-8 text, so each instance serves only one direction.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
	private final byte[] input;
	private final Cipher cipher;
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AesCipher(String plainText, String secret) throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.input = plainText.getBytes();
		this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] bytes = secret.getBytes();
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(bytes);

		// The 32-byte SHA-256 digest of the secret is cut to its first 16 bytes, giving a 128-bit
		// AES key, so the same secret always yields the same key.
		bytes = Arrays.copyOf(sha.digest(), 16);
		this.key = new SecretKeySpec(bytes, "AES");
		// Every instance uses the same constant 16-byte IV, which lets a separate instance built
		// with the same secret decrypt what another one encrypted.
		this.iv = new IvParameterSpec("ThisIsA128BitKey".getBytes());
	}

	public final String encrypt() throws GeneralSecurityException, UnsupportedEncodingException {
		// init runs on every call, so the one Cipher can serve repeated calls.
		this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
		final byte[] bytes = this.cipher.doFinal(input);
		return new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8);
	}

	public final String decrypt() throws GeneralSecurityException, UnsupportedEncodingException {
		this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
		final byte[] bytes = this.cipher.doFinal(Base64.getDecoder().decode(input));
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
