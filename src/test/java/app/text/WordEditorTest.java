/*
 * Checks one case of capitalizing with WordEditor.capitalizeWord and the text and caret it
 * returns.
 */
package app.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabevex.common.javafx.model.util.ResultingStringState;

import org.junit.jupiter.api.Test;

/** WordEditor: a casing change reaches the word after the caret only and leaves a {placeholder}'s case. */
class WordEditorTest {

    @Test
    void capitalizeKeepsPlaceholderCase() {
        // From caret 3 in "say wORLD{nAme} NOW" only "wORLD" becomes "World", and "{nAme}" and
        // "NOW" stay as they are; the caret ends at 15, the length of "say World{nAme}" (3 + 1 + 5
        // + 6).
        assertEquals(new ResultingStringState(15, "say World{nAme} NOW"), WordEditor.capitalizeWord(3, "say wORLD{nAme} NOW"));
    }
}
