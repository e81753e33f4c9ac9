/*
 * Callable-member contract on top of Kotlin's KAnnotatedElement: two ways to invoke (varargs or a
 * map), plus queries about signature, visibility and modifiers.
 */
package app.meta.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;

public interface ReflectCallable extends KAnnotatedElement {
    Object call(Object... args);
    Object callBy(Map args);
    String getName();
    List getParameters();
    ReflectType getReturnType();
    List getTypeParameters();
    ReflectVisibility getVisibility();
    boolean isAbstract();
    boolean isFinal();
    boolean isOpen();
}
