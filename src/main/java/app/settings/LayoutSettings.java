/*
 * Groups display and behaviour limits as JavaFX properties that views can bind to: row and column
 * caps, font and tab size, scroll speed, text wrapping, auto save, retry count, timeout, page size
 * and history length. The constructor wraps each positional argument in a new property. Every
 * getter, setter and property accessor then works on that same object. No setter checks ranges, so
 * zero or negative numbers are stored as given.
 */
package app.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

public final class LayoutSettings
{
  /**
   * The row and column limits are handed out as IntegerProperty, while tabSize and several others
   * further down come back as the concrete SimpleIntegerProperty type.
   */
  public final IntegerProperty              maxRowsProperty()         { return maxRows; }
  public final IntegerProperty              maxColumnsProperty()      { return maxColumns; }

  private final IntegerProperty             maxRows;
  private final IntegerProperty             maxColumns;
  private final SimpleIntegerProperty       fontSize;
  private final SimpleIntegerProperty       tabSize;
  private final SimpleIntegerProperty       scrollSpeed;
  private final BooleanProperty             wrapText;
  private final BooleanProperty             autoSave;
  private final SimpleIntegerProperty       retryCount;
  private final SimpleIntegerProperty       timeoutSeconds;
  private final SimpleIntegerProperty       pageSize;
  private final SimpleIntegerProperty       maxHistory;
  /**
   * fontSize has a getter and this property but no setter, so it is changed through
   * fontSizeProperty().set or through a binding.
   */
  public final IntegerProperty              fontSizeProperty()        { return fontSize; }

  public final int getFontSize() { return fontSize.get(); }
  public final int getMaxRows() { return maxRows.get(); }
  /**
   * As with every setter here, a value equal to the current one fires no change event, and a
   * property that has been bound throws a RuntimeException on set.
   */
  public final void setMaxRows(int value) { maxRows.set(value); }
  public final int getMaxColumns() { return maxColumns.get(); }
  public final void setMaxColumns(int value) { maxColumns.set(value); }


    /**
     * All eleven parameters are positional and eight of them are int. Swapping two of the ints,
     * say tabSize and scrollSpeed, still compiles but stores each value in the other property. The
     * tenth argument, pageSize_, lands in pageSize.
     */
    public LayoutSettings(int maxRows,
            int maxColumns,
            int fontSize,
            int tabSize,
            int scrollSpeed,
            boolean wrapText,
            boolean autoSave,
            int retryCount,
            int timeoutSeconds,
            int pageSize_,
            int maxHistory)
    {
        super();
        this.maxRows = new SimpleIntegerProperty(maxRows);
        this.maxColumns = new SimpleIntegerProperty(maxColumns);
        this.fontSize = new SimpleIntegerProperty(fontSize);
        this.tabSize = new SimpleIntegerProperty(tabSize);
        this.scrollSpeed = new SimpleIntegerProperty(scrollSpeed);
        this.wrapText = new SimpleBooleanProperty(wrapText);
        this.autoSave = new SimpleBooleanProperty(autoSave);
        this.retryCount = new SimpleIntegerProperty(retryCount);
        this.timeoutSeconds = new SimpleIntegerProperty(timeoutSeconds);
        this.pageSize = new SimpleIntegerProperty(pageSize_);
        this.maxHistory = new SimpleIntegerProperty(maxHistory);
    }
    /**
     * @return the tabSize
     */
    public final int getTabSize()
    {
      return tabSize.get();
    }
    /**
     * @param tabSize the tabSize to set
     */
    public final void setTabSize(int tabSize)
    {
      this.tabSize.set(tabSize);
    }
    /**
     * @return the scrollSpeed
     */
    public final int getScrollSpeed()
    {
      return scrollSpeed.get();
    }
    /**
     * @param scrollSpeed the scrollSpeed to set
     */
    public final void setScrollSpeed(int scrollSpeed)
    {
      this.scrollSpeed.set(scrollSpeed);
    }
    /**
     * @return the wrapText
     */
    public final boolean isWrapText()
    {
      return wrapText.get();
    }
    /**
     * @param wrapText the wrapText to set
     */
    public final void setWrapText(boolean wrapText)
    {
      this.wrapText.set(wrapText);
    }
    /**
     * @return the autoSave
     */
    public final boolean isAutoSave()
    {
      return autoSave.get();
    }
    /**
     * @param autoSave the autoSave to set
     */
    public final void setAutoSave(boolean autoSave)
    {
      this.autoSave.set(autoSave);
    }
    /**
     * @return the retryCount
     */
    public final int getRetryCount()
    {
      return retryCount.get();
    }
    /**
     * @param retryCount the retryCount to set
     */
    public final void setRetryCount(int retryCount)
    {
      this.retryCount.set(retryCount);
    }
    /**
     * @return the timeoutSeconds
     */
    public final int getTimeoutSeconds()
    {
      return timeoutSeconds.get();
    }
    /**
     * @param timeoutSeconds the timeoutSeconds to set
     */
    public final void setTimeoutSeconds(int timeoutSeconds)
    {
      this.timeoutSeconds.set(timeoutSeconds);
    }
    /**
     * @return the pageSize
     */
    public final int getPageSize()
    {
      return pageSize.get();
    }
    /**
     * @param pageSize the pageSize to set
     */
    public final void setPageSize(int pageSize)
    {
      this.pageSize.set(pageSize);
    }
    /**
     * @return the maxHistory
     */
    public final int getMaxHistory()
    {
      return maxHistory.get();
    }
    /**
     * @param maxHistoryEntries the maxHistory to set
     */
    public final void setMaxHistory(int maxHistoryEntries)
    {
      // The parameter name differs from the field, but this writes the same maxHistory property
      // that getMaxHistory and maxHistoryProperty return.
      this.maxHistory.set(maxHistoryEntries);
    }

    /**
     * Returning the property itself lets callers bind to it or listen to it; a change made through
     * it is seen at once by getTabSize.
     */
    public final SimpleIntegerProperty tabSizeProperty()
    {
      return tabSize;
    }

    public final SimpleIntegerProperty scrollSpeedProperty()
    {
      return scrollSpeed;
    }

    public final BooleanProperty wrapTextProperty()
    {
      return wrapText;
    }

    public final BooleanProperty autoSaveProperty()
    {
      return autoSave;
    }

    public final SimpleIntegerProperty retryCountProperty()
    {
      return retryCount;
    }

    public final SimpleIntegerProperty timeoutSecondsProperty()
    {
      return timeoutSeconds;
    }

    public final SimpleIntegerProperty pageSizeProperty()
    {
      return pageSize;
    }

    public final SimpleIntegerProperty maxHistoryProperty()
    {
      return maxHistory;
    }
}
