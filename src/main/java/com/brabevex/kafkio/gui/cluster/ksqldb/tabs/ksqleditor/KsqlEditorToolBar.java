package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.ksqleditor.KsqlEditorExecuteAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.query.QueryOutcome;
import app.query.RowSubscriber;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

public class KsqlEditorToolBar extends ToolBar {
    private final KafkIoServices guiContext;
    private final ClusterContext clusterContext;
    private final StringProperty queryText;
    private final StringProperty queryName;
    private final StringProperty queryTitle;
    private final ObjectProperty<RowSubscriber> queryRef;
    private final ObjectProperty<QueryOutcome> statementRef;
    private final BooleanProperty executeSelected;
    private final BooleanProperty beepPerRow;

    public KsqlEditorToolBar(KafkIoServices guiContext, ClusterContext clusterContext, StringProperty queryName, StringProperty queryText, BooleanProperty executeSelected, StringProperty queryTitle, BooleanProperty beepPerRow, ObjectProperty<RowSubscriber> queryRef, ObjectProperty<QueryOutcome> statementRef) {
        this.queryText = queryText;
        this.executeSelected = executeSelected;
        this.beepPerRow = beepPerRow;
        setId("ksqlEditorToolBar");

        this.guiContext = guiContext;
        this.clusterContext = clusterContext;
        this.queryName = queryName;
        this.queryRef = queryRef;
        this.queryTitle = queryTitle;
        this.statementRef = statementRef;

        // initToolBar uses every field, so it must run last in the constructor.
        initToolBar();
    }

    private void initToolBar() {
        final ButtonFactory factory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The action receives the same property instances this bar was given, so its reads and
        // writes act on the caller's state directly.
        final Button execute = factory.createButton(MenuAction.KSQLDB_EXECUTE, new KsqlEditorExecuteAction(this, guiContext, clusterContext, queryName, queryText, null, queryRef, beepPerRow, statementRef));

        // Set label text to execute or execute selected depending on whether selection is present in query text area
        execute.textProperty().unbind();
        // Setting the text on a bound property would throw, which is why the text is unbound
        // first. The subscribe callback runs at once with the current value, so the label is right
        // from the start and then follows each change.
        executeSelected.subscribe(selected -> {
            if (!selected) {
                execute.setText("Execute KSQL");
            } else {
                execute.setText("Execute selected");
            }
        });

        getItems().addAll(execute);

        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }
}
