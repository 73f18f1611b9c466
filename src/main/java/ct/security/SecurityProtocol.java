/*
 * Names the four transport and SASL combinations, tells whether each uses SSL or SASL, and maps
 * each to a translated label and a config string.
 */
package ct.security;

import com.brabevex.common.javafx.logic.l10n.Messages;

public enum SecurityProtocol
{
    PLAINTEXT,
    SSL,
    SASL_PLAINTEXT,
    SASL_SSL
    ;

    public final boolean isSSL()
    {
        // SASL_SSL counts as SSL here and as SASL in isSASL.
        return SSL.equals(this) || SASL_SSL.equals(this);
    }

    public final boolean isSASL()
    {
        return SASL_PLAINTEXT.equals(this) || SASL_SSL.equals(this);
    }

    @Override
    public final String toString()
    {
        if (equals(SSL))            return Messages.translate("SSL");
        if (equals(SASL_PLAINTEXT)) return Messages.translate("SASL plaintext");
        if (equals(SASL_SSL))       return Messages.translate("SASL SSL");
        // Only PLAINTEXT reaches this line, and likewise the final return below.
        return Messages.translate("Plaintext");
    }

    public final String getConfigValue()
    {
        if (equals(SSL)) return "SSL";
        if (equals(SASL_PLAINTEXT)) return "SASL_PLAINTEXT";
        if (equals(SASL_SSL)) return "SASL_SSL";
        return "PLAINTEXT";
    }
}
