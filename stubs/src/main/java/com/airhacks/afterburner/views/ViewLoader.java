// A small stand-in for afterburner.fx's ViewLoader, which no served afterburner.fx version has
// (1.7.0 is the newest): loads the FXML named after a view's class, beside it, with the view as
// controller, after filling its jakarta.inject @Inject fields from afterburner's Injector.
package com.airhacks.afterburner.views;

import com.airhacks.afterburner.injection.Injector;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

public final class ViewLoader {

    private final Object view;
    private final FXMLLoader loader = new FXMLLoader();

    private ViewLoader(Object view) {
        this.view = view;
        loader.setLocation(view.getClass().getResource(view.getClass().getSimpleName() + ".fxml"));
        loader.setController(view);
    }

    public static ViewLoader view(Object view) {
        return new ViewLoader(view);
    }

    public ViewLoader root(Object root) {
        loader.setRoot(root);
        return this;
    }

    public ViewLoader load() {
        for (Class<?> c = view.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(view, Injector.instantiateModelOrService(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot inject " + field, e);
                    }
                }
            }
        }
        try {
            loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load " + loader.getLocation(), e);
        }
        return this;
    }

    public void setAsDialogPane(Dialog<?> dialog) {
        dialog.setDialogPane(loader.<DialogPane>getRoot());
    }
}
