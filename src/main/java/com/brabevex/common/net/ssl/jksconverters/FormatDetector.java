/*
 * Classifies raw key or certificate bytes without parsing them fully. isPem and readPemBlocks work
 * on the bytes as text, while detectFormat checks the leading bytes for binary forms. PemBlock
 * wraps one armored block and sorts it by its type label.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells key and certificate files apart by their bytes: PEM armor, the JKS magic number, or a DER
 * sequence (PKCS12 when it starts with version 3).
 */
final class FormatDetector {

    enum Format { JAVA_KEYSTORE, PKCS12, DER, UNKNOWN }

    /**
     * DOTALL lets a block span lines, the lazy match keeps neighbouring blocks apart, and \1
     * requires END to repeat the BEGIN label.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----.*?-----END \\1-----", Pattern.DOTALL);

    private FormatDetector() {
    }

    static boolean isPem(byte[] data) {
        // ISO-8859-1 maps every byte to one char, so binary input decodes without error; finding
        // BEGIN alone counts, and a complete block is not needed.
        return new String(data, StandardCharsets.ISO_8859_1).contains("-----BEGIN ");
    }

    static List<PemBlock> readPemBlocks(byte[] data) {
        List<PemBlock> blocks = new ArrayList<>();
        Matcher m = PEM_BLOCK.matcher(new String(data, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            blocks.add(new PemBlock(m.group(1), m.group()));
        }
        return blocks;
    }

    static Format detectFormat(byte[] d) {
        if (d.length >= 4 && (d[0] & 0xFF) == 0xFE && (d[1] & 0xFF) == 0xED && (d[2] & 0xFF) == 0xFE && (d[3] & 0xFF) == 0xED) {
            return Format.JAVA_KEYSTORE;
        }
        // 0x30 is the DER SEQUENCE tag. In the header skip below, 30 82 0A 1B has the long-form
        // bit set in d[1] with 2 length bytes, so i = 4; 30 45 gives i = 2.
        if (d.length < 2 || d[0] != 0x30) {
            return Format.UNKNOWN;
        }
        // skip the outer SEQUENCE header (short or long length form) to its first element
        int i = 2 + ((d[1] & 0x80) != 0 ? d[1] & 0x7F : 0);
        // PFX ::= SEQUENCE { version INTEGER (3), ... }
        if (i + 2 < d.length && d[i] == 0x02 && d[i + 1] == 0x01 && d[i + 2] == 0x03) {
            return Format.PKCS12;
        }
        return Format.DER;
    }

    /** One armored block: its type (the text after BEGIN) and the whole block as text. */
    static final class PemBlock {
        private final String type;
        private final String body;

        PemBlock(String type, String body) {
            this.type = type;
            this.body = body;
        }

        String getType() {
            return type;
        }

        String getBody() {
            return body;
        }

        boolean isCertificate() {
            return type.equals("CERTIFICATE") || type.equals("X509 CERTIFICATE") || type.equals("PKCS7");
        }

        boolean isTrustedCertificate() {
            return type.equals("TRUSTED CERTIFICATE");
        }

        boolean isPrivateKey() {
            // endsWith covers labels such as RSA PRIVATE KEY and ENCRYPTED PRIVATE KEY.
            return type.endsWith("PRIVATE KEY");
        }

        boolean isCertificateRequest() {
            return type.endsWith("CERTIFICATE REQUEST");
        }
    }
}
