package com.brabevex.kafkio.gui;

/**
 * Base of the view models; it adds nothing of its own.
 */
public abstract class BaseViewModel {
}
