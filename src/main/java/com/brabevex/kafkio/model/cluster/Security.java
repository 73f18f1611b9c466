/*
 * Named endpoint settings whose constructor sets both key types to JKS; its generated toString
 * shows only the name, not the inherited fields.
 */
package com.brabevex.kafkio.model.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;

import ct.security.KeystoreType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Getter
@Setter
@ToString
public class Security extends EndpointBase {
    private String name;

    public Security() {
        super(KeystoreType.JKS, KeystoreType.JKS);
    }
}
