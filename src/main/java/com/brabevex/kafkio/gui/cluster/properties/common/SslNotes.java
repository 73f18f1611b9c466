/*
 * Sets the note on each truststore and keystore label of a TruststorePropertiesView to a Kafka SSL
 * property name with a caller-given prefix. For example, prefix "x." gives
 * "x.ssl.truststore.location" on the truststore-file label.
 */
package com.brabevex.kafkio.gui.cluster.properties.common;

public final class SslNotes {

    /**
     * There are three truststore notes and four keystore notes; the prefix is used as given, with
     * no separator added.
     */
    public static void applyTruststoreNotes(TruststorePropertiesView view, String brokerSslPropPrefix) {
        view.setNoteForTruststoreFileLbl(brokerSslPropPrefix + "ssl.truststore.location");
        view.setNoteForTruststoreTypeLbl(brokerSslPropPrefix + "ssl.truststore.type");
        view.setNoteForTruststorePasswordLbl(brokerSslPropPrefix + "ssl.truststore.password");

        view.setNoteForKeystoreFileLbl(brokerSslPropPrefix + "ssl.keystore.location");
        view.setNoteForKeystoreTypeLbl(brokerSslPropPrefix + "ssl.keystore.type");
        view.setNoteForKeystorePasswordLbl(brokerSslPropPrefix + "ssl.keystore.password");
        view.setNoteForKeystorePrivateKeyPasswordLbl(brokerSslPropPrefix + "ssl.key.password");
    }
}
