package com.brabevex.common.net.ssl.jksconverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A PEM certificate becomes a JKS file holding it as a trusted entry named after its CN. */
class CertificateConverterTest {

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
    void pemCertificateConvertsToJksWithItsAlias(@TempDir Path dir) throws Exception {
        Path pem = Files.writeString(dir.resolve("server.crt"), PEM);
        Path jks = dir.resolve("server.jks");

        CertificateConverter converter = new CertificateConverter();
        converter.convert(pem.toString(), "changeit");
        converter.save(jks);

        assertEquals(List.of("test-server"), converter.getAliases());
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(jks)) {
            store.load(in, "changeit".toCharArray());
        }
        assertTrue(store.isCertificateEntry("test-server"));
    }
}
