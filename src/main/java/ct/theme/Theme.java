/*
 * Each constant holds one AtlantaFX theme instance, created once when the enum is first loaded,
 * and getUserAgentStylesheet passes that theme's stylesheet straight through.
 */
package ct.theme;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

/**
 * The themes AtlantaFX offers, as stored in the general settings.
 */
public enum Theme {
    PRIMER_LIGHT(new PrimerLight()),
    PRIMER_DARK(new PrimerDark()),
    NORD_LIGHT(new NordLight()),
    NORD_DARK(new NordDark()),
    CUPERTINO_LIGHT(new CupertinoLight()),
    CUPERTINO_DARK(new CupertinoDark()),
    DRACULA(new Dracula());

    /**
     * The AtlantaFX type is written out in full because this enum's own name, Theme, hides it.
     */
    private final atlantafx.base.theme.Theme theme;

    Theme(atlantafx.base.theme.Theme theme) {
        this.theme = theme;
    }

    public String getUserAgentStylesheet() {
        return theme.getUserAgentStylesheet();
    }
}
