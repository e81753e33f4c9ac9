package app.meta.reflect;

import app.base.ReflectOwner;

/**
 * Adds function modifier flags on top of the callable and owner contracts.
 */
public interface ReflectFunction extends ReflectCallable, ReflectOwner {
    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    boolean isSuspend();
}
