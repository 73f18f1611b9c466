/*
 * A mutable bean of two text fields; Lombok generates each field's getter and setter.
 */
package com.brabevex.common.models.callhome;

import lombok.Getter;
import lombok.Setter;

/**
 * The update server's answer: name and version of the latest release.
 */
@Getter
@Setter
public class CallHomeVersion {
	private String name;
	private String version;
}
