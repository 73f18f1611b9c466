/*
 * Enumerates SASL mechanisms, each carrying a default handler class name and a default login
 * handler class name, with a translated display name from toString.
 */
package ct.security;

import com.brabevex.common.javafx.logic.l10n.Messages;

import lombok.Getter;

public enum SaslMechanism
{
    GSSAPI(          null, null),
    OAUTHBEARER(     null, null),
    PLAIN(           null, null),
    SCRAM_256(      null, null),
    SCRAM_512(      null, null),
    /**
     * The only constant with a non-null default handler class; every constant has a null login
     * handler class.
     */
    AWS_MSK_IAM("TEST", null),
    ;

    /**
     * Lombok generates getDefaultHandlerClass and getDefaultLoginHandlerClass for these fields.
     */
    @Getter
    private final String defaultHandlerClass;

    @Getter
    private final String defaultLoginHandlerClass;

    SaslMechanism(String handlerClass, String loginHandlerClass)
    {
        this.defaultHandlerClass = handlerClass;
        this.defaultLoginHandlerClass = loginHandlerClass;
    }

    @Override
    public final String toString()
    {
        if (equals(GSSAPI)) return Messages.translate("GSSAPI");
        if (equals(OAUTHBEARER)) return Messages.translate("OAUTHBEARER");
        if (equals(PLAIN)) return Messages.translate("PLAIN");
        if (equals(SCRAM_256)) return Messages.translate("SCRAM-SHA-256");
        if (equals(SCRAM_512)) return Messages.translate("SCRAM-SHA-512");
        if (equals(AWS_MSK_IAM)) return Messages.translate("AWS_MSK_IAM");
        // Reached only by a constant without a branch above, which then shows as an empty name.
        return "";
    }
}
