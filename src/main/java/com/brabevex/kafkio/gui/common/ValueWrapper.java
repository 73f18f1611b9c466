/*
 * Abstract holder of one final value, given once by the subclass constructor and read through the
 * generated getValue.
 */
package com.brabevex.kafkio.gui.common;

import lombok.Getter;

/**
 * Holds one value, typically a column enum constant.
 */
@Getter
public abstract class ValueWrapper<E> {

	private final E value;

	protected ValueWrapper(E value) {
		this.value = value;
	}
}
