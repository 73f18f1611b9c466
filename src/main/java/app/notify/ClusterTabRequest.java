/*
 * A value object asking for a tab to be opened, carrying the action kind, the cluster context and
 * the pane class to show.
 */
package app.notify;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.layout.Pane;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ClusterTabRequest {
    private final ClusterTabActionType action;
    @Getter
    private final ClusterContext context;
    @Getter
    private final Class<? extends Pane> paneClass ;

    public enum ClusterTabActionType {
        OPEN_TAB
    }
}
