package com.brabevex.kafkio.gui.cluster.topic.produce;

import com.brabevex.kafkio.logic.kafka.pt.model.DeserializerOption;

import ct.serde.SerializerDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A helper class encapsulating the interaction logic of a serializer option selection.
 */
public final class SerializerSelection {
    // State
    private final ObjectProperty<SerializerDescriptor> schema = new SimpleObjectProperty<>();
    // Available entries of the target serializer descriptor.
    private final ObjectProperty<ObservableList<SerializerDescriptor.SerializerOption>> entries =
            new SimpleObjectProperty<>(FXCollections.observableArrayList());
    // The selected option entry.
    private final ObjectProperty<SerializerDescriptor.SerializerOption> selectedEntry = new SimpleObjectProperty<>();
    /**
     * Name of the deserializer option the current schema came from. applySuggestion drops
     * suggestions made for any other name.
     */
    private String selectedName;



    /**
     * Constructs an instance encapsulating the interaction logic for the entries
     * supported by the given target serializer descriptor.
     *
     * @param source The target serializer model backing up the interaction.
     */
    public SerializerSelection(final ObjectProperty<DeserializerOption> source) {
        // subscribe calls the consumer at once with the current value, so the helper starts in
        // step with the source, and then again on every change.
        source.subscribe(this::updateFromModel);
    }



    /**
     * Updates the UI model based on the specified new deserializer option.
     *
     * @param deserializerOption The new deserializer option, may be null
     */
    private void updateFromModel(final DeserializerOption deserializerOption) {
        // Only the first descriptor is used. A null option or a null or empty descriptor list
        // leaves no schema.
        final SerializerDescriptor selectedSchema = (deserializerOption != null
                && deserializerOption.getDescriptors() != null && !deserializerOption.getDescriptors().isEmpty())
                ? deserializerOption.getDescriptors().getFirst()
                : null;
        // Cleared first so listeners never see the old entry paired with the new schema or entry
        // list.
        selectedEntry.set(null);
        selectedName=deserializerOption == null ? null : deserializerOption.getName();
        schema.set(selectedSchema);
        // Entries must be replaced before the default is looked up, because findEntry searches
        // this list.
        entries.set(FXCollections.observableArrayList(selectedSchema == null ? List.of() : selectedSchema.getOptions()));
        // Null when the descriptor has no default id or no entry carries it.
        selectedEntry.set(selectedSchema == null ? null : findEntry(selectedSchema.getDefaultOptionId()));
    }



    /**
     * Applies the given serializer parameters suggestion to this helper.
     *
     * @param subject    The name of the deserializer the suggestion was made for.
     * @param parameters A map containing the suggestion parameters using the same type of option IDs of the
     *                   serializer descriptor attached to this helper.
     */

    public final void applySuggestion(final String subject, final Map<String,Object> parameters) {
        final SerializerDescriptor descriptor=schema.get();
        // Suggestions run in the background. One that arrives after the user picked another
        // deserializer is ignored.
        if(descriptor==null||!Objects.equals(selectedName,subject)) return;
        // The chosen option id is stored under the descriptor's own id and is compared as a
        // string.
        final Object selectedOption=parameters.get(descriptor.getId());
        final SerializerDescriptor.SerializerOption entry=selectedOption==null?null:findEntry(selectedOption.toString());
        // An unknown or missing id keeps the current selection.
        if(entry!=null)selectedEntry.set(entry);
    }



    /** Finds the option entry with the given <code>id</code> in the current entries list. */
    private SerializerDescriptor.SerializerOption findEntry(final String suggestedId) {
        if(suggestedId==null)return null;
        // With duplicate ids, the first entry wins.
        return
                entries.get().stream().filter(e->suggestedId.equals(e.getId())).findFirst().orElse(null);
    }



    /**
     * Gets the parameters the user selected, as a map containing the ID and selected choice.
     */
    public final Map<String, Object> getSelectedValues() {
        final SerializerDescriptor schema = this.schema.get();
        final SerializerDescriptor.SerializerOption selected = selectedEntry.get();
        // The result is empty unless both a descriptor and an option are set; otherwise it holds
        // one entry, descriptor id to option id.
        return (schema == null || selected == null)
                ? Map.of()
                : Map.of(schema.getId(), selected.getId());
    }



    /** A binding that is true when a serializer descriptor is set. */
    public final BooleanBinding schemaSelectedBinding() {
        return this.schema.isNotNull();
    }



    /**
     * A binding that is true when no serializer descriptor is set or an option entry is selected.
     */
    public final BooleanBinding validityBinding() {
        return Bindings.createBooleanBinding(() ->
                        schema.get() == null || selectedEntry.get() != null,
                schema, selectedEntry);
    }

    public final ObjectProperty<SerializerDescriptor> getSchema(){return schema;}

    public final ObjectProperty<ObservableList<SerializerDescriptor.SerializerOption>> getEntries() {
        return entries;
    }

    public final ObjectProperty<SerializerDescriptor.SerializerOption> getSelectedEntry(){
        return selectedEntry;
    }

}
