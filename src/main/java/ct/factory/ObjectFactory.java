/*
 * Creates objects reflectively through the first public constructor whose parameters accept the
 * given arguments. The dialog variants create the dialog the same way and then set its owner
 * window, which for a node comes from ButtonFactory.getWindow.
 */
package ct.factory;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

/**
 * Creates views (and dialogs owned by a window) through the public constructor that takes the
 * given arguments.
 */
public class ObjectFactory {

    public <T> T create(Class<T> type, Object... args) {
        // getConstructors has no defined order, so when several constructors accept the same
        // arguments, which one is used is not fixed.
        for (Constructor<?> constructor : type.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    return type.cast(constructor.newInstance(args));
                } catch (InvocationTargetException e) {
                    // The constructor's own exception is unwrapped, so the cause shows the real
                    // failure.
                    throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + type.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " takes " + Arrays.toString(args));
    }

    public <T extends Dialog<?>> T create(Window owner, Class<T> type, Object... args) {
        T dialog = create(type, args);
        // initOwner has to run before the dialog is shown, so the owner is set right after
        // creation.
        dialog.initOwner(owner);
        return dialog;
    }

    public <T extends Dialog<?>> T create(Node owner, Class<T> type, Object... args) {
        return create(ButtonFactory.getWindow(owner), type, args);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any non-primitive parameter. Otherwise primitive parameters are
            // checked through their wrapper class, so an Integer argument fits an int parameter.
            if (args[i] == null ? types[i].isPrimitive() : !Primitives.wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
