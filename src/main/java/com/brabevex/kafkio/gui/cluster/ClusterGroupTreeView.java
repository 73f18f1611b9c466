/*
 * Builds a filterable cluster tree pane. A search bar on top feeds filter text into a
 * ClusterGroupTreeModel, whose root node is mapped into a TreeTableView with three columns: a name
 * column, a fixed-width actions column and a fixed-width connection-icon column. SelectionSync
 * keeps the tree selection and the model's selection property in step both ways. updateFilter
 * blocks the tree-to-model direction while the filter is applied, so filtering does not wipe the
 * stored selection. Cluster roots can be reordered by drag and drop, and connected by double
 * click, arrow keys or the connection icon. A context menu, built on demand, manages each cluster.
 */
package com.brabevex.kafkio.gui.cluster;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.SimpleSearchHbox;
import com.brabevex.common.javafx.gui.util.SelectionSync;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.gui.util.ClusterGroupTreeItem;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.brabevex.kafkio.model.cluster.ClusterGroupTreeNode;
import com.tobiasdiez.easybind.EasyBind;

import app.cluster.ClusterConfigEditAction;
import app.cluster.ClusterConnectAction;
import app.cluster.ClusterDeleteAction;
import app.cluster.ClusterDuplicateAction;
import app.cluster.ClusterMoveAction;
import ct.clusters.ClusterConfigStore;
import app.menu.MenuAction;
import ct.table.TreeColumnBuilder;
import ct.table.TreeRowFactoryBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A cluster group management pane with customizable cluster group tree structure.
 */
@Slf4j
public class ClusterGroupTreeView extends BorderPane {

	/**
	 * model.
	 */
	private ClusterGroupTreeModel model;

	/**
	 * cluster tree tableView.
	 */
	private TreeTableView<ClusterGroupNode> treeTable;

	/**
	 * reference to parent.
	 */
	private KafkIoServices gui;

	/**
	 * table columns.
	 */
	private TreeTableColumn<ClusterGroupNode, ClusterGroupNode> mainColumn;
	/**
	 * Holds the per-cluster actions button; only cluster root rows get a graphic here.
	 */
	private TreeTableColumn<ClusterGroupNode, ClusterGroupNode> toolsColumn;
	/**
	 * Holds the connection icon that takes the place of the tree's own disclosure arrow, which the
	 * row factory removes.
	 */
	private TreeTableColumn<ClusterGroupNode, ClusterGroupNode> expansionNodeColumn;

	/**
	 * to avoid selection loose on filtering actions.
	 */
	private boolean selectionSyncing;

	/**
	 * TreeTableView's {@link javafx.scene.control.SelectionModel}
	 */
	private TreeTableView.TreeTableViewSelectionModel<ClusterGroupNode> selectionModel;

	/**
	 * a simple filter input hbox.
	 */
	private SimpleSearchHbox searchBar;

	/**
	 * for contextmenu usage.
	 */
	private ClusterConnectAction connectAction;
	/** for contextmenu usage. */
	private ClusterConnectAction disconnectAction;
	/** for contextmenu usage. */
	private ClusterConfigEditAction editAction;
	/** for contextmenu usage. */
	private ClusterDeleteAction deleteAction;
	/** for contextmenu usage. */
	private ClusterMoveAction moveUpAction;
	/** for contextmenu usage. */
	private ClusterMoveAction moveDownAction;
	/** for contextmenu usage. */
	private ClusterDuplicateAction duplicateAction;
	/** Add cluster action. */
	private ClusterConfigEditAction addClusterAction;

	/**
	 * Ctor.
	 *
	 * @param gui
	 *            gui
	 */
	public ClusterGroupTreeView(KafkIoServices gui) {
		this.gui = gui;
		// Layout runs before initTreeBindings because the bindings use the table, columns and
		// selection model created there.
		this.initLayout();
        // The stylesheet is looked up next to this class; requireNonNull makes construction fail
        // with a NullPointerException if the resource is absent.
        this.getStylesheets().add(Objects.requireNonNull(ClusterGroupTreeView.class.getResource("ClusterTree.css")).toExternalForm());
		this.initTreeBindings();
	}

	/** Initializes graphical components and layout. */
	private void initLayout() {
		// add searchfield
		searchBar = FilterSearchHboxFactory.create(this::updateFilter);
		searchBar.getTextField().setPromptText(Messages.translate("Filter clusters..."));
		searchBar.setId("clusterFilterBar");
		this.setTop(searchBar);

		// ClusterGroupTreeView columns
		mainColumn = new TreeTableColumn<>();
		mainColumn.setId("mainColumn");
		mainColumn.setResizable(true);
		mainColumn.getStyleClass().add("main-column");

		toolsColumn = new TreeTableColumn<>();
		toolsColumn.setId("toolsColumn");
		toolsColumn.getStyleClass().add("tools-column");
		// Fixed at 25px. With the 30px expansion column, this makes up the 55px subtracted from
		// the table width for the main column.
		toolsColumn.setMaxWidth(25);
		toolsColumn.setMinWidth(25);
		toolsColumn.setResizable(false);

		expansionNodeColumn = new TreeTableColumn<>();
		expansionNodeColumn.setId("expansionNodeColumn");
		expansionNodeColumn.getStyleClass().add("expansion-node-column");
		expansionNodeColumn.setMaxWidth(30);
		expansionNodeColumn.setMinWidth(30);
		expansionNodeColumn.setPrefWidth(30);
		expansionNodeColumn.setResizable(false);

		// restrict column widths to available treeTable width
		treeTable = new TreeTableView<>();
		Button b = IconCatalog.Icon.APACHE_KAFKA.createIconButton();
		b.setText("Add a cluster");
		// The lambda reads addClusterAction when clicked rather than now, so it uses the action
		// assigned at the end of initTreeBindings.
		b.setOnAction(e -> addClusterAction.execute());
		treeTable.setPlaceholder(b);
		treeTable.setId("clusterTree");
        treeTable.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		treeTable.getColumns().addAll(List.of(mainColumn, toolsColumn, expansionNodeColumn));

		selectionModel = treeTable.getSelectionModel();
		selectionModel.setSelectionMode(SelectionMode.SINGLE);
		treeTable.setShowRoot(false);
		// Left and right arrows never reach the tree's default expand or collapse handling. On
		// rows other than cluster roots they are simply swallowed. On a cluster root, LEFT on an
		// expanded row or RIGHT on a collapsed row calls connect, and every other combination does
		// nothing.
		treeTable.addEventFilter(KeyEvent.ANY, event -> {
			if ((event.getCode().equals(KeyCode.LEFT) || event.getCode().equals(KeyCode.RIGHT)) && !isClusterRootSelected()) {
				event.consume();
			}
			if ((event.getCode().equals(KeyCode.LEFT) || event.getCode().equals(KeyCode.RIGHT)) && isClusterRootSelected()) {
				if (event.getCode().equals(KeyCode.LEFT) && treeTable.getSelectionModel().getSelectedItem().isExpanded()) {
					treeTable.getSelectionModel().getSelectedItem().getValue().connect(treeTable);
				}
				if (event.getCode().equals(KeyCode.RIGHT) && (!treeTable.getSelectionModel().getSelectedItem().isExpanded())) {
					treeTable.getSelectionModel().getSelectedItem().getValue().connect(treeTable);
				}
				event.consume();
			}
		});
		this.setCenter(treeTable);
		// The main column takes the table width minus 55 (25 tools + 30 expansion). For example, a
		// 300px table gives it a 245px preferred width.
		mainColumn.prefWidthProperty().bind(treeTable.widthProperty().subtract(55));
	}

	/** @return whether a cluster root node is selected */
	private boolean isClusterRootSelected() {
		TreeItem<ClusterGroupNode> selectedItem = treeTable.getSelectionModel().getSelectedItem();
		// With no selection the arrow keys are treated as being on a non-root row and are
		// swallowed.
		if (selectedItem == null) {
			return false;
		}
		return isClusterRootItem(selectedItem);
	}

	/** @return input node is cluster root */
	private boolean isClusterRootItem(TreeItem<ClusterGroupNode> node) {
		return node.getValue().getNode().getGroup().getType().isClusterRoot();
	}

	/** On tree selection change updates model with first element of given ClusterGroupTreeItems */
	private void onTreeSelectionChanged(List<TreeItem<ClusterGroupNode>> items) {
		// Set only while updateFilter runs. Selection changes caused by the filtered tree rebuild
		// are ignored, so the model keeps its previous selection.
		if (selectionSyncing)
			return;
		// An empty or null tree selection clears the model selection.
		if (items == null || items.isEmpty()) {
			log.debug("Updating cluster node selection with null or empty selection");
			model.selectionProperty().set(null);
			return;
		}
		// The table is in single selection mode, so only the first item matters.
		ClusterGroupNode n = items.get(0).getValue();
		log.debug("Selecting: {}", n.getNode().getGroup().getClusterContext().getIdName());
		model.selectionProperty().set(n.getNode());
	}

	/**
	 * Wires the model to the table in several steps. It sets up the deferred two-way selection
	 * sync and the root mapping: a null model root gives an empty table, otherwise a
	 * ClusterGroupTreeItem is built from children, connected state and the model's child filter.
	 * It then configures the three column renderers, the row factory and the add-cluster action.
	 */
	private void initTreeBindings() {
		// The model must exist before the selection sync and the root binding, since both read it.
		model = new ClusterGroupTreeModel(gui);
		// update model selection on tree change
		Platform.runLater(() -> SelectionSync.syncSelection(selectionModel.getSelectedItems(), model.selectionProperty(),
				node -> this.selectNode(node, true, true), this::onTreeSelectionChanged));

		// draw root
		treeTable.rootProperty().bind(EasyBind.map(model.rootProperty(),
				(ClusterGroupNode cnode) -> cnode == null ? null : new ClusterGroupTreeItem<ClusterGroupNode>(cnode, ClusterGroupNode::getChildren,
						ClusterGroupNode::connectedProperty, model.childFilter())));

		// columns
		new TreeColumnBuilder<ClusterGroupNode, ClusterGroupNode>().setTextFactory(ClusterGroupNode::getName)
				.setStyleFactory((a, node) -> clusterColorStyle(node)).setIconFactory(ClusterGroupNode::getIcon)
				.setDescriptionFactory(ClusterGroupNode::getDescription).addTo(mainColumn);

		// tools column
		new TreeColumnBuilder<ClusterGroupNode, ClusterGroupNode>().setGraphicFactory((ClusterGroupNode n) -> {
			// Only cluster roots get a menu button; other rows return null and show nothing in the
			// tools column.
			if (n.getNode().getGroup().getType().isClusterRoot()) {
				Button b = ButtonFactory.createMenuButton(Messages.translate("Cluster Actions"));
				// Show Button context menu on mouse click
				b.setOnAction(e -> {
					ClusterGroupTreeNode clu = n.getNode();
					if (clu == null)
						return;
					// Selects the clicked cluster, without expanding or scrolling, before its menu
					// opens.
					this.selectNode(clu, false, false);
					ContextMenu contextMenu = createContextMenu(n);
					if (contextMenu != null) {
						ContextMenuHelper.toggleMenu(b, contextMenu);
					}
				});
				return b;
			}
			return null;
		}).addTo(toolsColumn);

		// configure for visual disclosure node
		// draw disclosure node column
		new TreeColumnBuilder<ClusterGroupNode, ClusterGroupNode>().setStyleFactory((a, node) -> clusterColorStyle(node))
				.setGraphicFactory((n) -> {
					Node g = createConnectionIcon(n);
					return g;
				}).addTo(expansionNodeColumn);

		// Row factory
		TreeRowFactoryBuilder<ClusterGroupNode> rowFactory = new TreeRowFactoryBuilder<ClusterGroupNode>()
				.setOnDragDetected((row, value, event) -> {
			// Empty rows have a null value and cannot start a drag.
			if (value == null) {
				return;
			}
			// Only rows whose type equals CLUSTER_ROOT start a drag, so sub-nodes such as topics
			// or brokers cannot be moved.
			if (value.getNode().getGroup().getType().equals(ClusterGroupHierarchyType.CLUSTER_ROOT)) {
				Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				// The dragboard carries the cluster's index among the model root's children as
				// text, such as "2" for the third cluster; the drop handler parses it back.
				content.putString(String.valueOf(model.rootProperty().getValue().getChildren().indexOf(row.getTreeItem().getValue())));
				db.setDragView(row.snapshot(null, null));
				db.setContent(content);
				event.consume();
			}
		}).setOnDragOver((row, value, event) -> {
			// Accepts the move only when the source is a different row and the target row is a
			// direct child of the tree root, meaning a cluster rather than one of its sub-nodes.
			if ((event.getGestureSource() != row) && event.getDragboard().hasString() && row.getTreeItem() != null
					&& row.getTreeItem().getParent() == treeTable.getRoot()) {
				event.acceptTransferModes(TransferMode.MOVE);
				// Sets the drop-above, drop-below or drop-self pseudo-class that the drop handler
				// reads.
				ControlHelpers.updateDropHint(row, event);
			}
			event.consume();
		}).setOnDragDropped((row, value, event) -> {
			Dragboard db = event.getDragboard();
			// A drop flagged as onto the dragged row itself is ignored.
			if (db.hasString() && !row.getPseudoClassStates().contains(ControlHelpers.DROP_SELF)) {
				int draggedIdx = Integer.parseInt(db.getString());
				int tarIndex = model.rootProperty().getValue().getChildren().indexOf(row.getTreeItem().getValue());
				// For example, dragging index 1 onto index 3 makes moveDown true. Dropping above
				// row 3 then targets 2, and dropping below keeps 3. Dragging 3 onto 1 keeps 1 when
				// dropped above and targets 2 when dropped below.
				boolean moveDown = tarIndex > draggedIdx;
				if (row.getPseudoClassStates().contains(ControlHelpers.DROP_ABOVE)) {
					if (moveDown)
						--tarIndex;
				} else if (row.getPseudoClassStates().contains(ControlHelpers.DROP_BELOW)) {
					if (!moveDown)
						++tarIndex;
				}
				// A same-index or out-of-range target leaves the order unchanged and the drop not
				// completed.
				if (tarIndex != draggedIdx && tarIndex >= 0 && tarIndex < model.rootProperty().getValue().getChildren().size()) {
					model.moveChild(treeTable, draggedIdx, tarIndex);
					// After the move, the node at tarIndex is the moved cluster; its tree item is
					// looked up in the rebuilt tree and selected.
					treeTable.getSelectionModel().clearSelection();
					ClusterGroupNode n = model.rootProperty().getValue().getChildren().get(tarIndex);
					Optional<TreeItem<ClusterGroupNode>> tI = findItem(n);
					treeTable.getSelectionModel().select(tI.orElse(null));
					event.setDropCompleted(true);
				}
			}
			event.consume();
		}).setOnDragExited((row, val, event) -> {
			// Removes the drop hint pseudo-classes when the drag leaves a row.
			ControlHelpers.clearDropHint(row);
		}).setContextMenuFactory(this::createContextMenu).addEventHandler(MouseEvent.MOUSE_PRESSED, (n, e) -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				// A primary double click connects a cluster root and is consumed on any row, so
				// double clicks never reach default row handling.
				if (e.getClickCount() > 1) {
					if (n != null && n.getNode().getGroup().getType().isClusterRoot()) {
						n.connect(treeTable);
					}
					e.consume();
				}
				// disable cluster root cell for selection
				if (n == null ? false : n.getNode().getGroup().getType().equals(ClusterGroupHierarchyType.CLUSTER_ROOT)) {
					return;
				}
			} else if (n == null ? true : !n.getNode().getGroup().getType().isClusterRoot()) {
				e.consume();
			}
		}).setOnIconClick((n, e) -> {
			// Connects only when the click target, or its direct parent, carries the
			// connection-icon or cluster-disclosure-node style class, such as the FontIcon inside
			// the button from createConnectionIcon.
			if (e.getTarget() instanceof StackPane || e.getTarget() instanceof FontIcon) {
				Node no = (Node) e.getTarget();
				List<Node> nList = new ArrayList<>();
				nList.add(no);
				if (no.getParent() != null) {
					nList.add(no.getParent());
				}
				if (nList.stream().filter(nd -> (nd.getStyleClass().contains("connection-icon")
						|| nd.getStyleClass().contains("cluster-disclosure-node"))).findFirst().isPresent())
					n.connect(treeTable);
			}
		}).addEventHandler(KeyEvent.KEY_PRESSED, (no, ev) -> {
			log.debug("Key pressed: {}", ev);
		}).setRowInit(x -> {
			// Removes the built-in disclosure arrow; expansionNodeColumn's connection icon takes
			// its place.
			x.setDisclosureNode(null);
		}).setDisabledBinding((n) -> {
			// A row is disabled when it is a schema registry, ksqlDB, Kafka Connect or ACL node
			// whose matching property is false. All four properties are dependencies, so the
			// binding re-evaluates when any of them changes.
			return Bindings.createBooleanBinding(() -> {
				ClusterGroupHierarchyType v = n.getNode().getGroup().getType();
				return (v.isSchemaRegistry() && !n.schemaRegistryProperty().get()) || (v.isKsqlDb() && !n.ksqlDbProperty().get())
						|| (v.isKafkaConnect() && !n.kafkaConnectProperty().get()) || (v.isAcl() && !n.aclViewProperty().get());
			}, n.schemaRegistryProperty(), n.ksqlDbProperty(), n.kafkaConnectProperty(), n.aclViewProperty());
		}).setStyleClassFactory((ClusterGroupNode n) -> {
			// Row style classes combine a type-specific set with "cluster-color" when the cluster
			// has a color.
			ClusterContext context = n.getNode().getGroup().getClusterContext();
			String color = null;
			if (ClusterColors.hasColor(context)) {
				color = "cluster-color";
			}
			ClusterGroupHierarchyType type = n.getNode().getGroup().getType();
			// Each type maps to space-separated classes. For example, TOPICS on a colored cluster
			// yields "cluster-child topics cluster-color", which is split into three classes.
			String s = switch (type) {
			case NONE -> "";
			case CLUSTER_ROOT -> "cluster-root";
			case BROKERS -> "cluster-child brokers";
			case OVERVIEW -> "cluster-child overview";
			case ROOT -> "root";
			case TOPICS -> "cluster-child topics";
			case CONSUMERS -> "cluster-child consumers";
			case SCHEMA_REGISTRY -> "cluster-child schema-registry";
			case KSQLDB -> "cluster-child ksqldb";
			case KAFKA_CONNECT -> "cluster-child kafka-connect";
			case ACL -> "cluster-child acl";
			default -> "";
			};

			if (color != null) {
				s = s + " " + color;
			}
			return List.of(s.split(" "));
		});
		treeTable.setRowFactory(rowFactory);

		// Built with this pane as owner and a ClusterConfigStore obtained from the afterburner
		// Injector; the placeholder button executes it.
		addClusterAction = new ClusterConfigEditAction(this, gui, Injector.instantiateModelOrService(ClusterConfigStore.class)).createAction(this);
	}

	/** @return css style for row color based on given cluster context */
	private String clusterColorStyle(ClusterGroupNode n) {
		// Always defines the -ct-cluster-color variable; clusters without a color get transparent.
		ClusterContext context = n.getNode().getGroup().getClusterContext();
		if (ClusterColors.hasColor(context)) {
			return "-ct-cluster-color: " + ClusterColors.colorOf(context);
		}
		return "-ct-cluster-color: transparent";
	}

	/** @return contextmenu for the row item */
	private ContextMenu createContextMenu(ClusterGroupNode n) {
		// Null values and non-root nodes get no menu; both callers accept a null result.
		if (n == null)
			return null;
		if (!n.getNode().getGroup().getType().isClusterRoot())
			return null;
		final ContextMenu contextMenu = new ContextMenu();
		app.menu.ButtonFactory bf = new app.menu.ButtonFactory(LegacyServiceHolder.getSettingsCache());
		// The actions are created once, on the first menu request, and reused; each request builds
		// fresh menu items around them.
		if (connectAction == null) {
			connectAction = new ClusterConnectAction(treeTable, gui, true);
			disconnectAction = new ClusterConnectAction(treeTable, gui, false);
			editAction = new ClusterConfigEditAction(treeTable, gui, Injector.instantiateModelOrService(ClusterConfigStore.class), true);
			// The up and down move actions differ only by their direction argument.
			moveUpAction = new ClusterMoveAction(treeTable, gui, Injector.instantiateModelOrService(ClusterConfigStore.class), "up");
			moveDownAction = new ClusterMoveAction(treeTable, gui, Injector.instantiateModelOrService(ClusterConfigStore.class), "down");
			deleteAction = new ClusterDeleteAction(treeTable, gui, Injector.instantiateModelOrService(ClusterConfigStore.class));
			duplicateAction = new ClusterDuplicateAction(treeTable, gui, Injector.instantiateModelOrService(ClusterConfigStore.class));
		}
		contextMenu.getItems().addAll(
				bf.createItem(MenuAction.CLUSTER_CONNECT, connectAction),
				bf.createItem(MenuAction.CLUSTER_DISCONNECT, disconnectAction),
				new SeparatorMenuItem(),
				bf.createItem(MenuAction.EDIT_KAFKA_CLUSTER, editAction),
				bf.createItem(MenuAction.DUPLICATE_KAFKA_CLUSTER, duplicateAction),
				bf.createItem(MenuAction.DELETE_KAFKA_CLUSTER, deleteAction),
				new SeparatorMenuItem(),
				bf.createItem(MenuAction.CLUSTER_MOVE_UP, moveUpAction),
				bf.createItem(MenuAction.CLUSTER_MOVE_DOWN, moveDownAction));
		contextMenu.getStyleClass().add("context-menu");
		return contextMenu;
	}

	/**
	 * Selects given node.
	 *
	 * @param n
	 *            cluster node
	 * @param expandTree
	 *            whether to expand the whole tree down to the node
	 * @param scrollTo
	 *            whether to scroll to the node
	 */
	private void selectNode(ClusterGroupTreeNode n, boolean expandTree, boolean scrollTo) {
		if (n != null) {
			// Finds the item by the underlying ClusterGroupTreeNode. If it is not in the current,
			// possibly filtered, tree, nothing is selected or changed.
			findItemByNode(treeTable.getRoot(), n).ifPresent(item -> {
				// expand first
				if (expandTree) {
					// Expands every ancestor so the item is reachable in the visible tree.
					TreeItem<ClusterGroupNode> parent = item.getParent();
					while (parent != null) {
						parent.setExpanded(true);
						parent = parent.getParent();
					}
				}
				selectionModel.select(item);
				if (scrollTo) {
					// Scrolls to the selected index minus getDistanceFromParent. For example,
					// index 12 with distance 3 scrolls to row 9, while cluster roots use 0 and
					// scroll to themselves.
					int distanceFromTop = n.getGroup().getType().isClusterRoot() ? 0 : n.getDistanceFromParent();
					treeTable.scrollTo(selectionModel.getSelectedIndex() - distanceFromTop);
				}
			});
		} else if (treeTable.getRoot() != null) {
			treeTable.getSelectionModel().clearSelection();
		}
	}

	/**
	 * @return tree item for given node *
	 */
	private Optional<TreeItem<ClusterGroupNode>> findItem(ClusterGroupNode node) {
		// Matches by ClusterGroupNode equality, whereas findItemByNode matches on the wrapped
		// ClusterGroupTreeNode.
		return findItemByValue(treeTable.getRoot(), node);
	}

	/**
	 * Quick access to ControlsFX's hidden CustomTextField clear button decorator method
	 */
	private void addClearButton(CustomTextField field) {
		try {
			// Invokes the private static ControlsFX setup method by reflection; any lookup or
			// invocation failure is only logged, and the field stays without a clear button.
			Method textFieldInitializer = TextFields.class.getDeclaredMethod("setupClearButtonField", TextField.class, ObjectProperty.class);
			textFieldInitializer.setAccessible(true);
			textFieldInitializer.invoke(null, field, field.rightProperty());
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			log.error("Failed to decorate text field with clear button", e);
		}
	}

	/** @return the matching tree item */
	private Optional<TreeItem<ClusterGroupNode>> findItemByNode(TreeItem<ClusterGroupNode> treeItem, ClusterGroupTreeNode node) {
		if (treeItem == null)
			return Optional.empty();
		// Depth-first pre-order search that checks each item before its children, so the first
		// match found wins.
		if (treeItem.getValue().getNode().equals(node)) {
			return Optional.of(treeItem);
		}

		Optional<TreeItem<ClusterGroupNode>> res = Optional.empty();
		for (TreeItem<ClusterGroupNode> child : treeItem.getChildren()) {
			res = findItemByNode(child, node);
			if (res.isPresent()) {
				break;
			}
		}
		return res;
	}

	/** @return the matching tree item */
	private Optional<TreeItem<ClusterGroupNode>> findItemByValue(TreeItem<ClusterGroupNode> treeItem, ClusterGroupNode value) {
		if (treeItem == null)
			return Optional.empty();
		// Same traversal as findItemByNode, but compares the item values themselves.
		if (treeItem.getValue().equals(value)) {
			return Optional.of(treeItem);
		}

		Optional<TreeItem<ClusterGroupNode>> res = Optional.empty();
		for (TreeItem<ClusterGroupNode> child : treeItem.getChildren()) {
			res = findItemByValue(child, value);
			if (res.isPresent()) {
				break;
			}
		}
		return res;
	}

	/** @return factory for expansion icon node */
	private Node createConnectionIcon(ClusterGroupNode n) {
		Button node = IconCatalog.Icon.SIGNAL_OFF.createIconButton();
		node.getStyleClass().addAll("connection-icon", "cluster-disclosure-node");
		// Visible and laid out only while the node has children, so childless rows leave the
		// column empty.
		node.visibleProperty().bind(n.hasChildrenProperty());
		node.managedProperty().bind(n.hasChildrenProperty());
		node.setOnAction(e -> {
			// Selects the row without expanding or scrolling before connecting it.
			selectNode(n.getNode(), false, false);
			n.connect(treeTable);
		});
		return node;
	}

	private void updateFilter(String val) {
		// The flag is raised only around the filter update. Once the tree is rebuilt, the model's
		// stored selection is re-applied with expansion and scrolling.
		selectionSyncing = true;
		// The filter is built from the text field's current text together with the value passed by
		// the search bar.
		model.filterProperty().setValue(new ClusterGroupTreeModel.Filter(searchBar.getTextField().textProperty().getValue(), val));
		selectionSyncing = false;
		selectNode(model.selectionProperty().getValue(), true, true);
	}

}
