/*
 * Builds the KSQL editor of one ksqlDB server. A KsqlEditorState holds the statement text, and
 * that text is bound live to the code area: it is the selection when one exists and the whole text
 * otherwise. The toolbar and the ResultsView share the state's query and statement references,
 * which is how a run started from the toolbar reaches the results. cleanupToClose passes down to
 * the results.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor;

import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.CleanableView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

/**
 * The KSQL editor of one ksqlDB server: the statement text, the execute button (it runs the
 * selected text when there is a selection) and the results below.
 */
public class KsqlEditorView extends BorderPane implements CleanableView {

    private final BaseCodeArea codeArea;
    private final ResultsView resultsView;

    public KsqlEditorView(KafkIoServices services, ClusterContext clusterContext, String ksqlDbName) {
        // The editor's state, toolbar and results all take the server name as a property, and each
        // gets its own fixed property holding the same name.
        KsqlEditorState state = new KsqlEditorState(clusterContext, services, new SimpleStringProperty(ksqlDbName));
        BorderPane editorPane = new BorderPane();
        codeArea = CodeAreaFactory.textArea(editorPane, "", true);
        BooleanProperty executeSelected = new SimpleBooleanProperty();
        // This is true whenever any text is selected, and it updates on every change of the
        // selection.
        executeSelected.bind(Bindings.createBooleanBinding(() -> !codeArea.getSelectedText().isEmpty(), codeArea.selectedTextProperty()));
        // Both the text and the selection are dependencies, because typing inside a selection can
        // change one without the other. With "SELECT 1;" written and "1" selected, the query text
        // is "1".
        state.getQueryText().bind(Bindings.createStringBinding(
                () -> executeSelected.get() ? codeArea.getSelectedText() : codeArea.getText(),
                codeArea.textProperty(), codeArea.selectedTextProperty()));

        // The results view must exist before the toolbar, because the toolbar takes its sounds
        // property.
        resultsView = new ResultsView(clusterContext, services, state.getQueryRef(), state.getStatementRef());
        setTop(new KsqlEditorToolBar(services, clusterContext, new SimpleStringProperty(ksqlDbName), state.getQueryText(),
                executeSelected, state.getTitle(), resultsView.soundsProperty(), state.getQueryRef(), state.getStatementRef()));
        SplitPane splitPane = new SplitPane(editorPane, resultsView);
        splitPane.setOrientation(Orientation.VERTICAL);
        // The editor gets the top 40% of the height and the results get the rest.
        splitPane.setDividerPositions(0.4);
        setCenter(splitPane);
    }

    @Override
    public void cleanupToClose() {
        resultsView.cleanupToClose();
    }
}
