/*
 * Calls KeystoreConverter.readFileBytes on a path that does not exist and on a file of whitespace
 * only, and checks that each throws KeystoreConversionException with its own Reason.
 */
package com.brabevex.common.net.ssl.jksconverters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A missing and a blank input file, which JksConverterTest (files that convert, a wrong password) does not reach. */
class KeystoreConverterTest {

    /**
     * JUnit gives each test a new empty directory, so "none.pem" is certain not to exist.
     */
    @TempDir
    Path dir;

    @Test
    void readFileBytesTellsMissingFromBlankFiles() throws Exception {
        KeystoreConversionException missing = assertThrows(KeystoreConversionException.class,
                () -> KeystoreConverter.readFileBytes(dir.resolve("none.pem").toString()));
        // A missing file must give FILE_NOT_READABLE and not EMPTY_FILE.
        assertEquals(KeystoreConversionException.Reason.FILE_NOT_READABLE, missing.getReason());

        // Spaces, a newline and a tab only; the file exists but counts as blank, which gives
        // EMPTY_FILE.
        Path blank = Files.writeString(dir.resolve("blank.pem"), " \n\t ");
        KeystoreConversionException empty = assertThrows(KeystoreConversionException.class,
                () -> KeystoreConverter.readFileBytes(blank.toString()));
        assertEquals(KeystoreConversionException.Reason.EMPTY_FILE, empty.getReason());
    }
}
