/*
 * Callable that is also a Kotlin Function, adding boolean modifier queries.
 */
package app.meta.reflect;

import kotlin.Function;

public interface ReflectFunction extends ReflectCallable, Function {
    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    boolean isSuspend();
}
