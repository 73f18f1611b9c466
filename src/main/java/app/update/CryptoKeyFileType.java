/*
 * File-chooser filters for keystore files. Each constant has a display name and its glob patterns,
 * which the FileType interface exposes.
 */
package app.update;

import ct.files.FileType;

import java.util.List;

/**
 * The file kinds the key, certificate and export choosers offer.
 */
public enum CryptoKeyFileType implements FileType {
	ANY_FILE("Any", "*.*"),
	CRYPTO_KEY("Keystore", "*.jks", "*.p12", "*.pfx"),
	JAVA_KEYSTORE("Java keystore", "*.jks");

	private final String name;
	private final List<String> extensions;

	CryptoKeyFileType(String name, String... extensions) {
		this.name = name;
		// List.of makes the pattern list unmodifiable.
		this.extensions = List.of(extensions);
	}

	@Override
	public List<String> getExtensions() {
		return extensions;
	}

	@Override
	public String getName() {
		return name;
	}
}
