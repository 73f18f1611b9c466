/*
 * Same shape as Connect: a use flag, false by default, and a security list that starts empty.
 */
package com.brabevex.kafkio.model.cluster;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The ksqlDB endpoints of a cluster and whether they are used. */
@Getter
@Setter
public class Ksqldb {
    private boolean use;
    private List<Security> securities = new ArrayList<>();
}
