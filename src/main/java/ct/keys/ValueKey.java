/*
 * Base for keys whose equality and hash both come from the keyValue string. Keys of different
 * subclasses with equal strings compare equal.
 */
package ct.keys;

public abstract class ValueKey {

    public abstract String keyValue();

    @Override
    public int hashCode() {
        return keyValue().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ValueKey) {
            return keyValue().equals(((ValueKey) o).keyValue());
        }
        return false;
    }

}
