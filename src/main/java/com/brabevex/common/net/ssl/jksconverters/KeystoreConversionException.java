/*
 * Checked exception that carries a Reason category next to its message, so callers can react by
 * kind of failure; the two-argument form passes a null cause.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.util.Objects;

public class KeystoreConversionException extends Exception {

    public enum Reason {
        FILE_NOT_READABLE, EMPTY_FILE,
        PRIVATE_KEY, CERTIFICATE_REQUEST, PKCS12_FILE, JKS_FILE, CERTIFICATE_FILE,
        NO_CERTIFICATES, NOT_A_CERTIFICATE, NOT_PKCS12, WRONG_PASSWORD
    }

    private final Reason reason;

    public KeystoreConversionException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        // A null reason is rejected, so getReason never returns null.
        this.reason = Objects.requireNonNull(reason);
    }

    public KeystoreConversionException(Reason reason, String message) {
        this(reason, message, null);
    }

    public Reason getReason() {
        return reason;
    }
}
