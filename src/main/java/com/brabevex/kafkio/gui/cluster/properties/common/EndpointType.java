/*
 * Lists the HTTP endpoints a cluster can have and gives each a small set of settings. These are
 * whether a comma-separated list of URLs is allowed, the URL prompt text, the predicate that
 * checks the URL, and the error message for a bad URL. Lombok generates the getters and the
 * constructor in field order.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

import com.brabevex.common.util.TextUtils;

import ct.clusters.ClientFactory;

import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum EndpointType {
    /**
     * Only this constant allows multiple URLs, and its check accepts a comma-separated list.
     */
    SCHEMA_REGISTRY(true, "https://somehost:8081, https://anotherhost:8082"
        , TextUtils::isCsvOfUrls, "Please enter one or more valid URLs separated by commas."),
    KAFKA_CONNECT(false, "https://someurl:8083", TextUtils::isHttpUrl, "Please enter a valid URL.")

    , KSQLDB(false, "https://someurl:8088"
        , ClientFactory::isKsqlDbUrl, "Please enter a valid URL, with nothing after the host and port.")
    ;
    private final boolean allowMultipleUrls;
    private final String urlPromptText;
    /**
     * Used as the function behind the view model's URL validator.
     */
    private final Predicate<String> urlCheck;
    private final String invalidUrlMessage;
}
