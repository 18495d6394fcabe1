/*
 * Checked exception that MessagingSystem.send throws when no user is logged in.
 */
package com.selsania.util;

public class NoValidUserExcpetion extends Exception {
	private static final long serialVersionUID = 1L;
}
