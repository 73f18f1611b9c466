/*
 * Converts a PKCS12 file into a new in-memory JKS keystore, re-protecting it with a new password.
 * The input bytes are checked first. PEM files and non-PKCS12 formats are rejected with a Reason
 * that names what the file seems to be. Only PKCS12 data is loaded with the old password.
 * Certificate entries are copied as they are. Private key entries are read with the old password
 * and stored under the new one with their certificate chain, and every copied alias is recorded
 * through addAlias for the inherited save.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.List;

public final class Pkcs12Converter extends KeystoreConverter {

    public Pkcs12Converter() {
        this("JKS");
    }

    private Pkcs12Converter(String keystoreType) {
        super(keystoreType);
    }

    public final boolean convert(String pkcs12Path, String newPassword, String oldPassword)
            throws Exception {
        byte[] fileBytes = readFileBytes(pkcs12Path);

        // PEM input (certificate, private key or CSR) instead of a PKCS12 file
        if (FormatDetector.isPem(fileBytes)) {
            // When several kinds of block are present, the reason follows this order: certificate,
            // then private key, then signing request, then any other PEM content.
            List<FormatDetector.PemBlock> blocks = FormatDetector.readPemBlocks(fileBytes);
            if (blocks.stream().anyMatch(b -> b.isCertificate() || b.isTrustedCertificate())) {
                throw new KeystoreConversionException(
                        KeystoreConversionException.Reason.CERTIFICATE_FILE,
                        "The file is a PEM certificate, not a PKCS12 file");
            } else if (blocks.stream().anyMatch(FormatDetector.PemBlock::isPrivateKey)) {
                throw new KeystoreConversionException(
                        KeystoreConversionException.Reason.PRIVATE_KEY,
                        "The file is a PEM private key, not a PKCS12 file");
            } else if (blocks.stream().anyMatch(FormatDetector.PemBlock::isCertificateRequest)) {
                throw new KeystoreConversionException(
                        KeystoreConversionException.Reason.CERTIFICATE_REQUEST,
                        "The file is a certificate signing request, not a PKCS12 file");
            }
            throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.NOT_PKCS12,
                    "The file is a PEM file, not a PKCS12 file");
        }

        switch (FormatDetector.detectFormat(fileBytes)) {
            case PKCS12 -> {
                // The old password both opens the PKCS12 file and unlocks each key entry below.
                char[] oldPasswordChars = toPasswordChars(oldPassword);
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                try {
                    pkcs12.load(new ByteArrayInputStream(fileBytes), oldPasswordChars);
                } catch (IOException e) {
                    // A wrong store password shows up as an IOException whose cause is an
                    // UnrecoverableKeyException; other IOExceptions mean the data is not valid
                    // PKCS12.
                    if (e.getCause() instanceof UnrecoverableKeyException) {
                        throw new KeystoreConversionException(
                                KeystoreConversionException.Reason.WRONG_PASSWORD,
                                "Wrong password for the PKCS12 file", e);
                    }
                    throw new KeystoreConversionException(
                            KeystoreConversionException.Reason.NOT_PKCS12,
                            "The file isn't a valid PKCS12 file: " + e.getMessage(), e);
                } catch (GeneralSecurityException e) {
                    throw new KeystoreConversionException(
                            KeystoreConversionException.Reason.NOT_PKCS12,
                            "The file isn't a valid PKCS12 file: " + e.getMessage(), e);
                }

                // The target keystore is created only after the source has loaded, so a file that
                // cannot be opened leaves the previous result untouched.
                KeyStore jks = loadKeyStore(newPassword);
                for (String alias : Collections.list(pkcs12.aliases())) {
                    // Aliases that are neither certificate nor key entries are not copied and are
                    // not recorded.
                    if (pkcs12.isCertificateEntry(alias)) {
                        jks.setCertificateEntry(alias, pkcs12.getCertificate(alias));
                        addAlias(alias);
                    } else if (pkcs12.isKeyEntry(alias)) {
                        KeyStore.Entry entry;
                        try {
                            // A key entry that needs a different password than the store fails
                            // here, and the whole conversion stops with WRONG_PASSWORD.
                            entry = pkcs12.getEntry(alias,
                                    new KeyStore.PasswordProtection(oldPasswordChars));
                        } catch (UnrecoverableKeyException e) {
                            throw new KeystoreConversionException(
                                    KeystoreConversionException.Reason.WRONG_PASSWORD,
                                    "Wrong password for the key '" + alias + "'", e);
                        }
                        // Only private key entries are copied; other key entries, such as secret
                        // keys, are left out of the keystore and the alias list. The key itself is
                        // protected with the new password, the same one used for the store.
                        if (entry instanceof KeyStore.PrivateKeyEntry privateKeyEntry) {
                            jks.setKeyEntry(alias, privateKeyEntry.getPrivateKey(),
                                    getPassword(), privateKeyEntry.getCertificateChain());
                            addAlias(alias);
                        }
                    }
                }
                return true;
            }
            case JAVA_KEYSTORE -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.JKS_FILE,
                    "The file is a Java keystore, not a PKCS12 file");
            // DER input is reported as a certificate file, so callers can point the user to the
            // certificate converter.
            case DER -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.CERTIFICATE_FILE,
                    "The file looks like a DER certificate, not a PKCS12 file");
            default -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.NOT_PKCS12,
                    "The file isn't a PKCS12 file");
        }
    }
}
