/*
 * Provides an observable list of paths over a private ArrayList. ModifiableObservableListBase
 * turns add, remove and set into calls to doAdd, doRemove and doSet and reports each change to
 * listeners.
 */
package ct.pathlist;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * Observed, modifiable list of paths.
 */
public final class PathList
        extends ModifiableObservableListBase<Path>
{
    private final List<Path> paths;

    private PathList(List<Path> paths)
    {
        // Copies again, so a PathList never shares storage with the list given to copyOf.
        this.paths = new ArrayList<>(paths);
    }

    @Override
    public final int size()
    {
        return paths.size();
    }

    public static PathList copyOf(List<Path> paths)
    {
        return new PathList(new ArrayList<>(paths));
    }

    @Override
    protected final Path doRemove(int index)
    {
        return paths.remove(index);
    }

    @Override
    protected final Path doSet(int index, Path path)
    {
        return paths.set(index, path);
    }

    @Override
    protected final void doAdd(int index, Path path)
    {
        paths.add(index, path);
    }

    @Override
    public final Path get(int index)
    {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from the ArrayList.
        return paths.get(index);
    }
}
