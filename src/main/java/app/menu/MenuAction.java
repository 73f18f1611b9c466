/*
 * Defines the fixed set of user-facing commands as enum constants, each carrying a label, a
 * secondary description, an optional icon builder and an optional key binding. Each constant is
 * built once when the enum class initializes, by whichever constructor overload matches its
 * arguments. The overloads fill any part that is not given with an empty description or an empty
 * Optional. Callers read the four values only through the ButtonAction getters at the end, which
 * return the stored fields unchanged, so data flows one way from the constant list to those
 * getters.
 */
package app.menu;

import static com.brabevex.common.javafx.logic.l10n.Messages.translate;

import java.util.Optional;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import app.keybinding.KeyBinding;

/**
 * translate is called inside the constant arguments, so every translated label and description is
 * resolved once during class initialization. A language change after the enum is first touched
 * does not alter the stored strings.
 */
public enum MenuAction implements ButtonAction {
    /**
     * Constants that give a label, a description and an icon select the three-argument
     * constructor. Here the description repeats the label, as it does for most entries in this
     * list.
     */
    NEW_KAFKA_CLUSTER(translate("Add Cluster"),
            translate("Add Cluster"),
            IconCatalog.Icon.APACHE_KAFKA),
    EDIT_KAFKA_CLUSTER(translate("Edit Cluster"),
            translate("Edit Cluster"),
            IconCatalog.Icon.EDIT),
    DELETE_KAFKA_CLUSTER(translate("Delete Cluster"),
            translate("Delete Cluster"),
            IconCatalog.Icon.DELETE),
    DUPLICATE_KAFKA_CLUSTER(translate("Duplicate Cluster"),
            translate("Duplicate Cluster"),
            IconCatalog.Icon.DUPLICATE),
    ADD_TO_FAVOURITES(translate("Add to Favourites"),
            translate("Add to Favourites"),
            IconType.STAR),
    /**
     * With only two strings, the (text, description) overload is chosen, so this action and others
     * declared the same way have no icon and getIcon returns an empty Optional.
     */
    REMOVE_FROM_FAVOURITES(translate("Remove from Favourites"),
            translate("Remove from Favourites")),
    EDIT_FAVOURITES(translate("Edit Favourites"),
            translate("Edit Favourites"),
            IconType.STAR_COG),
    SHOW_FAVOURITES(translate("Show Favourites"),
            translate("Show Favourites"),
            IconType.STAR),

    OPEN_CONSOLE(translate("Terminal"),
            translate("Open terminal here"),
            IconCatalog.Icon.CONSOLE),

    OPEN_FOLDER(translate("File Browser"),
            translate("File Browser"),
            IconType.OPEN),

    /**
     * A label plus an icon selects the (text, icon) overload, which stores an empty description.
     * The icon argument must be an IconButtonBuilder for an overload to match, and that holds for
     * both the IconCatalog.Icon and IconType values used here.
     */
    OPEN_TEXT_FILE(translate("Text Editor"),
            IconType.FILE_EDIT),

    OPEN_SAMPLE_DOCKER_COMPOSE(translate("Sample Docker Compose"),
            translate("Sample Docker Compose"),
            IconCatalog.Icon.DOCKER),

    OPEN_JKS_CONVERTER(translate("JKS Converter"),
            translate("JKS Converter"),
            IconType.FILE_EYE),

    OPEN_NETWORK_TOOL(translate("Network Tool"),
            translate("Network Tool"),
            IconType.CHECK_NETWORK),

    REFRESH(translate("Refresh"),
            translate("Refresh"),
            IconCatalog.Icon.REFRESH),

    CONSUMER_OFFSET_RESET(translate("Offsets Tweak"),
            translate("Offsets Tweak"),
            IconCatalog.Icon.CONSUMER_OFFSET_RESET),
    CONSUMER_DELETE(translate("Delete Consumer"),
            translate("Delete Consumer"),
            IconCatalog.Icon.CONSUMER_DELETE),
    /**
     * CONSUMER_DELETE, CONSUMER_OFFSETS_DELETE and CONSUMER_REMOVE_FROM_GROUP share one icon, so
     * the icon alone does not identify an action; code that must tell them apart has to compare
     * the constant itself.
     */
    CONSUMER_OFFSETS_DELETE(translate("Delete Topic Offsets"),
            translate("Delete Topic Offsets"),
            IconCatalog.Icon.CONSUMER_DELETE),
    CONSUMER_REMOVE_FROM_GROUP(translate("Remove from Group"),
            translate("Remove from Group"),
            IconCatalog.Icon.CONSUMER_DELETE),

    CONNECTOR_RESTART(translate("Restart Connector"),
            translate("Restart Connector"),
            IconCatalog.Icon.CONNECTOR_RESTART),
    CONNECTOR_RESTART_ALL_TASKS(translate("Restart All Connector Tasks"),
            translate("Restart All Connector Tasks"),
            IconCatalog.Icon.CONNECTOR_RESTART_ALL_TASKS),
    CONNECTOR_RESTART_FAILED_TASKS(translate("Restart Failed Connector Tasks"),
            translate("Restart Failed Connector Tasks"),
            IconCatalog.Icon.CONNECTOR_RESTART_FAILED_TASKS),
    CONNECTOR_DELETE(translate("Delete Connector"),
            translate("Delete Connector"),
            IconCatalog.Icon.CONNECTOR_DELETE),
    CONNECTOR_EDIT(translate("Edit Config"),
            translate("Edit Config"),
            IconCatalog.Icon.CONNECTOR_EDIT),
    CONNECTOR_DUPLICATE(translate("Duplicate Config"),
            translate("Duplicate Config")),
    CONNECTOR_CREATE(translate("Create Connector"),
            translate("Create Connector"),
            IconCatalog.Icon.CONNECTOR_CREATE),
    CONNECTOR_RESTART_TASK(translate("Restart Connector Task"),
            translate("Restart Connector Task"),
            IconCatalog.Icon.CONNECTOR_RESTART),
    CONNECTOR_START(translate("Start/resume Connector"),
            translate("Start/resume Connector"),
            IconCatalog.Icon.CONNECTOR_START),
    CONNECTOR_PAUSE(translate("Pause Connector"),
            translate("Pause Connector"),
            IconCatalog.Icon.CONNECTOR_PAUSE),
    CONNECTOR_STOP(translate("Stop Connector"),
            translate("Stop Connector"),
            IconCatalog.Icon.CONNECTOR_STOP),
    CONNECTOR_RESET_OFFSETS(translate("Reset Connector Offsets"),
            translate("Reset Connector Offsets"),
            IconCatalog.Icon.CONNECTOR_RESET_OFFSETS),


    KSQLDB_EXECUTE(translate("Execute KSQL"),
            translate("Execute KSQL"),
            IconCatalog.Icon.KSQL_EXECUTE),


    ACL_CREATE(translate("Create ACL"),
            translate("Create ACL"),
            IconCatalog.Icon.ACL_CREATE),
    ACL_DELETE_ENTRY(translate("Delete ACL Entry"),
            IconCatalog.Icon.ACL_DELETE),





    ISSUE_REPORT(translate("Issue Report"),
            translate("Issue Report"),
            IconType.BUG),
    ISSUE_NEW_FEATURE(translate("New Feature"),
            translate("New Feature"),
            IconType.CREATION),

    SCHEMA_EDIT(translate("Edit Schema"),
            translate("Edit Schema"),
            IconCatalog.Icon.SCHEMA_EDIT),
    SCHEMA_CREATE(translate("Create Schema"),
            translate("Create Schema"),
            IconCatalog.Icon.SCHEMA_CREATE),
    SCHEMA_DELETE(translate("Delete Schema"),
            translate("Delete Schema"),
            IconCatalog.Icon.SCHEMA_DELETE),
    SCHEMA_DELETE_VERSION(translate("Delete This Version"),
            translate("Delete This Version"),
            IconCatalog.Icon.SCHEMA_DELETE),

    TOPIC_PRODUCE_MESSAGE(translate("Produce Message(s)"),
            translate("Produce Message(s)"),
            IconCatalog.Icon.TOPIC_PRODUCE_MESSAGE),
    TOPIC_MESSAGE_REPRODUCE(translate("Re-produce Message"),
            translate("Re-produce Message"),
            IconCatalog.Icon.TOPIC_REPRODUCE_MESSAGE),
    TOPIC_EDIT_SETTINGS(translate("Edit Settings"),
            translate("Edit Settings"),
            IconCatalog.Icon.TOPIC_EDIT_SETTINGS),
    TOPIC_CLEAR_MESSAGES(translate("Clear Messages"),
            translate("Clear Messages"),
            IconCatalog.Icon.TOPIC_CLEAR_MESSAGES),
    TOPIC_RECREATE(translate("Re-create Topic"),
            translate("Re-create Topic"),
            IconCatalog.Icon.TOPIC_RECREATE),
    TOPIC_DELETE(translate("Delete Topic"),
            translate("Delete Topic"),
            IconCatalog.Icon.TOPIC_DELETE),
    TOPIC_CREATE(translate("Create Topic"),
            translate("Create Topic"),
            IconCatalog.Icon.TOPIC_CREATE),
    TOPIC_DUMP_TO_FILE(translate("Dump Topic To File"),
            translate("Dump Topic To File"),
            IconCatalog.Icon.TOPIC_DUMP_TO_FILE),
    TOPIC_MESSAGE_COPY(translate("Copy Event Summary"),
            IconType.COPY),
    TOPIC_MESSAGES_COPY(translate("Copy All Event Summaries"),
            IconType.COPY),

    CLOSE_CLUSTER_DUPLICATE(translate("Close Duplicate"),
            translate("Close Duplicate"),
            IconCatalog.Icon.CLOSE),
    CLOSE_DUPLICATED_CLUSTER_TABS(translate("Close All Cluster Duplicates"),
            translate("Close All Cluster Duplicates"),
            IconCatalog.Icon.CLOSE),
    CLOSE_OTHER_DUPLICATED_CLUSTER_TABS(translate("Close Other Cluster Duplicates"),
            translate("Close Other Cluster Duplicates"),
            IconCatalog.Icon.CLOSE),
    DUPLICATE_CLUSTER_TAB(translate("Duplicate Tab"),
            translate("Duplicate Tab"),
            IconCatalog.Icon.DUPLICATE),
    /**
     * Four arguments ending in a key binding select the full constructor, so QUIT is one of the
     * few constants whose getKeyBinding is present. Its description also differs from its label.
     */
    QUIT(translate("Quit"),
            translate("Quit KafkIO"),
            IconCatalog.Icon.CLOSE_KAFKIO,
            KeyBinding.QUIT_KAFKIO),
    UNDO(translate("Undo"),
            IconCatalog.Icon.UNDO,
            KeyBinding.UNDO),
    REDO(translate("Redo"),
            IconCatalog.Icon.REDO,
            KeyBinding.REDO),
    /**
     * COPY and COPY_ROW both carry KeyBinding.COPY, so a lookup by binding alone can match two
     * actions.
     */
    COPY(translate("Copy"),
            IconType.COPY,
            KeyBinding.COPY),
    COPY_ROW(translate("Copy Row Summary"),
            IconType.COPY,
            KeyBinding.COPY),

    CLUSTER_MOVE_UP(translate("Move Up"),
            IconCatalog.Icon.UP),
    CLUSTER_MOVE_DOWN(translate("Move Down"),
            IconCatalog.Icon.DOWN),
    STORE_IN_KEEPER(translate("Store In Keeper"),
            IconType.NOTEBOOK),
    TOGGLE_HEALTH(translate("Health Log"),
            translate("Health Log interface"),
            IconType.HOSPITAL_BOX,
            KeyBinding.HEALTH),
    TOGGLE_KAFKA_CLUSTERS(translate("Kafka Clusters"),
            translate("Kafka Clusters interface"),
            IconCatalog.Icon.APACHE_KAFKA,
            KeyBinding.KAFKA_CLUSTERS),
    TOGGLE_COMPACT_TABLES(translate("Compact Tables"),
            translate("Compact Tables")),

    SHOW_PREFS(translate("Preferences"),
            IconCatalog.Icon.PREFERENCES),

    HELP(translate("KafkIO Documentation"),
            translate("Opens the KafkIO documentation"),
            IconCatalog.Icon.HELP,
            KeyBinding.HELP),
    COMMERCIAL_SUPPORT(translate("Commercial Support"),
            translate("Opens KafkIO's commercial support page"),
            IconCatalog.Icon.SUPPORT),
    /**
     * The single-argument constructor delegates with an empty description and leaves the icon and
     * key binding empty, so these three entries have only a label.
     */
    SHOW_CONFIG_IN_MENU(translate("Show Config In")),
    SHOW_LOGS_IN_MENU(translate("Show Logs In")),
    WEB_MENU(translate("KafkIO Resources")),
    OPEN_WEBPAGE(translate("Website"),
            translate("Opens KafkIO's website"),
            IconCatalog.Icon.HOME),
    /**
     * The label is a plain literal that is not passed through translate, so it stays the same in
     * every language while the description is still translated.
     */
    OPEN_TWITTER("Twitter",
            translate("Opens KafkIO's Twitter page"),
            IconCatalog.Icon.TWITTER),
    OPEN_BLOG(translate("Blog"),
            translate("Opens KafkIO's blog"),
            IconCatalog.Icon.BLOG),
    OPEN_RELEASE_NOTES(translate("View Release Notes"),
            translate("See what has been changed in the KafkIO versions")),
    OPEN_GITHUB("GitHub",
            translate("Opens KafkIO's GitHub page"),
            IconCatalog.Icon.GITHUB),
    OPEN_WEBSITE("KafkIO",
            translate("Opens KafkIO's website"),
            IconType.WWW),
    SEARCH_FOR_UPDATES(translate("Check for Updates")),
    FEATURE_OR_BUG(translate("Feedback / bug?"),
            IconType.BUG),
    DONATE(translate("Donate to KafkIO"),
            translate("Donate to KafkIO"),
            IconCatalog.Icon.DONATE),
    OPEN_FORUM(translate("Online help forum"),
            translate("Online help forum"),
            IconCatalog.Icon.FORUM),
    ERROR_CONSOLE(translate("View Event Log"),
            translate("Display all error messages")),
    SPASH_SCREEN(translate("Splash Screen"),
            translate("Splash Screen")),
    ABOUT(translate("About KafkIO"),
            translate("About KafkIO")),

    CLUSTER_CONNECT(translate("Connect"),
            translate("Connect"),
             IconCatalog.Icon.LAN_CONNECT),
    CLUSTER_DISCONNECT(translate("Disconnect"),
            translate("Disconnect"),
            IconCatalog.Icon.LAN_DISCONNECT),


    DEV_PRINT_MEM(translate("Print Memory"),
            translate("Print Memory")),
    DEV_PRINT_STATE(translate("Print State Manager"),
            translate("Print State Manager")),
    DEV_DO_GC(translate("Run GC"),
            translate("Run GC")),

    /**
     * Both strings are literals, so these development entries are never translated.
     */
    DEV_CREATE_SCHEMAS("Create Schemas",
            "Create Schemas"),
    DEV_CREATE_CONSUMER_GROUPS("Create Consumer Groups",
            "Create Consumer Groups"),
    /**
     * The lone semicolon closes the constant list. values() and ordinal() follow the declaration
     * order above, so inserting or moving a constant shifts the ordinals of every constant after
     * it.
     */
    ;


    /**
     * Label shown for the action, either as returned by translate or as given as a literal.
     */
    private final String text;
    /**
     * Secondary text. Overloads that take no description store an empty string here rather than
     * null.
     */
    private final String description;
    /**
     * The field itself is never null, because an absent icon is stored as Optional.empty().
     * Optional.of in the constructors throws NullPointerException if a null icon is passed, and
     * that would fail initialization of the whole enum.
     */
    private final Optional<IconButtonBuilder> icon;
    /**
     * Same rule as the icon: an absent binding is Optional.empty(), and a null KeyBinding argument
     * makes Optional.of throw during class initialization.
     */
    private final Optional<KeyBinding> keyBinding;

    /**
     * Delegates to the (text, description) overload with an empty description, which also sets
     * both Optionals to empty.
     */
    MenuAction(String text) {
        this(text, "");
    }
    MenuAction(String text, IconButtonBuilder icon) {
        this.text = text;
        this.description = "";
        this.icon = Optional.of(icon);
        this.keyBinding = Optional.empty();
    }
    /**
     * Used by UNDO, REDO, COPY and COPY_ROW, which have an icon and a binding but no description.
     */
    MenuAction(String text, IconButtonBuilder icon, KeyBinding keyBinding) {
        this.text = text;
        this.description = "";
        this.icon = Optional.of(icon);
        this.keyBinding = Optional.of(keyBinding);
    }
    /**
     * The overload used by most constants; the key binding is left empty.
     */
    MenuAction(String text, String description, IconButtonBuilder icon) {
        this.text = text;
        this.description = description;
        this.icon = Optional.of(icon);
        this.keyBinding = Optional.empty();
    }
    /**
     * The full form, used by QUIT, TOGGLE_HEALTH, TOGGLE_KAFKA_CLUSTERS and HELP.
     */
    MenuAction(String text, String description, IconButtonBuilder icon, KeyBinding keyBinding) {
        this.text = text;
        this.description = description;
        this.icon = Optional.of(icon);
        this.keyBinding = Optional.of(keyBinding);
    }
    /**
     * Stores a key binding with no icon and an empty description. The order of the assignments
     * does not matter, since all four final fields are set before the constructor ends.
     */
    MenuAction(String text, KeyBinding keyBinding) {
        this.text = text;
        this.description = "";
        this.keyBinding = Optional.of(keyBinding);
        this.icon = Optional.empty();
    }
    /**
     * Chosen whenever the second argument is a String, including the delegation from the
     * one-argument constructor; both Optionals stay empty.
     */
    MenuAction(String text, String description) {
        this.text = text;
        this.description = description;
        this.icon = Optional.empty();
        this.keyBinding = Optional.empty();
    }
    /**
     * Like the (text, description) form but with a key binding; the icon stays empty.
     */
    MenuAction(String text, String description, KeyBinding keyBinding) {
        this.text = text;
        this.description = description;
        this.icon = Optional.empty();
        this.keyBinding = Optional.of(keyBinding);
    }

    /**
     * Each getter is final, so a constant declared with its own body could not override it. Each
     * one returns the stored field as is, and since Optional is immutable, the same instance can
     * be handed to every caller.
     */
    @Override
    public final Optional<IconButtonBuilder> getIcon() {
        return icon;
    }
    /**
     * Present for eight constants only: QUIT, UNDO, REDO, COPY, COPY_ROW, TOGGLE_HEALTH,
     * TOGGLE_KAFKA_CLUSTERS and HELP. Every other constant returns an empty Optional.
     */
    @Override
    public final Optional<KeyBinding> getKeyBinding() {
        return keyBinding;
    }
    /**
     * Returns the label fixed at class initialization. For example, OPEN_GITHUB returns its
     * literal unchanged, while REFRESH returns whatever translate gave for its key when the enum
     * was loaded.
     */
    @Override
    public final String getText() {
        return text;
    }
    /**
     * Returns the empty string stored by the overloads that take no description, such as for UNDO
     * or SHOW_PREFS, so for those constants it is never null.
     */
    @Override
    public final String getDescription() {
        return description;
    }
}
