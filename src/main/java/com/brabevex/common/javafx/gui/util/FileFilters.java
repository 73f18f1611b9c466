/*
 * Builds JavaFX extension filters from file types. A named filter's description is the translated
 * "%0 file (%1)" pattern, filled with the type's name and its extensions joined by ", ". A labeled
 * filter uses the caller's text as its description instead.
 */
package com.brabevex.common.javafx.gui.util;

import com.brabevex.common.javafx.logic.l10n.Messages;
import ct.files.FileType;
import app.update.CryptoKeyFileType;
import javafx.stage.FileChooser;

public final class FileFilters {
    
    // STATIC INIT =======
    
    static {
        new FileChooser.ExtensionFilter(Messages.translate("Any file"), "*.*");
    }
    
    // STATIC METHODS =============
    
    public static FileChooser.ExtensionFilter createNamedFilter(FileType c) {
        // For extensions a and b, this gives "a, b" for the %1 slot.
        String extString = String.join(", ", c.getExtensions());
        String description = Messages.translate("%0 file (%1)", c.getName(), extString);
        return new FileChooser.ExtensionFilter(description, c.getExtensions());
    }

    public static FileChooser.ExtensionFilter createLabeledFilter(String label, CryptoKeyFileType c) {
        return new FileChooser.ExtensionFilter(label, c.getExtensions());
    }
}
