/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.galvabex.epicknight;

public class LocalClipboardManager {
	
}
