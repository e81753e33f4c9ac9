/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.alrinex.fileexplorer.nbt;

public abstract class NbtBase {
}
