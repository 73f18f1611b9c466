/*
 * Extends the shared endpoint settings with a schema-registry switch and a nested group of OAuth
 * bearer-token options. The OAuth group is created with the object and, being final, gets no
 * generated setter, so callers change its fields in place. The generated toString lists only this
 * class's own fields, not the inherited endpoint settings.
 */
package com.brabevex.kafkio.model.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;

import ct.security.TokenSource;
import app.json.mask.Masked;
import ct.security.KeystoreType;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Getter
@Setter
@ToString
public class SchemaRegistrySecurity extends EndpointBase {
    private boolean useSchemaRegistry;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Getter
    @Setter
    public static class OauthProperties {
        /**
         * Starts as OAUTHBEARER; the generated setter throws on null.
         */
        @NonNull
        private TokenSource bearerAuthCredentialsSource = TokenSource.OAUTHBEARER;
        private boolean oauthEnabled;
        @Masked
        private String bearerAuthAccessToken;
        private String bearerAuthIssuerEndpointUrl;
        private String bearerAuthClientId;
        @Masked
        private String bearerAuthClientSecret;
        private String bearerAuthScope;
        private String bearerAuthScopeClaimName;
        private String bearerAuthSubClaimName;
        private String bearerAuthLogicalCluster;
        private String bearerAuthIdentityPoolId;
        private Integer bearerAuthCacheExpiryBufferSeconds;
    }

    private final OauthProperties oauth = new OauthProperties();

    /**
     * Passing JKS for both key types meets the parent constructor's non-null requirement.
     */
    public SchemaRegistrySecurity() {
        super(KeystoreType.JKS, KeystoreType.JKS);
    }
}
