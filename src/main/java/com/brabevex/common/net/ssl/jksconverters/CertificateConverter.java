/*
 * Reads a PEM or DER certificate file and stores every certificate it holds in a new in-memory JKS
 * keystore. convert reads the bytes with readFileBytes, and parseCertificates picks the PEM or the
 * DER path. Each certificate is then stored under an alias taken from its subject CN, or "cert-N",
 * made unique with a numeric suffix and recorded with addAlias. The inherited save writes the
 * keystore afterwards. PEM parsing sets privateKeySkipped when it meets a key block, and each
 * convert call resets it.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CertificateConverter extends KeystoreConverter {

    /**
     * Only set on the PEM path; DER input never sets it.
     */
    private boolean privateKeySkipped;

    public CertificateConverter() {
        this("JKS");
    }

    private CertificateConverter(String keystoreType) {
        super(keystoreType);
    }

    /**
     * Reads and parses the file before loadKeyStore, so an input that fails to parse throws before
     * the earlier keystore and alias list are replaced. Returns true on success; every failure is
     * thrown.
     */
    public final boolean convert(String certificatePath, String newPassword) throws Exception {
        privateKeySkipped = false;
        byte[] fileBytes = readFileBytes(certificatePath);
        List<Certificate> certificates = parseCertificates(fileBytes);

        KeyStore jks = loadKeyStore(newPassword);
        Set<String> usedAliases = new HashSet<>();
        for (int i = 0; i < certificates.size(); i++) {
            Certificate certificate = certificates.get(i);
            // Fallback alias, numbered from 1 by position in the file; it is used when there is no
            // X.509 subject or the CN gives no usable alias.
            String baseAlias = "cert-" + (i + 1);
            if (certificate instanceof X509Certificate x509) {
                String fromName = commonNameAlias(x509.getSubjectX500Principal().getName());
                if (fromName != null) {
                    baseAlias = fromName;
                }
            }
            String alias = baseAlias;
            int counter = 2;
            // Appends -2, -3 and so on until the alias is new. For example, three certificates
            // whose CN is "host" get host, host-2 and host-3; a later certificate whose own base
            // is "host-2" then becomes host-2-2.
            while (!usedAliases.add(alias)) {
                alias = baseAlias + "-" + counter++;
            }
            jks.setCertificateEntry(alias, certificates.get(i));
            addAlias(alias);
        }
        return true;
    }

    @Override
    public final boolean hasSkippedPrivateKey() {
        return privateKeySkipped;
    }

    // PRIVATE INSTANCE TOOLS ========

    private List<Certificate> parseCertificates(byte[] fileBytes)
            throws KeystoreConversionException {
        CertificateFactory factory;
        try {
            // X.509 is a certificate factory type every Java platform must provide, so a failure
            // here is treated as an unexpected state rather than a bad-input error.
            factory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }

        if (FormatDetector.isPem(fileBytes)) {
            return parsePemCertificates(factory, fileBytes);
        }
        return parseDerCertificates(factory, fileBytes);
    }

    private List<Certificate> parsePemCertificates(CertificateFactory factory,
            byte[] fileBytes) throws KeystoreConversionException {
        List<Certificate> certificates = new ArrayList<>();
        boolean csrPresent = false;
        for (FormatDetector.PemBlock block : FormatDetector.readPemBlocks(fileBytes)) {
            if (block.isCertificate() || block.isTrustedCertificate()) {
                try {
                    // The block's text is turned back into bytes one char per byte, and all
                    // certificates in the block are added.
                    certificates.addAll(factory.generateCertificates(
                            new ByteArrayInputStream(
                                    block.getBody().getBytes(StandardCharsets.ISO_8859_1))));
                } catch (CertificateException e) {
                    // One bad certificate block aborts the whole conversion, even if other blocks
                    // were valid.
                    throw new KeystoreConversionException(
                            KeystoreConversionException.Reason.NOT_A_CERTIFICATE,
                            "Invalid " + block.getType() + " block: " + e.getMessage(), e);
                }
            } else if (block.isPrivateKey()) {
                // private keys are skipped; only certificates are imported
                privateKeySkipped = true;
            } else if (block.isCertificateRequest()) {
                csrPresent = true;
            }
        }
        // With no certificates, the reason is chosen in this order: a private key, then a signing
        // request, then a plain "none found". A file holding both a key and a certificate succeeds
        // and only sets the skipped flag.
        if (certificates.isEmpty()) {
            if (privateKeySkipped) {
                throw new KeystoreConversionException(
                        KeystoreConversionException.Reason.PRIVATE_KEY,
                        "The file holds a private key but no certificate");
            } else if (csrPresent) {
                throw new KeystoreConversionException(
                        KeystoreConversionException.Reason.CERTIFICATE_REQUEST,
                        "The file is a certificate signing request, not a certificate");
            }
            throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.NO_CERTIFICATES,
                    "No certificate found in the file");
        }
        return certificates;
    }

    private static List<Certificate> parseDerCertificates(CertificateFactory factory,
            byte[] data) throws KeystoreConversionException {
        // Non-PEM data is first classified so that keystores and unknown bytes get a specific
        // reason instead of a parser error.
        switch (FormatDetector.detectFormat(data)) {
            case JAVA_KEYSTORE -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.JKS_FILE,
                    "The file is a Java keystore, not a certificate");
            case PKCS12 -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.PKCS12_FILE,
                    "The file is a PKCS12 file, not a certificate");
            case UNKNOWN -> throw new KeystoreConversionException(
                    KeystoreConversionException.Reason.NOT_A_CERTIFICATE,
                    "The file isn't a PEM or DER certificate");
            // Covers DER and any other detected format; the certificate factory decides whether
            // the bytes really are certificates.
            default -> {
                // any other format: try to parse the bytes as certificates
                try {
                    List<Certificate> certificates = new ArrayList<>(
                            factory.generateCertificates(new ByteArrayInputStream(data)));
                    // Thrown inside the try but not caught by the CertificateException handler
                    // below, so it reaches the caller with the NO_CERTIFICATES reason.
                    if (certificates.isEmpty()) {
                        throw new KeystoreConversionException(
                                KeystoreConversionException.Reason.NO_CERTIFICATES,
                                "No certificate found in the file");
                    }
                    return certificates;
                } catch (CertificateException e) {
                    throw new KeystoreConversionException(
                            KeystoreConversionException.Reason.NOT_A_CERTIFICATE,
                            "The file isn't a certificate: " + e.getMessage(), e);
                }
            }
        }
    }

    // STATIC TOOLS ==== 

    private static String commonNameAlias(String rfc2253Subject) {
        // walks the attributes of the RFC 2253 subject, honoring backslash escapes and
        // double quotes, and turns the first CN into an alias
        int length = rfc2253Subject.length();
        int i = 0;
        while (i < length) {
            int equals = rfc2253Subject.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            String type = rfc2253Subject.substring(i, equals).trim();
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            int j = equals + 1;
            while (j < length) {
                char c = rfc2253Subject.charAt(j);
                // A backslash keeps the next char literally, so an escaped comma stays in the
                // value. A backslash at the very end is kept as an ordinary char.
                if (c == '\\' && j + 1 < length) {
                    value.append(rfc2253Subject.charAt(j + 1));
                    j += 2;
                } else if (c == '"') {
                    // Quote marks are dropped from the value, and commas or plus signs between
                    // them are kept as part of the value.
                    quoted = !quoted;
                    j++;
                } else if (!quoted && (c == ',' || c == '+')) {
                    break;
                } else {
                    value.append(c);
                    j++;
                }
            }
            // Matches the CN type by name in any case or by its dotted OID form. Only the first
            // match is used, so later CNs are ignored.
            if (type.equalsIgnoreCase("CN") || type.equals("2.5.4.3")) {
                String name = value.toString().trim();
                // Lowercases the name, replaces runs of other chars with '-', then strips leading
                // and trailing dashes and dots. For example, CN=Test Host\, A gives "Test Host,
                // A", then "test host, a", then test-host-a. A CN made only of symbols becomes
                // empty, which yields null.
                String alias = name.toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9._-]+", "-")
                        .replaceAll("^[-.]+|[-.]+$", "");
                return alias.isEmpty() ? null : alias;
            }
            // Jumps past the separator to the next attribute; if the value ran to the end, this
            // leaves the loop.
            i = j + 1;
        }
        return null;
    }
}
