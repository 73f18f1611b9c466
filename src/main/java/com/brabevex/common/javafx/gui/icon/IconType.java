/*
 * Maps each icon name to one Material Design glyph from ikonli. getGraphicNode makes a new
 * FontIcon on each call, so the same icon can appear in several places. createIconButton from
 * IconButtonBuilder wraps that node in a button.
 */
package com.brabevex.common.javafx.gui.icon;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignM;
import org.kordamp.ikonli.materialdesign2.MaterialDesignN;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignW;

/**
 * General-purpose icons, drawn with Material Design Icons glyphs.
 */
public enum IconType implements IconButtonBuilder {
    /**
     * Some names differ from their glyph: EDIT is a pencil, OPEN a folder, ERROR an alert circle,
     * SEARCH a magnifying glass and WWW the web glyph.
     */
    BUG(MaterialDesignB.BUG),
    CHECK_NETWORK(MaterialDesignC.CHECK_NETWORK),
    COPY(MaterialDesignC.CONTENT_COPY),
    CREATION(MaterialDesignC.CREATION),
    EDIT(MaterialDesignP.PENCIL),
    ERROR(MaterialDesignA.ALERT_CIRCLE),
    EYE_OUTLINE(MaterialDesignE.EYE_OUTLINE),
    FILE_EDIT(MaterialDesignF.FILE_EDIT),
    FILE_EYE(MaterialDesignF.FILE_EYE),
    HOSPITAL_BOX(MaterialDesignH.HOSPITAL_BOX),
    INFORMATION(MaterialDesignI.INFORMATION),
    NOTEBOOK(MaterialDesignN.NOTEBOOK),
    OPEN(MaterialDesignF.FOLDER_OPEN),
    PASSWORD_REVEALED(MaterialDesignE.EYE),
    RIGHT(MaterialDesignC.CHEVRON_RIGHT),
    SEARCH(MaterialDesignM.MAGNIFY),
    STAR(MaterialDesignS.STAR),
    STAR_COG(MaterialDesignS.STAR_COG),
    WARNING(MaterialDesignA.ALERT),
    WWW(MaterialDesignW.WEB);

    private final Ikon ikon;

    IconType(Ikon ikon) {
        this.ikon = ikon;
    }

    @Override
    public FontIcon getGraphicNode() {
        // A new node each time, because a JavaFX node can have only one parent in the scene graph.
        return new FontIcon(ikon);
    }
}
