/*
 * Coroutine exception handler that, on Android releases before P, hands each exception to the
 * uncaught-exception pre-handler obtained by reflectively calling Thread's static
 * getUncaughtExceptionPreHandler, passing the current thread. The Method is resolved once and
 * cached in a volatile field, so later exceptions skip the lookup.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import org.jetbrains.annotations.Nullable;

/** A dispatcher which retrieves the uncaught exception preHandler.
 */
public final class PreHandlerDispatcher extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds "this" until the reflective lookup has run, then the found method or null
    @Nullable
    private volatile Object _preHandler = this;

    public PreHandlerDispatcher() {
        super(CoroutineExceptionHandler.Key);
    }

    private Method getPreHandler() {
        var preHandler = _preHandler;

        // Holding this means no lookup has run yet; a cached null means it ran and found nothing
        // usable, and is returned without retrying.
        if (preHandler != this) {
            return (Method) preHandler;
        }

        Method method = null;

        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                method = null;
            }
        } catch (Throwable e) {}

        _preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        var method = getPreHandler();
        Object handler;
        try {
            handler = method == null ? null : method.invoke(null);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return;
        }

        // A null result, or any object that is not an UncaughtExceptionHandler, leaves the
        // exception unhandled here.
        if (handler instanceof Thread.UncaughtExceptionHandler) {
            ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), exception);
        }
    }
}
