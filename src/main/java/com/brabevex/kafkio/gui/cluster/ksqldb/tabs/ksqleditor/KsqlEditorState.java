package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.query.QueryOutcome;
import app.query.RowSubscriber;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KsqlEditorState extends BaseViewModel {
    /**
     * Starts as an empty string rather than null, so readers can use the text without a null
     * check.
     */
    @Getter
    private final StringProperty queryText = new SimpleStringProperty("");
    @Getter
    private final BooleanProperty executing = new SimpleBooleanProperty(false);
    private final StringProperty description = new SimpleStringProperty("");
    /**
     * The caller supplies the title property and shares it; it is the only property this state
     * does not create itself.
     */
    @Getter
    private StringProperty title;
    /**
     * Both object properties start null and stay null until set, so readers must handle an empty
     * value.
     */
    @Getter
    private final ObjectProperty<RowSubscriber> queryRef = new SimpleObjectProperty<>();
    @Getter
    private final ObjectProperty<QueryOutcome> statementRef = new SimpleObjectProperty<>();
    private final KafkIoServices guiContext;
    private final ClusterContext clusterContext;

    public KsqlEditorState(ClusterContext clusterContext, KafkIoServices guiContext, StringProperty title) {
        this.clusterContext = clusterContext;
        this.guiContext = guiContext;
        this.title = title;
    }
}
