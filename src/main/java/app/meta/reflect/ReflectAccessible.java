/*
 * Joins ReflectGetter and ReflectProperty into one type without adding members.
 */
package app.meta.reflect;

public interface ReflectAccessible extends ReflectGetter, ReflectProperty {
}
