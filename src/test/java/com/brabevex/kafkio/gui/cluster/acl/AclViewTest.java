/*
 * Every test works on one AclView, opened in BeforeAll on a connected local cluster, and on two
 * one-partition topics named from RUN. Each test uses principals built from RUN plus its own
 * suffix, so tests never see one another's bindings. There are two sides to read: the admin client
 * reads the broker (bindings, listed), and rows reads the AclTable on the FX thread. seed writes
 * through the admin client, waits until the broker lists the bindings, and then refreshes the
 * view. The dialog helpers fill the create form and wait until the view shows rows. AfterAll
 * removes every binding whose principal contains RUN, and both topics.
 */
package com.brabevex.kafkio.gui.cluster.acl;

import static com.brabevex.kafkio.gui.GuiTestSupport.addLocalCluster;
import static com.brabevex.kafkio.gui.GuiTestSupport.admin;
import static com.brabevex.kafkio.gui.GuiTestSupport.answer;
import static com.brabevex.kafkio.gui.GuiTestSupport.await;
import static com.brabevex.kafkio.gui.GuiTestSupport.close;
import static com.brabevex.kafkio.gui.GuiTestSupport.connect;
import static com.brabevex.kafkio.gui.GuiTestSupport.dialog;
import static com.brabevex.kafkio.gui.GuiTestSupport.find;
import static com.brabevex.kafkio.gui.GuiTestSupport.lookup;
import static com.brabevex.kafkio.gui.GuiTestSupport.onFx;
import static com.brabevex.kafkio.gui.GuiTestSupport.openNode;
import static com.brabevex.kafkio.gui.GuiTestSupport.press;
import static com.brabevex.kafkio.gui.GuiTestSupport.topic;
import static com.brabevex.kafkio.gui.GuiTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.common.javafx.gui.controls.CtListSelectionView;
import com.brabevex.common.javafx.gui.controls.InfoCheckBoxField;
import com.brabevex.common.javafx.gui.controls.InfoComboBox;
import com.brabevex.common.javafx.gui.controls.InfoSelectionBox;
import com.brabevex.common.javafx.gui.controls.InfoTextField;
import com.brabevex.common.javafx.gui.controls.InfoYesNoSegmentedButton;
import com.brabevex.kafkio.gui.GuiTestSupport;
import com.brabevex.kafkio.gui.cluster.acl.create.AclType;
import com.brabevex.kafkio.gui.cluster.acl.table.AclTable;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ACL node of a cluster on the local broker (StandardAuthorizer): list and filter, the create
 * dialog's four forms, delete after confirmation. The broker is read and seeded with an admin client.
 */
class AclViewTest {

    /**
     * An 8-character random suffix keeps principals and names unique per run, so bindings left on
     * the broker by an earlier run never match this run's filters.
     */
    static final String RUN = "g16-" + UUID.randomUUID().toString().substring(0, 8);
    static String in;
    static String out;
    static AclView view;

    @BeforeAll
    static void openAclView() throws Exception {
        // in and out hold the names the topic helper returns; listed maps them back to IN and OUT.
        view = openNode(connect(addLocalCluster("g16-acl")), ClusterGroupHierarchyType.ACL, AclView.class);
        in = topic(RUN + "-in", 1, Map.of());
        out = topic(RUN + "-out", 1, Map.of());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Each binding is turned into an exact filter, so only this run's bindings are deleted.
        // bindings(RUN) matches every principal of the run because the match is by substring.
        admin().deleteAcls(bindings(RUN).stream().map(AclBinding::toFilter).toList()).all().get();
        admin().deleteTopics(List.of(in, out)).all().get();
    }

    /** The broker's bindings whose principal contains the text, as "TYPE name PATTERN OPERATION PERMISSION" (the topics as IN, OUT). */
    static Set<String> listed(String principal) throws Exception {
        // The names are replaced in this order because the topic names begin with RUN. Replacing
        // RUN first would turn "IN" into "RUN-in". For example, READ on the input topic reads as
        // "TOPIC IN LITERAL READ ALLOW".
        return bindings(principal).stream().map(b -> b.pattern().resourceType() + " "
                + b.pattern().name().replace(in, "IN").replace(out, "OUT").replace(RUN, "RUN")
                + " " + b.pattern().patternType() + " " + b.entry().operation() + " " + b.entry().permissionType())
                .collect(Collectors.toSet());
    }

    static List<AclBinding> bindings(String principal) throws Exception {
        // Describes all bindings, waiting at most 30 seconds, and keeps those whose principal
        // contains the text. A substring match lets "-list" cover both principals of one test.
        return admin().describeAcls(AclBindingFilter.ANY).values().get(30, TimeUnit.SECONDS).stream()
                .filter(b -> b.entry().principal().contains(principal)).toList();
    }

    static List<KafkaAclDTO> rows(String principal) throws Exception {
        // The table's items are read on the FX thread and returned as a list, so the result can be
        // checked off that thread.
        return onFx(() -> find(view, AclTable.class).getItems().stream().filter(a -> a.getPrincipal().contains(principal)).toList());
    }

    /** Creates the bindings on the broker and refreshes the view once the broker lists them. */
    static void seed(List<AclBinding> acls) throws Exception {
        admin().createAcls(acls).all().get();
        // Waits until the broker lists as many bindings for the first principal as were sent with
        // it. Only then is the view refreshed, so the reload finds them.
        String principal = acls.getFirst().entry().principal();
        await(() -> bindings(principal).size() == acls.stream().filter(b -> b.entry().principal().equals(principal)).count());
        refresh();
    }

    static void refresh() throws Exception {
        press(view, "Refresh All ACL(s)");
    }

    /** Opens the create dialog from the toolbar, picks the form and fills the principal. */
    static Parent openDialog(AclType form, String principal) throws Exception {
        press(view, "Create ACL");
        Parent pane = dialog("Create ACL Entries");
        // The form is chosen before the principal is set, both in one FX step.
        InfoComboBox<AclType> forms = lookup(pane, "#aclFormComboBox");
        InfoTextField principalField = lookup(pane, "#principal");
        onFx(() -> {
            forms.getField().getSelectionModel().select(form);
            principalField.getField().setText(principal);
            return null;
        });
        return pane;
    }

    static void text(Parent pane, String id, String text) throws Exception {
        type(GuiTestSupport.<InfoTextField>lookup(pane, "#" + id).getField(), text);
    }

    /** Presses the yes (LITERAL) or no (PREFIXED) button of a pattern switch. */
    static void pattern(Parent pane, String id, boolean literal) throws Exception {
        InfoYesNoSegmentedButton buttons = lookup(pane, "#" + id);
        onFx(() -> {
            ((ToggleButton) buttons.getField().getButtons().get(literal ? 0 : 1)).fire();
            return null;
        });
    }

    /** Moves the named items from the source to the target list of a selection view, once listed. */
    static void pick(Parent pane, String id, String... items) throws Exception {
        CtListSelectionView<String> list = lookup(pane, "#" + id);
        // The source list fills asynchronously. Moving items before they are listed would leave
        // the target without them. The items are moved by editing both lists directly rather than
        // through the view's buttons.
        await(() -> onFx(() -> list.getSourceItems().containsAll(List.of(items))));
        onFx(() -> {
            list.getSourceItems().removeAll(List.of(items));
            list.getTargetItems().addAll(items);
            return null;
        });
    }

    /** Presses Create ACLs, acknowledges the notice and waits for the dialog's refresh of the list. */
    static void create(Parent pane, String principal) throws Exception {
        // The "ACLs updated" notice is acknowledged first. The dialog is closed only once the view
        // shows rows for the principal, so its refresh has finished.
        press(lookup(pane, "#createAclsBtn"));
        answer("ACLs updated", "OK");
        await(() -> !rows(principal).isEmpty());
        close(pane);
    }

    @Test
    void listsAndFiltersAcls() throws Exception {
        String alice = "User:" + RUN + "-list-a";
        String bob = "User:" + RUN + "-list-b";
        seed(List.of(
                new AclBinding(new ResourcePattern(ResourceType.TOPIC, in, PatternType.LITERAL),
                        new AccessControlEntry(alice, "*", AclOperation.READ, AclPermissionType.ALLOW)),
                new AclBinding(new ResourcePattern(ResourceType.GROUP, RUN, PatternType.PREFIXED),
                        new AccessControlEntry(bob, "*", AclOperation.DESCRIBE, AclPermissionType.DENY))));
        // The substring "-list" counts the rows of both alice and bob, so the wait ends only when
        // both seeded bindings are shown.
        await(() -> rows(RUN + "-list").size() == 2);
        KafkaAclDTO row = rows(alice).getFirst();
        // For the input topic this reads as "<in> LITERAL READ ALLOW *": name, pattern type,
        // operation, permission and host.
        assertEquals(in + " LITERAL READ ALLOW *", row.getResourceName() + " " + row.getNamePatternType() + " "
                + row.getOperation() + " " + row.getPermission() + " " + row.getHost());

        TextField filter = onFx(() -> find(view, TextField.class, f -> "Filter ACLs...".equals(f.getPromptText())));
        // The rows are read while the filter holds bob's suffix. The filter is cleared before the
        // assertion, so a failure cannot leave the shared table filtered for the other tests.
        type(filter, RUN + "-list-b");
        List<String> shown = rows(RUN + "-list").stream().map(KafkaAclDTO::getPrincipal).toList();
        type(filter, "");
        assertEquals(List.of(bob), shown);
    }

    @Test
    void formWithoutPrincipalKeepsCreateDisabled() throws Exception {
        // The principal starts empty while the resource pattern is filled, so the principal is the
        // only field that decides whether Create is enabled.
        Parent pane = openDialog(AclType.CUSTOM, "");
        text(pane, "customPatternTxtField", in);
        Button create = lookup(pane, "#createAclsBtn");
        boolean disabledWithout = onFx(create::isDisabled);
        text(pane, "principal", "User:" + RUN);
        boolean disabledWith = onFx(create::isDisabled);
        // The dialog is closed before the assertions, so a failed assertion does not leave it open
        // over the shared view.
        close(pane);
        assertTrue(disabledWithout);
        assertEquals(false, disabledWith);
    }

    @Test
    void createsCustomAcl() throws Exception {
        String alice = "User:" + RUN + "-alice";
        Parent pane = openDialog(AclType.CUSTOM, alice);
        text(pane, "host", "*");
        text(pane, "customPatternTxtField", in);
        // The first switch chooses the LITERAL pattern. The second switch's yes gives ALLOW, as
        // the expected listing shows.
        pattern(pane, "customResourcePatternMatchBtns", true);
        pattern(pane, "customOperationTypeAccessBtns", true);
        InfoSelectionBox<KafkaAclDTO.OperationDTO> operations = lookup(pane, "#customOperationTypeCombo");
        onFx(() -> {
            // The selection is cleared before READ is selected, so READ is the only operation and
            // exactly one binding is expected.
            operations.getField().getSelectionModel().clearSelection();
            operations.getField().getSelectionModel().select(KafkaAclDTO.OperationDTO.READ);
            return null;
        });
        create(pane, alice);
        assertEquals(Set.of("TOPIC IN LITERAL READ ALLOW"), listed(alice));
        // The host is not part of the listed string, so it is checked on the binding itself.
        assertEquals("*", bindings(alice).getFirst().entry().host());
    }

    @Test
    void createsConsumerAcls() throws Exception {
        String consumer = "User:" + RUN + "-consumer";
        Parent pane = openDialog(AclType.CONSUMER, consumer);
        pick(pane, "consumerFromTopicListSelectionView", in);
        // No means PREFIXED, which gives the expected "GROUP RUN-group PREFIXED READ ALLOW".
        pattern(pane, "consumerGrpPatternMatchBtns", false);
        text(pane, "consumerGrpMatchPatternTxtField", RUN + "-group");
        create(pane, consumer);
        // The consumer form is expected to give READ and DESCRIBE on each picked topic, plus READ
        // on the group pattern.
        assertEquals(Set.of("TOPIC IN LITERAL READ ALLOW", "TOPIC IN LITERAL DESCRIBE ALLOW",
                "GROUP RUN-group PREFIXED READ ALLOW"), listed(consumer));
    }

    @Test
    void createsProducerAcls() throws Exception {
        String producer = "User:" + RUN + "-producer";
        Parent pane = openDialog(AclType.PRODUCER, producer);
        // No means a PREFIXED topic pattern on RUN. The expected topic bindings are CREATE, WRITE
        // and DESCRIBE.
        pattern(pane, "producerTopicPatternMatchBtns", false);
        text(pane, "producerTopicMatchPatternTxtField", RUN);
        text(pane, "producerTxIdPatternOrTxIdTxtField", RUN + "-tx");
        // Ticking idempotency is expected to add IDEMPOTENT_WRITE on the cluster resource named
        // "kafka-cluster". That name contains no RUN, so listed leaves it as it is.
        InfoCheckBoxField idempotent = lookup(pane, "#producerIdempotency");
        onFx(() -> {
            idempotent.getField().setSelected(true);
            return null;
        });
        create(pane, producer);
        // The transactional id is listed as LITERAL, since the form here has no pattern switch for
        // it.
        assertEquals(Set.of("TOPIC RUN PREFIXED CREATE ALLOW", "TOPIC RUN PREFIXED WRITE ALLOW", "TOPIC RUN PREFIXED DESCRIBE ALLOW",
                "TRANSACTIONAL_ID RUN-tx LITERAL WRITE ALLOW", "TRANSACTIONAL_ID RUN-tx LITERAL DESCRIBE ALLOW",
                "CLUSTER kafka-cluster LITERAL IDEMPOTENT_WRITE ALLOW"), listed(producer));
    }

    @Test
    void createsStreamsAppAcls() throws Exception {
        String streams = "User:" + RUN + "-streams";
        Parent pane = openDialog(AclType.STREAM_APP, streams);
        // The application id is expected to become a PREFIXED ALL binding on topics, groups and
        // transactional ids. The picked input gets READ and the picked output gets WRITE.
        text(pane, "streamAppIdMatchPattern", RUN + "-app");
        pick(pane, "streamFromTopicListSelectionView", in);
        pick(pane, "streamToTopicSelectionView", out);
        create(pane, streams);
        assertEquals(Set.of("TOPIC IN LITERAL READ ALLOW", "TOPIC OUT LITERAL WRITE ALLOW",
                "TOPIC RUN-app PREFIXED ALL ALLOW", "GROUP RUN-app PREFIXED ALL ALLOW",
                "TRANSACTIONAL_ID RUN-app PREFIXED ALL ALLOW"), listed(streams));
    }

    @Test
    void deletesOneAndSeveralEntriesAfterConfirmation() throws Exception {
        String gone = "User:" + RUN + "-del";
        // The three bindings differ only in operation, so each one is a separate table row.
        seed(List.of(AclOperation.READ, AclOperation.WRITE, AclOperation.DESCRIBE).stream()
                .map(op -> new AclBinding(new ResourcePattern(ResourceType.TOPIC, in, PatternType.LITERAL),
                        new AccessControlEntry(gone, "*", op, AclPermissionType.ALLOW))).toList());
        await(() -> rows(gone).size() == 3);
        Button delete = lookup(view, "#deleteAclBtn");

        // With one row selected, the confirmation button reads plain "Delete".
        select(gone, AclOperation.READ);
        press(delete);
        answer("Delete ACL", "Delete");
        // Both the view and the broker are waited on, since the table updating does not prove the
        // broker deleted the binding.
        await(() -> rows(gone).size() == 2);
        await(() -> listed(gone).equals(Set.of("TOPIC IN LITERAL WRITE ALLOW", "TOPIC IN LITERAL DESCRIBE ALLOW")));

        select(gone, AclOperation.WRITE, AclOperation.DESCRIBE);
        // The button label counts the selected rows. Two rows give "Delete 2 ACL Entries", and the
        // confirmation then offers "Delete (2)".
        assertEquals("Delete 2 ACL Entries", onFx(delete::getText));
        press(delete);
        answer("Delete ACL", "Delete (2)");
        // Both rows must leave the table and the broker before the test ends.
        await(() -> rows(gone).isEmpty());
        await(() -> bindings(gone).isEmpty());
    }

    /** Selects the table rows of the principal with the operations. */
    static void select(String principal, AclOperation... operations) throws Exception {
        AclTable table = onFx(() -> find(view, AclTable.class));
        // The rows hold their own operation type, so they are matched against Kafka's AclOperation
        // by enum name.
        Set<String> names = java.util.Arrays.stream(operations).map(Enum::name).collect(Collectors.toSet());
        onFx(() -> {
            // The old selection is cleared first, so rows picked in an earlier step do not add to
            // this one. Rows are matched on the exact principal.
            table.getSelectionModel().clearSelection();
            for (int i = 0; i < table.getItems().size(); i++) {
                KafkaAclDTO row = table.getItems().get(i);
                if (row.getPrincipal().equals(principal) && names.contains(row.getOperation().name())) {
                    table.getSelectionModel().select(i);
                }
            }
            return null;
        });
    }
}
