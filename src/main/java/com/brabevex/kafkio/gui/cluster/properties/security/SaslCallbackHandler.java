/*
 * Lists the SASL callback handlers the security tab offers, each paired with the fully qualified
 * class name it stands for.
 */
package com.brabevex.kafkio.gui.cluster.properties.security;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** SASL callback handlers offered in the Kafka Security tab, by the class name the client loads. */
@Getter
@RequiredArgsConstructor
public enum SaslCallbackHandler {
	AZURE_ENTRA_LOGIN_CALLBACK_HANDLER("com.azure.spring.cloud.service.implementation.kafka.KafkaOAuth2AuthenticateCallbackHandler"),
	JAAS_CLIENT_OAUTH_LOGIN_CALLBACK_HANDLER("io.strimzi.kafka.oauth.client.JaasClientOauthLoginCallbackHandler"),
	IAM_CLIENT_CALLBACK_HANDLER("software.amazon.msk.auth.iam.IAMClientCallbackHandler"),
	/**
	 * The handler that ships with the Apache Kafka client.
	 */
	O_AUTH_BEARER_LOGIN_CALLBACK_HANDLER("org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler");

	/**
	 * A class name string that is never checked here; loading it needs the class on the client's
	 * classpath.
	 */
	private final String className;
}
