/*
 * Boolean.getBoolean reads the property on each call and is true only for the text true, in any
 * case.
 */
package ct.app;

/**
 * Demo (screen-recording) mode: adds developer menu items and demo helpers, no splash screen.
 * Off unless started with {@code -Dkafkio.demo=true}; it gates nothing else.
 */
public final class DemoDetector {

    private DemoDetector() {
    }

    public static boolean isDemo() {
        return Boolean.getBoolean("kafkio.demo");
    }
}
