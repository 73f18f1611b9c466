/*
 * Describes how a JavaFX file chooser should be set up: a starting directory, a list of extension
 * filters, a default filter, a title and a description. Callers fill a nested Builder with chained
 * setters and call build to get the spec. Getters then hand these values back to whatever opens
 * the chooser. build passes the builder's own filter list, so the built spec and its builder share
 * that list, and filters added to the builder afterwards also appear in getFilters.
 */
package com.brabevex.common.javafx.gui.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import ct.files.FileType;
import app.update.CryptoKeyFileType;
import javafx.stage.FileChooser;

public final class FileChooserSpec {
    
    /**
     * May be null; getInitialDirectory wraps it in an Optional, so callers must handle an absent
     * directory.
     */
    private final Path initialDirectory;
    
    private final List<FileChooser.ExtensionFilter> filters;

    private final FileChooser.ExtensionFilter defaultFilter;
    
    private final String title;
    
    private final String description;
    
    // MUTABLE STATE =====
    
    private FileChooser.ExtensionFilter selectedFilter;
    
    // CONSTRUCTOR =======

    private FileChooserSpec(Path initialDirectory, List<FileChooser.ExtensionFilter> filters, FileChooser.ExtensionFilter defaultFilter, String title, String description) {
        this.initialDirectory = initialDirectory;
        // Never null when built through Builder, which always supplies its own list.
        this.filters = Objects.requireNonNull(filters);
        this.defaultFilter = defaultFilter;
        this.title = title;
        this.description = description;
    }
    
    // GETTERS ===========

    public final Optional<Path> getInitialDirectory() {
        return Optional.ofNullable(initialDirectory);
    }
    
    public final FileChooser.ExtensionFilter getDefaultFilter() {
        return defaultFilter;
    }
    
    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns the live list built up by the builder, in the order the filters were added.
     */
    public final List<FileChooser.ExtensionFilter> getFilters() {
        return filters;
    }
    
    // SETTERS ===========

    public final void setSelectedFilter(FileChooser.ExtensionFilter f) {
        this.selectedFilter = f;
    }

    // STATIC NESTED CLASS =========

    public static final class Builder {
        
        private final List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
        
        private Path initialDirectory;
        
        private FileChooser.ExtensionFilter defaultFilter;
        
        private String title;
        
        private String description;

        // BUILD =======
        
        public final FileChooserSpec build() {
            return new FileChooserSpec(
                initialDirectory,
                filters, 
                defaultFilter, 
                title, description
            );
        }

        // SETTERS =============
        
        public final Builder setInitialDirectory(Path initialDirectory) {
            // Clearing with null is allowed and gives an empty Optional from getInitialDirectory.
            if(initialDirectory == null) {
                this.initialDirectory = null;
            } else {
                // A path that is not a directory (a file, or a path that does not exist) is
                // replaced by its parent. For example, keys/a.jks becomes keys, and a root with no
                // parent becomes null.
                if (!Files.isDirectory(initialDirectory)) {
                    initialDirectory = initialDirectory.getParent();
                }
                // If the parent does not exist either, no starting directory is kept; only one
                // parent step is tried.
                if (initialDirectory != null && !Files.exists(initialDirectory)) {
                    initialDirectory = null;
                }
                this.initialDirectory = initialDirectory;
            }
            return this;
        }
        
        public final Builder setDescription(String description) {
            this.description = description;
            return this;
        }
        
        public final Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public final Builder setDefaultFileType(CryptoKeyFileType type) {
            this.defaultFilter = FileFilters.createNamedFilter(type);
            return this;
        }

        public final Builder setNamedDefaultFileType(String label, CryptoKeyFileType type) {
            this.defaultFilter = FileFilters.createLabeledFilter(label, type);
            return this;
        }

        public final Builder addFilter(FileChooser.ExtensionFilter filter) {
            filters.add(filter);
            return this;
        }
        
        public final Builder addFileTypes(FileType... types) {
            // Each type becomes a named filter and is appended in argument order through
            // addFilter, after any filters already added.
            Stream.of(types).map(FileFilters::createNamedFilter)
                .forEachOrdered(this::addFilter);
            return this;
        }
    }
}
