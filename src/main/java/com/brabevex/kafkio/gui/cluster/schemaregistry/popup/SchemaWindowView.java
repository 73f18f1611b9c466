/*
 * Builds a non-modal popup that shows one schema registry subject version. The constructor stores
 * the services, the cluster context and the subject, then loads the FXML with this object as root,
 * which fills the @FXML fields and runs initialize. initialize picks a code area for the schema
 * text and adds a search bar over it. It then puts the id, the version and the search bar into the
 * shared header box. The DialogSpec methods give the dialog code its title, modality, stage style,
 * content, close button and the always-on-top property of the header toggle.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.popup;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.DialogSpec;
import com.brabevex.common.javafx.gui.controls.CodeAreaSearchTextBar;
import com.brabevex.common.javafx.gui.controls.codearea.BaseCodeArea;
import com.brabevex.common.javafx.gui.controls.codearea.CodeAreaFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.KafkioCtStageHeaderBox;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaType;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.schema.SchemaParser;
import ct.mapping.SchemaSubjectMapper;
import app.registry.SchemaRegistryService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class SchemaWindowView extends BorderPane implements DialogSpec {

    private final KafkIoServices guiHost;
    private final ClusterContext clusterContext;

    private final SchemaSubjectDTO schemaSubject;

    @FXML
    private BorderPane borderPane;

    @FXML
    private KafkioCtStageHeaderBox headerHbox;

    private SchemaWindowModel viewModel;

    /**
     * Converts a registry VersionedSchema through SchemaSubjectMapper and delegates, so both
     * constructors end in the same load.
     */
    public SchemaWindowView(final KafkIoServices guiHost, final ClusterContext clusterContext, final SchemaRegistryService.VersionedSchema versionedSchema){
        this(guiHost, clusterContext, SchemaSubjectMapper.toDto(versionedSchema));
    }

    public SchemaWindowView(final KafkIoServices guiHost, final ClusterContext clusterContext,
                            final SchemaSubjectDTO schemaSubject){
        // These fields must be set before the load below, because loading calls initialize, which
        // reads schemaSubject, clusterContext and guiHost.
        this.guiHost = guiHost;
        this.clusterContext = clusterContext;
        this.schemaSubject = schemaSubject;

        ViewLoader.view(this)
                .root(this)
                .load();
    }

    /**
     * Holds the model created in initialize; the constructor has already run the load, so this is
     * set once construction returns.
     */
    public SchemaWindowModel getViewModel(){
        return viewModel;
    }

    @FXML
    private void initialize() {
        viewModel = new SchemaWindowModel(guiHost);
        
        // JSON, Avro and untyped schemas use the JSON code area; other types get the plain one
        final BaseCodeArea schemaCodeArea;
        final SchemaType schemaType = schemaSubject.getSchemaType();
        // The null check comes first so getValue is never called on a missing type. Types are
        // matched by their string value against the parser constants, not by identity.
        if (schemaType == null){
            schemaCodeArea = CodeAreaFactory.create(borderPane, schemaSubject.getSchema(), false);
        } else if (schemaType.getValue().equals(SchemaParser.JSON.getValue()) ||
                schemaType.getValue().equals(SchemaParser.AVRO.getValue())){
            schemaCodeArea = CodeAreaFactory.create(borderPane, schemaSubject.getSchema(), false);
        } else {
            schemaCodeArea = CodeAreaFactory.create(borderPane, schemaSubject.getSchema());
        }

        final CodeAreaSearchTextBar codeAreaSearchTextBar = new CodeAreaSearchTextBar(schemaCodeArea);

        final Label idSpecLabel = new Label(Messages.get("Schema ID:"));
        idSpecLabel.getStyleClass().add("bold");
        // String.valueOf turns the id into label text.
        final Label schemaIdLabel = new Label(String.valueOf(schemaSubject.getId()));

        final Label versionSpecLabel = new Label(Messages.get("Version:"));
        versionSpecLabel.getStyleClass().add("bold");
        final Label versionLabel = new Label(schemaSubject.getVersion());

        final HBox headerHBox = new HBox();

        headerHBox.setSpacing(5);

        // The Spacer between the version label and the search bar takes up the free width, which
        // pushes the search bar to the right edge.
        headerHBox.getChildren().addAll(idSpecLabel, schemaIdLabel, new Separator(Orientation.VERTICAL),
                versionSpecLabel, versionLabel, new Spacer(), codeAreaSearchTextBar);
        headerHBox.setVisible(true);
        headerHBox.setAlignment(Pos.CENTER_LEFT);

        // This grow constraint only has an effect if the container that setContent puts the box
        // into is an HBox.
        HBox.setHgrow(headerHBox, Priority.ALWAYS);

        headerHbox.setContent(clusterContext, headerHBox);
    }

    @Override
    public StringProperty getTitle() {
        // A fresh property built from the subject at call time; it does not follow later changes
        // to the subject.
        return new SimpleStringProperty("Subject: " + schemaSubject.getSubject());
    }

    @Override
    public Modality getModality() {
        return Modality.NONE;
    }

    @Override
    public StageStyle getStageStyle() {
        return StageStyle.EXTENDED;
    }

    @Override
    public Region getContentNode() {
        return this;
    }

    @FXML
    private Button closeBtn;
    @Override
    public ButtonBase getCloseButton() {
        return closeBtn;
    }

    @Override
    public BooleanProperty getAlwaysOnTopBinding() {
        // Returns the header toggle's live selected property, so flipping the toggle can drive the
        // window's always-on-top state.
        return headerHbox.getAlwaysOnTopToggleButton().selectedProperty();
    }

    /**
     * Lombok generates fluent owner() and owner(Node) accessors; the setter returns this so calls
     * can be chained.
     */
    @Getter @Setter
    @Accessors(fluent = true, chain = true)
    Node owner;
}
