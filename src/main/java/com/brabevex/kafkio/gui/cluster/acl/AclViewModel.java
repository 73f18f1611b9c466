/*
 * Backs the ACL view by reading and writing per-cluster ACL state held in the state manager of the
 * injected services. getAcls returns that cluster's ACL list, createAcls passes bindings mapped
 * from the table-selected DTOs to setAclsList, and getAclsSnapshot reads a separate view list that
 * describeSingleAcl and copyAclDescription summarize. openDialog starts an AclLoader refresh for
 * the given view.
 */
package com.brabevex.kafkio.gui.cluster.acl;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.admin.ClusterFacade;
import app.admin.SchemaService;
import app.acl.AclLoader;
import app.schema.Compatibility;
import ct.kafka.mapping.AclMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.apache.kafka.common.acl.AclBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backing model.
 */
public class AclViewModel extends BaseViewModel {

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(AclViewModel.class);

    private final StringProperty filterText = new SimpleStringProperty();
    private final ObjectProperty<Compatibility> selectedAcl = new SimpleObjectProperty<>();
    private final KafkIoServices appContext;
    private final SchemaService bindingService;
    private final ListProperty<String> entries = new SimpleListProperty<>();
    private final ClusterFacade adminTools;
    private final ClusterContext clusterContext;

    public AclViewModel(final ClusterContext clusterContext, final KafkIoServices appContext) {
        // Every accessor below goes through this object, so a null fails here with
        // NullPointerException instead of on first use.
        this.appContext = Objects.requireNonNull(appContext);
        this.adminTools = appContext.getKafkaWrapperService();
        this.bindingService = appContext.getKafkaSchemasWrapperService();
        this.clusterContext = clusterContext;
    }

    public final void openDialog(final AclView view) {
        // A new loader is built on each call, so nothing is kept between refreshes.
        new AclLoader(view, appContext, clusterContext).refresh();
    }

    public final ObservableList<AclBinding> getAcls() {
        return appContext.getStateManager().getAcls(clusterContext);
    }

    public final void createAcls(final List<? extends KafkaAclDTO> lstSelectedItems) {
        final List<? extends KafkaAclDTO> createFrom;
        // A null selection is treated as empty, so setAclsList then receives an empty list.
        if (lstSelectedItems == null) {
            createFrom = new ArrayList<>();
        } else {
            createFrom = lstSelectedItems;
        }
        // Each selected DTO becomes one AclBinding via AclMapper, and toList yields an
        // unmodifiable list.
        final List<AclBinding> acls = createFrom.stream().map(AclMapper::toAclBinding).toList();
        appContext.getStateManager().setAclsList(clusterContext, acls);
    }

    public final ObservableList<AclBinding> getAclsSnapshot() {
        return this.appContext.getStateManager().getAclsView(clusterContext);
    }

    public final String describeSingleAcl() {
        // Only a snapshot of exactly one entry yields text, e.g. principal User:app with pattern
        // name orders gives "User:app; orders"; zero or several entries give null.
        if (getAclsSnapshot().size() == 1) {
            final AclBinding acl = getAclsSnapshot().getFirst();
            return acl.entry().principal() + "; " + acl.pattern().name();
        } else {
            return null;
        }
    }

    public boolean copyAclDescription() {
        final String descr = describeSingleAcl();
        return appContext.getClipBoardManager().copyToClipboard(descr);
    }

}
