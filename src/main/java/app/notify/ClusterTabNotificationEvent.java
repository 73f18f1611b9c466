/*
 * An immutable notification description built with Lombok's builder, holding text, a graphic,
 * actions and a display time, with defaults filled in for anything a builder call leaves out.
 */
package app.notify;

import java.util.ArrayList;
import java.util.List;

import com.brabevex.common.javafx.gui.icon.IconType;

import javafx.scene.Node;
import javafx.util.Duration;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ClusterTabNotificationEvent {
    public static Node informationGraphic = IconType.INFORMATION.getGraphicNode();
    public static Node warningGraphic = IconType.WARNING.getGraphicNode();

    static {
        IconType.ERROR.getGraphicNode();
    }

    private String text;

    /**
     * Defaults are the shared information icon, a new empty action list and ten seconds.
     */
    @Builder.Default
    private Node graphic = informationGraphic;

    @Builder.Default
    private List<ClusterTabAction> actions = new ArrayList<>();

    @Builder.Default
    private Duration duration = Duration.seconds(10);
}
