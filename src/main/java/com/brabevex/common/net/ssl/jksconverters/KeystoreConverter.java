/*
 * Shared base for converters into a keystore of a given type. Subclasses first call loadKeyStore,
 * which sets the password and creates a fresh empty store. They then add entries and record each
 * one with addAlias. save writes the store with that same password. The static helpers turn a
 * nullable password into chars and read an input file, rejecting missing, unreadable or empty
 * files with a matching Reason.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class KeystoreConverter implements Converter {

    private final String keystoreType;

    private final List<String> aliases = new ArrayList<>();

    private KeyStore keyStore;

    /**
     * Empty until loadKeyStore; a null password is also stored as an empty array.
     */
    private char[] password = new char[0];

    protected KeystoreConverter(String keystoreType) {
        this.keystoreType = Objects.requireNonNull(keystoreType);
    }

    @Override
    public List<String> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    /**
     * Replaces any earlier keystore and clears the alias list, so each conversion starts from
     * scratch; load(null, null) creates an empty store.
     */
    protected final KeyStore loadKeyStore(String plainPassword)
            throws GeneralSecurityException, IOException {
        this.password = toPasswordChars(plainPassword);
        aliases.clear();
        keyStore = KeyStore.getInstance(keystoreType);
        keyStore.load(null, null);
        return keyStore;
    }

    protected final char[] getPassword() {
        // Hands out a copy, so callers cannot change the stored password.
        return password.clone();
    }

    protected final void addAlias(String alias) {
        aliases.add(alias);
    }

    @Override
    public void save(Path file) throws Exception {
        // save called before any successful loadKeyStore has nothing to write.
        if (keyStore == null) {
            throw new IllegalStateException("Nothing converted yet");
        }
        try (OutputStream output = Files.newOutputStream(file)) {
            keyStore.store(output, password);
        }
    }

    // STATIC METHODS =======

    static char[] toPasswordChars(String plainPassword) {
        return plainPassword == null ? new char[0] : plainPassword.toCharArray();
    }

    static byte[] readFileBytes(String filePath) throws KeystoreConversionException {
        if (filePath == null || filePath.isBlank()) {
            throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.FILE_NOT_READABLE, "No file given");
        }
        byte[] data;
        try {
            data = Files.readAllBytes(Path.of(filePath));
        } catch (IOException | RuntimeException e) {
            throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.FILE_NOT_READABLE,
                    "Could not read " + filePath + ": " + e.getMessage(), e);
        }
        // Decoding with ISO-8859-1 maps each byte to one char, so a file of only whitespace counts
        // as empty, just like a zero-length one.
        if (data.length == 0 || new String(data, StandardCharsets.ISO_8859_1).isBlank()) {
            throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.EMPTY_FILE,
                    "The file is empty: " + filePath);
        }
        return data;
    }
}
