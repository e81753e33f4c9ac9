/*
 * Subtype of ReflectCallable for properties; declares no members of its own.
 */
package app.meta.reflect;

public interface ReflectProperty extends ReflectCallable {
}
