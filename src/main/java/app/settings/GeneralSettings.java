/*
 * Keeps application-wide preferences, each wrapped in its own JavaFX property so the UI can bind
 * to it: language, theme, toolbar and line-number flags, a poll interval, a thread count and an
 * exit-confirmation flag. The constructor takes every value positionally and wraps it. After that,
 * the getters, setters and property accessors read and write those same property objects. A
 * TableSettings instance is created alongside and handed out as is.
 */
package app.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import com.brabevex.common.javafx.logic.l10n.Language;

import ct.theme.Theme;

import com.brabevex.common.javafx.gui.controls.table.TableSettings;

public class GeneralSettings
{
    /**
     * @return the language
     */
    public final Language getLanguage()
    {
        return language.get();
    }

    public final ObjectProperty<Language> languageProperty()
    {
        return language;
    }

    /**
     * @param language the language to set
     */
    public final void setLanguage(Language language)
    {
        // Setting a value fires change listeners only when it differs from the current one, and a
        // property bound elsewhere rejects set with a RuntimeException.
        this.language.set(language);
    }

    /**
     * @return the showToolbar
     */
    public final boolean isShowToolbar()
    {
        return showToolbar.get();
    }

    /**
     * @param showToolbar the showToolbar to set
     */
    public final void setShowToolbar(boolean showToolbar)
    {
        this.showToolbar.set(showToolbar);
    }

    public final BooleanProperty showToolbarProperty()
    {
        return showToolbar;
    }

    /**
     * @return the poll interval
     */
    public final int getPollIntervalMs()
    {
        return pollIntervalMs.get();
    }

    /**
     * @return the maxThreads
     */
    public final int getMaxThreads()
    {
        // No setter or property accessor is exposed for maxThreads, so this returns the value
        // passed to the constructor.
        return maxThreads.get();
    }

    public final void setPollIntervalMs(int value)
    {
        pollIntervalMs.set(value);
    }

    public final IntegerProperty pollIntervalMsProperty()
    {
        return pollIntervalMs;
    }

    private final ObjectProperty<Language> language;
    private final BooleanProperty       showToolbar;
    private final IntegerProperty       pollIntervalMs;
    private final IntegerProperty       maxThreads;
    private final ObjectProperty<Theme> theme;
    private final BooleanProperty       showLineNumbers;
    private final SimpleBooleanProperty confirmOnExit;
    /**
     * Built in the field initializer rather than from a constructor argument, so each instance
     * starts with a fresh TableSettings, and getTableSettings returns that one instance every
     * time.
     */
    private final TableSettings         tableSettings = new TableSettings();

    public GeneralSettings(final Language language,
            final boolean showToolbar,
            final int pollIntervalMs,
            final int maxThreads,
            final Theme theme,
            final boolean showLineNumbers,
            final boolean confirmOnExit)
    {
        // A null language or theme is accepted; the matching getter then returns null.
        this.language = new SimpleObjectProperty<>(language);
        this.showToolbar = new SimpleBooleanProperty(showToolbar);
        this.pollIntervalMs = new SimpleIntegerProperty(pollIntervalMs);
        this.maxThreads = new SimpleIntegerProperty(maxThreads);
        this.theme = new SimpleObjectProperty<>(theme);
        this.showLineNumbers = new SimpleBooleanProperty(showLineNumbers);
        this.confirmOnExit = new SimpleBooleanProperty(confirmOnExit);
    }

    /**
     * Get the value of theme
     *
     * @return the value of theme
     */
    public final Theme getTheme()
    {
        return theme.get();
    }

    public final void setTheme(Theme theme)
    {
        this.theme.set(theme);
    }

    public final ObjectProperty<Theme> themeProperty()
    {
        return theme;
    }

    public final boolean isShowLineNumbers()
    {
        return showLineNumbers.get();
    }

    public final BooleanProperty showLineNumbersProperty()
    {
        return showLineNumbers;
    }

    public final void setShowLineNumbers(boolean showLineNumbers)
    {
        this.showLineNumbers.set(showLineNumbers);
    }

    public final TableSettings getTableSettings()
    {
        return tableSettings;
    }

    /**
     * Whether info buttons and texts are shown; the same flag as showLineNumbers.
     */
    public final BooleanProperty showInfoProperty()
    {
        // Because the same object is returned, a control bound here and one bound through
        // showLineNumbersProperty observe and change a single value.
        return showLineNumbers;
    }

    public final BooleanProperty confirmOnExitProperty()
    {
        // confirmOnExit has no plain getter or setter, so callers read and write it through this
        // property.
        return confirmOnExit;
    }
  }
