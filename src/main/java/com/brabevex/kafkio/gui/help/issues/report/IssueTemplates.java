/*
 * Holds the bug report and feature request texts that prefill the description, and a check for
 * whether the text is still blank or contains either one unedited.
 */
package com.brabevex.kafkio.gui.help.issues.report;

import com.brabevex.common.util.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class IssueTemplates {

    public static String bugReportTemplate = "Bug Report:\n\n" +
            "1. **Steps to Reproduce**: (List the actions you took)\n" +
            "2. **Expected Outcome**: (What you expected to happen)\n" +
            "3. **Actual Outcome**: (What actually happened, include any error messages)\n\n" +
            "Example: 'Clicked 'Save', expected confirmation, but nothing happened.'";

    public static String featureRequestTemplate = "Feature Request:\n\n" +
            "1. **Feature Overview**: (Briefly describe the feature)\n" +
            "2. **Problem It Solves**: (What problem does this address?)\n" +
            "3. **How It Should Work**: (Any specific details)\n\n" +
            "Example: 'Add a dark mode to reduce eye strain when using the app at night.'";

    /**
     * Built from the two fields' values when the class is initialised. Assigning new text to
     * either field later does not change this list.
     */
    public final static List<String> templates = Arrays.asList(bugReportTemplate, featureRequestTemplate);

    // Check if text is blank or contains one of the templates
    public static boolean isBlankOrTemplate(String text) {
        if (TextUtils.isBlank(text)) {
            return true;
        }
        for (String template : templates) {
            // The whole template must appear word for word. Changing any character inside it, even
            // just one placeholder, makes the text count as user content.
            if (text.contains(template)) {
                return true;
            }
        }
        return false;
    }
}
