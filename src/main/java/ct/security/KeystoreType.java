/*
 * Lists the keystore formats JKS, P12 and PEM, giving each a translated display name and the
 * string used as its config value.
 */
package ct.security;

import com.brabevex.common.javafx.logic.l10n.Messages;

public enum KeystoreType
{
    JKS,
    P12,
    PEM
    ;

    public final boolean passwordAllowed()
    {
        // False only for PEM; JKS and P12 may carry a password.
        return !PEM.equals(this);
    }

    @Override
    public final String toString()
    {
        if (equals(JKS)) return Messages.translate("Java KeyStore (JKS)");
        if (equals(P12)) return Messages.translate("P12 / PFX / PKCS12");
        if (equals(PEM)) return Messages.translate("CRT / PEM / X.509");
        throw new IllegalArgumentException("Unsupported key type");
    }

    public final String getConfigValue()
    {
        if (equals(JKS)) return "JKS";
        // P12 maps to the config value PKCS12, not to its constant name.
        if (equals(P12)) return "PKCS12";
        if (equals(PEM)) return "PEM";
        throw new IllegalArgumentException("Unsupported key type");
    }
}
