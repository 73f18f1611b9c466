/*
 * Contract for converters that save a built keystore, list its aliases and report skipped private
 * keys.
 */
package com.brabevex.common.net.ssl.jksconverters;

import java.nio.file.Path;
import java.util.List;

public interface Converter {

    void save(Path outputPath) throws Exception;

    List<String> getAliases();

    default boolean hasSkippedPrivateKey() {
        return false;
    }
}
