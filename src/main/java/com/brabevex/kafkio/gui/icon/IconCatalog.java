/*
 * Maps symbolic icon names to Ikonli Material Design glyphs. Each Icon constant makes a new
 * FontIcon on every request, and withColor wraps a constant in a builder that sets -fx-icon-color
 * on each node it makes. lookup finds a constant by its exact enum name and optionally colors it.
 * getApplicationIcon loads the window image from a resource beside this class.
 */
package com.brabevex.kafkio.gui.icon;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;

import ct.css.CssClasses;

import java.util.Arrays;
import java.util.Optional;

import javafx.scene.image.Image;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignG;
import org.kordamp.ikonli.materialdesign2.MaterialDesignH;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignR;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.kordamp.ikonli.materialdesign2.MaterialDesignU;

/**
 * The application's icons (Material Design Icons glyphs) and its window icon.
 */
public final class IconCatalog {

    /**
     * No instances: everything is static or in the nested enum.
     */
    private IconCatalog() {
    }

    /**
     * Each constant is an IconButtonBuilder, so it can be passed wherever a builder is expected,
     * and its name is the key that lookup matches.
     */
    public enum Icon implements IconButtonBuilder {
        /**
         * Kept in alphabetical order; each glyph comes from the MaterialDesign class named by the
         * glyph's first letter, e.g. SHIELD_PLUS from MaterialDesignS.
         */
        ACL_CREATE(MaterialDesignS.SHIELD_PLUS),
        ACL_DELETE(MaterialDesignS.SHIELD_REMOVE),
        APACHE_KAFKA(MaterialDesignA.APACHE_KAFKA),
        BLOG(MaterialDesignP.POST_OUTLINE),
        CLOSE(MaterialDesignC.CLOSE),
        CLOSE_KAFKIO(MaterialDesignE.EXIT_TO_APP),
        CONNECTOR_CREATE(MaterialDesignP.POWER_PLUG),
        CONNECTOR_DELETE(MaterialDesignP.POWER_PLUG_OFF),
        CONNECTOR_EDIT(MaterialDesignP.POWER_PLUG_OUTLINE),
        CONNECTOR_PAUSE(MaterialDesignP.PAUSE),
        CONNECTOR_RESET_OFFSETS(MaterialDesignR.RESTORE),
        CONNECTOR_RESTART(MaterialDesignR.RESTART),
        CONNECTOR_RESTART_ALL_TASKS(MaterialDesignR.REPLAY),
        CONNECTOR_RESTART_FAILED_TASKS(MaterialDesignR.RESTART_ALERT),
        CONNECTOR_START(MaterialDesignP.PLAY),
        CONNECTOR_STOP(MaterialDesignS.STOP),
        CONSOLE(MaterialDesignC.CONSOLE),
        CONSUMER_DELETE(MaterialDesignA.ACCOUNT_REMOVE),
        CONSUMER_OFFSET_RESET(MaterialDesignA.ACCOUNT_CONVERT),
        DEFAULT_GROUP_ICON_COLORED(MaterialDesignF.FOLDER),
        DELETE(MaterialDesignD.DELETE),
        DOCKER(MaterialDesignD.DOCKER),
        DONATE(MaterialDesignH.HAND_HEART),
        DOWN(MaterialDesignA.ARROW_DOWN),
        DUPLICATE(MaterialDesignC.CONTENT_DUPLICATE),
        EDIT(MaterialDesignP.PENCIL),
        FORUM(MaterialDesignF.FORUM),
        GITHUB(MaterialDesignG.GITHUB),
        HELP(MaterialDesignH.HELP_CIRCLE),
        HOME(MaterialDesignH.HOME),
        IMPORT(MaterialDesignI.IMPORT),
        KSQL_EXECUTE(MaterialDesignP.PLAY_CIRCLE),
        LAN_CONNECT(MaterialDesignL.LAN_CONNECT),
        LAN_DISCONNECT(MaterialDesignL.LAN_DISCONNECT),
        PREFERENCES(MaterialDesignC.COG),
        REDO(MaterialDesignR.REDO),
        REFRESH(MaterialDesignR.REFRESH),
        SCHEMA_CREATE(MaterialDesignF.FILE_DOCUMENT_PLUS),
        SCHEMA_DELETE(MaterialDesignF.FILE_DOCUMENT_REMOVE),
        SCHEMA_EDIT(MaterialDesignF.FILE_DOCUMENT_EDIT),
        SIGNAL(MaterialDesignS.SIGNAL),
        SIGNAL_OFF(MaterialDesignS.SIGNAL_OFF),
        SUPPORT(MaterialDesignL.LIFEBUOY),
        TOPIC_CLEAR_MESSAGES(MaterialDesignD.DELETE_SWEEP),
        TOPIC_CREATE(MaterialDesignT.TEXT_BOX_PLUS),
        TOPIC_DELETE(MaterialDesignT.TEXT_BOX_REMOVE),
        TOPIC_DUMP_TO_FILE(MaterialDesignC.CONTENT_SAVE),
        TOPIC_EDIT_SETTINGS(MaterialDesignT.TUNE),
        TOPIC_PRODUCE_MESSAGE(MaterialDesignS.SEND),
        TOPIC_RECREATE(MaterialDesignA.AUTORENEW),
        TOPIC_REPRODUCE_MESSAGE(MaterialDesignS.SEND_OUTLINE),
        TWITTER(MaterialDesignT.TWITTER),
        UNDO(MaterialDesignU.UNDO),
        UP(MaterialDesignA.ARROW_UP);

        private final Ikon ikon;

        Icon(Ikon ikon) {
            this.ikon = ikon;
        }

        @Override
        public FontIcon getGraphicNode() {
            // A new node on every call, because a JavaFX node can have only one parent; one shared
            // icon would move between buttons.
            return new FontIcon(ikon);
        }

        /** This icon drawn in the given CSS color (e.g. "#ff8800"). */
        public IconButtonBuilder withColor(String color) {
            // The builder applies the color each time it makes a node, so every node gets its own
            // style, e.g. "#ff8800" sets that node's icon color.
            return () -> {
                FontIcon icon = getGraphicNode();
                CssClasses.setProperty(icon, "-fx-icon-color", color);
                return icon;
            };
        }
    }

    public static Image getApplicationIcon() {
        // Resolved relative to this class's package, and the image is loaded anew on each call.
        return new Image(IconCatalog.class.getResource("kafkioIcon16.png").toExternalForm());
    }

    /** The icon named (an {@link Icon} constant name), in the color given unless that is null. */
    public static Optional<IconButtonBuilder> lookup(String name, String color) {
        // Linear, case-sensitive scan over all constants: "REFRESH" finds one, "refresh" gives an
        // empty Optional; a null color returns the constant itself, uncolored.
        return Arrays.stream(Icon.values())
                .filter(icon -> icon.name().equals(name))
                .findFirst()
                .map(icon -> color == null ? icon : icon.withColor(color));
    }
}
