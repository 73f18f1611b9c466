package com.brabevex.kafkio.gui.cluster.acl;

import atlantafx.base.controls.Spacer;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.gui.controls.helpers.ClipBoardManager;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.ClusterSectionLabel;
import com.brabevex.kafkio.gui.cluster.acl.table.AclTable;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import ct.kafka.mapping.AclMapper;

import jakarta.inject.Inject;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclView extends BorderPane {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(AclView.class);

    private final ClusterContext clusterContext;
    private final StringProperty subTitleText = new SimpleStringProperty("");
    @FXML private VBox topVbox;
    @FXML private Button refreshButton;
    @FXML private Label paneSubTitle;

    @Inject private KafkIoServices services;
    private AclViewModel viewModel;
    @FXML private HBox headerBox;
    @FXML private ClusterSectionLabel paneTitle;

    public AclView(final ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize() {
        viewModel = new AclViewModel(clusterContext, services);
        bindSubtitle();

        initRefreshButton();
        headerBox.getChildren().addAll(
                new Spacer(),
                new AclToolBar(services, clusterContext),
                this.refreshButton
        );

        final AclEntryToolBar entryToolbar = new AclEntryToolBar(this.services, this.clusterContext);

        // --- we need to map the above wrapper to our DTO for the table
        final EasyObservableList<KafkaAclDTO> easyList = EasyBind.map(viewModel.getAcls(), AclMapper::toDto);
        final FilterSearchHbox hbox = FilterSearchHboxFactory.create(Messages.translate("Filter ACLs..."), easyList, this::toFilterText);

        hbox.getChildren().addAll(
                entryToolbar,
                this.refreshButton
        );
        topVbox.getChildren().add(hbox);

        final AclTable table = createTable(hbox.getFilteredList());
        topVbox.getChildren().add(new OverlayTableView(table, "ACLs"));

        refreshAcls();

        paneTitle.setDuplication(this.clusterContext, getClass());
    }

    private void bindSubtitle() {
        final StringBinding binding = Bindings.createStringBinding(() -> {
            final String descr;
            if ((descr = viewModel.describeSingleAcl()) != null) {
                return "  —  " + descr;
            } else {
                return "";
            }
        }, viewModel.getAclsSnapshot());
        paneSubTitle.textProperty().bind(binding);

        ClipBoardManager.addCopyContextMenu(paneSubTitle, Messages.translate("ACL principal and resource name"), viewModel::copyAclDescription);
    }

    private void initRefreshButton() {
        this.refreshButton = ButtonFactory.createButton(Messages.translate("Refresh All ACL(s)"));
        this.refreshButton.setOnAction(e -> this.refreshAcls());
    }

    private AclTable createTable(final FilteredList<KafkaAclDTO> filteredSource) {
        final SortedList<KafkaAclDTO> sorted = new SortedList<>(filteredSource);
        final AclTable table = new AclTable(sorted, this.services, this.clusterContext,
                LegacyServiceHolder.getSettingsCache());

        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<? super KafkaAclDTO>) c -> {
            viewModel.createAcls(c.getList());
        });

        return table;
    }

    @FXML
    public void refreshAcls() {
        this.viewModel.openDialog(this);
    }

    private String toFilterText(KafkaAclDTO item) {
        return item.getResourceType().getValue() + item.getResourceName() + item.getHost()
                + item.getPermission().getValue() + item.getOperation().getValue() + item.getPrincipal()
                + item.getNamePatternType();
    }

}
