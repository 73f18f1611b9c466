package app.registry;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.StructuredTaskScope;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BatchRunner<T> {
    /**
     * A private record to hold metadata about each task.
     * Storing the index helps to preserve ordering or match results to tasks later if needed.
     */
    private record TaskResult(int index, Object value, Throwable error) {
    }

    /**
     * Runs the given list of tasks (as {@link Callable}s) in parallel,
     * limiting concurrency to {@code maxConcurrency} using a semaphore.
     * Returns a {@code List<T>} of results in the *same order* as the
     * corresponding tasks, though tasks may execute out of order.
     *
     * @param tasks          The list of {@link Callable} tasks to execute.
     * @param maxConcurrency The maximum number of tasks allowed to run simultaneously.
     * @return A list of results of the successful tasks, in task order. Failed tasks
     * are logged and left out of the returned list.
     * @throws InterruptedException If the thread is interrupted.
     */
    private static <T> List<T> runWithConcurrency(List<Callable<T>> tasks,
                                                  int maxConcurrency) throws InterruptedException {

        if (tasks == null || tasks.isEmpty()) {
            return List.of();
        }

        if (maxConcurrency <= 0) {
            throw new IllegalArgumentException("maxConcurrency must be > 0");
        }

        // Create a semaphore to enforce concurrency limit
        var semaphore = new Semaphore(maxConcurrency);

        // We'll store TaskResult objects so we can preserve the order later
        var results = new ArrayList<TaskResult>(tasks.size());

        try (var scope = StructuredTaskScope.open()) {
            // Store subtask handles so we can retrieve values after scope.join()
            var subtasks = new ArrayList<StructuredTaskScope.Subtask<TaskResult>>();

            // 1) Fork each task with concurrency limit applied
            for (int i = 0; i < tasks.size(); i++) {
                final int index = i;
                var callable = tasks.get(index);

                // Each task gets its own subtask at once, but only maxConcurrency of them can hold
                // a permit and run their callable at the same time; the others wait in acquire.
                var subtask = scope.fork(() -> {
                    // Acquire a permit before running
                    semaphore.acquire();
                    // Acquire stays outside the try, so an interrupted acquire never releases a
                    // permit it did not take.
                    try {
                        // Any Throwable from the callable is returned inside a TaskResult, so the
                        // subtask itself completes normally instead of failing the scope.
                        var result = callable.call();
                        return new TaskResult(index, result, null);
                    } catch (Throwable t) {
                        // If a task fails outright, record its error
                        // (We still have a TaskResult so we can preserve order info)
                        return new TaskResult(index, null, t);
                    } finally {
                        // Always release the permit
                        semaphore.release();
                    }
                });

                subtasks.add(subtask);
            }

            // 2) Wait for all tasks to complete
            scope.join();

            // 3) Collect the TaskResults
            for (var subtask : subtasks) {
                try {
                    // get() throws for a subtask that did not complete successfully; that task is
                    // logged and dropped.
                    results.add(subtask.get());
                } catch (Exception e) {
                    // In case a subtask was cancelled or threw
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Sort by index so results is in the *same order* as the tasks
        results.sort(Comparator.comparingInt(tr -> tr.index));

        // Convert back to the final List<T>
        var finalResults = new ArrayList<T>(tasks.size());
        for (var tr : results) {
            // Skipping failures means the returned list can be shorter than tasks, so positions no
            // longer match task indexes.
            if (tr.error != null) {
                // Failed tasks are logged and skipped
                log.error("Task {} failed: {}", tr.index, tr.error.getMessage(), tr.error);
                continue;
            }
            // tr.value is a T because the callable returns T
            @SuppressWarnings("unchecked")
            T val = (T) tr.value;
            finalResults.add(val);
        }

        return finalResults;
    }

    /**
     * Splits the items into partitions of {@code sizeOfPartition}, applies {@code task}
     * to each partition in parallel (at most {@code partitionParallelism} at a time)
     * and combines the partition results with {@code combiner}.
     *
     * <p>Partitions whose task fails are logged and left out of the combined result.</p>
     *
     * @return The combined result, the task's result for an empty collection,
     * or {@code null} if no partition produced a result or the thread was interrupted.
     */
    public static <R, I> R partitionCalls(final Collection<I> itemsCollection,
                                          final int sizeOfPartition,
                                          final int partitionParallelism,
                                          final Function<Collection<I>, R> task,
                                          final BiFunction<R, R, R> combiner) {
        // An empty collection runs the task once on that collection, unlike the null returned when
        // every partition fails.
        if (itemsCollection.isEmpty()) {
            return task.apply(itemsCollection);
        }

        // Iterables.partition requires sizeOfPartition > 0, and the last partition may be smaller:
        // 450 items with size 200 give 200, 200 and 50.
        final var partitionsList = Lists.newArrayList(Iterables.partition(itemsCollection, sizeOfPartition));
        final var tasks = partitionsList.stream()
                .map(partition -> (Callable<R>) () -> task.apply(partition))
                .toList();

        BatchRunner<R> runner = new BatchRunner<>();
        try {
            // The combiner is applied left to right in partition order, and an
            // IllegalArgumentException for partitionParallelism <= 0 is not caught here.
            final var result = runner.runWithConcurrency(tasks, partitionParallelism)
                    .stream()
                    .reduce(combiner::apply);

            if (result.isPresent()) {
                return result.get();
            } else {
                log.warn(
                        "No result from partitionCalls, there may be an underlying issue. partitionsList size: {},"
                                + " task size: {}",
                        describeSize(partitionsList),
                        describeSize(tasks)
                );
                return null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            log.error("Thread was interrupted while waiting for partitionCalls: {}. "
                    + "Returning null.", e.getMessage(), e);
            return null;
        }
    }

    private static String describeSize(final Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        return String.valueOf(collection.size());
    }

    public static <R, I> R reducePartitions(final Collection<I> itemsCollection,
                                            final Function<Collection<I>, R> task,
                                            final BiFunction<R, R, R> combiner) {
        if (itemsCollection.isEmpty()) {
            return task.apply(itemsCollection);
        }

        // Partitions run sequentially on the calling thread in fixed groups of 200.
        final var partitions = Iterables.partition(itemsCollection, 200);
        R result = null;

        for (final var partition : partitions) {
            R partitionResult = task.apply(partition);
            // Null serves as the "no result yet" marker, so a partition returning null makes the
            // next partition's result replace, not combine with, the earlier ones.
            result = (result == null) ? partitionResult : combiner.apply(result, partitionResult);
        }

        return result;
    }
}
