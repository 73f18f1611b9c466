/*
 * Writes one PEM certificate to a temporary directory, converts it with the password "changeit"
 * and checks the single alias the converter gives it.
 */
package com.brabevex.common.net.ssl.jksconverters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A PEM certificate's entry is named after its CN, lowercased, other characters turned into hyphens; the
 * conversion to a JKS file that keytool reads is JksConverterTest's job (whose CN needs no change).
 */
class CertificateConverterTest {

    /**
     * A single certificate in PEM text; only the alias made from it is checked.
     */
    static final String PEM = """
            -----BEGIN CERTIFICATE-----
            MIIBgjCCASmgAwIBAgIUa8oxzK5gj+U8adxY9oqm8o08hrUwCgYIKoZIzj0EAwIw
            FjEUMBIGA1UEAwwLVGVzdCBTZXJ2ZXIwIBcNMjYxMjE1MDAwNTIzWhgPMjEyNjEx
            MjEwMDA1MjNaMBYxFDASBgNVBAMMC1Rlc3QgU2VydmVyMFkwEwYHKoZIzj0CAQYI
            KoZIzj0DAQcDQgAEe2slvLb4Cgk0TUcE9NdKQz0ZEGTLgI5YsLXhJ9BvhfCAWAOL
            fZHD8iT2Aa64vNDJJReHPBDNHx/a3brtbTq+vKNTMFEwHQYDVR0OBBYEFDH1T0eT
            xNkMxT2hASe0f6Cg4W3WMB8GA1UdIwQYMBaAFDH1T0eTxNkMxT2hASe0f6Cg4W3W
            MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgC44ersDaGCMmaeD8
            Dv46FYKrN52m7R4BYUaweHPmlGUCIGUBsTQf2dY6vmzyiSvlQa/I/4sqY/ZXoEvy
            vriFcH4Q
            -----END CERTIFICATE-----
            """;

    @Test
    void pemCertificateEntryIsNamedAfterItsCn(@TempDir Path dir) throws Exception {
        CertificateConverter converter = new CertificateConverter();
        // writeString returns the written path, which is passed on as a string together with the
        // password.
        converter.convert(Files.writeString(dir.resolve("server.crt"), PEM).toString(), "changeit");
        // After convert, getAliases must list exactly one entry, named from the certificate.
        assertEquals(List.of("test-server"), converter.getAliases());
    }
}
