/*
 * Creates ResultCallback lists whose loader parameter type is Void, which fits the null that
 * reload() passes.
 */
package app.tasks;

/**
 * Makes the empty lists that the list loaders fill.
 */
public final class TaskListFactory {

    private TaskListFactory() {
    }

    public static <T> ResultCallback<T, Void> create() {
        return new ResultCallback<>();
    }
}
