/*
 * Plain enum of four constants, with no fields or methods.
 */
package com.brabevex.kafkio.gui.cluster.acl.create;

/**
 * The form of the ACL create dialog, and so the kind of ACL entries it builds.
 */
public enum AclType {
	CUSTOM,
	CONSUMER,
	PRODUCER,
	STREAM_APP
}
