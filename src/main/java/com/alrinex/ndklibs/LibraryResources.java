/*
 * Final class with no members; its private constructor prevents instantiation.
 */
package com.alrinex.ndklibs;

public final class LibraryResources {
	private LibraryResources() {
	}
}
