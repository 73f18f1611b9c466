package ct.serde;

/**
 * Holder for the serde role enum; it is never instantiated.
 */
public final class SerdeType {

    /** Which part of a record a serializer is for. */
    public enum SerdeRole { KEY, VALUE }

    private SerdeType() {
    }
}
