package com.brabevex.kafkio.gui.preferences.memorystick;

import app.filecopy.FileCopyOrReplace;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class MemoryStickResult {

    /**
     * The view model's own file list as passed in, carrying the overwrite flags chosen in the
     * dialog.
     */
    private final List<FileCopyOrReplace> files;
}
