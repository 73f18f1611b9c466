/*
 * Mutable bean whose topic name list starts empty rather than null.
 */
package com.brabevex.kafkio.model.cluster;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The names of the topics marked as favourites. */
@Getter
@Setter
public class Favourites {
    private List<String> topics = new ArrayList<>();
}
