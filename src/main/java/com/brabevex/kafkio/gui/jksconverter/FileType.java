/*
 * Lists the two kinds of input the JKS converter accepts, and each is shown in the combo box by
 * its label.
 */
package com.brabevex.kafkio.gui.jksconverter;

/**
 * What the JKS converter reads: a PKCS12 key store, or certificates (PEM, DER or PKCS7).
 */
public enum FileType {
    P12("P12 / PFX / PKCS12"),
    CRT("CRT / PEM / X.509");

    private final String label;

    FileType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
