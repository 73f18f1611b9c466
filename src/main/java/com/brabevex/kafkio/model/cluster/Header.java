/*
 * Represents one name/value header and converts between it, the GUI's HeaderModel rows and a
 * name-to-value map. HeaderModel lists become Header lists through convertToList and go back
 * through convertFromList, while toMap flattens a Header list into ordered map entries.
 */
package com.brabevex.kafkio.model.cluster;

import com.brabevex.kafkio.gui.cluster.topic.produce.HeaderModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@NoArgsConstructor
@Getter
@Setter
public class Header {
    private static final String AUTHORIZATION = "Authorization";
    private String name;
    private String value;

    public Header(String name, String value) {
        if(name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Header name cannot be null or empty");
        }
        this.name = name;
        this.value = value;
    }

    /**
     * Rows with a null or empty key are skipped, so blank GUI rows never reach the constructor's
     * name check; a null or empty input gives an empty list.
     */
    public static List<Header> convertToList(final List<HeaderModel> headersList) {
        final var ret = new ArrayList<Header>();
        if(headersList == null || headersList.isEmpty()) {
            return ret;
        }
        for(final var box: headersList) {
            final String name = box.keyProperty().get();
            if(!Strings.isNullOrEmpty(name)) {
                ret.add(new Header(name, box.valueProperty().get()));
            }
        }
        return ret;
    }

    /**
     * Insertion order is kept, and a repeated name overwrites the value but keeps its first
     * position, e.g. [a=1, b=2, a=3] gives {a=3, b=2}; "authorization" and "AUTHORIZATION" also
     * merge into one key. Null entries and blank names are dropped, and null values become empty
     * strings.
     */
    public static Map<String, String> toMap(final List<Header> headersList) {
        final var ret = new LinkedHashMap<String, String>();
        if(headersList == null || headersList.isEmpty()) {
            return ret;
        }
        for(final var header: headersList) {
            if(header != null && header.getName() != null && !header.getName().isBlank()) {
                // any casing of the Authorization header is normalized to the canonical name
                final var headerName = AUTHORIZATION.equalsIgnoreCase(header.getName()) ? AUTHORIZATION : header.getName();
                ret.put(headerName, header.getValue() != null ? header.getValue() : "");
            }
        }
        return ret;
    }

    /**
     * A null element in the input yields a null entry in the result, because
     * convertToHeatherWrapper returns null for it.
     */
    public static List<HeaderModel> convertFromList(final List<Header> headersList) {
        final var ret = new ArrayList<HeaderModel>();
        if(headersList == null || headersList.isEmpty()) {
            return ret;
        }
        for(final var header: headersList) {
            ret.add(convertToHeatherWrapper(header));
        }
        return ret;
    }

    /**
     * Name and value are copied into fresh JavaFX string properties, so later edits to the
     * returned model do not change this Header.
     */
    public static HeaderModel convertToHeatherWrapper(final Header header) {
        if(header == null) {
            return null;
        }

        return new HeaderModel(
                new SimpleStringProperty(header.getName()),
                new SimpleStringProperty(header.getValue()),
                null
        );
    }
}
