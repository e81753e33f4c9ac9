package app.crash;

import W0.g_2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

import q1.B_2;

/** A dispatcher which retrieves the uncaught exception preHandler.
 */
public final class PreHandlerDispatcher extends W0.a_2 implements B_2 {
    // Holds "this" until the reflective lookup has run, then the found method or null
    @Nullable
    private volatile Object _preHandler = this;

    public PreHandlerDispatcher() {
        super(B_2.m);
    }

    private Method getPreHandler() {
        var preHandler = _preHandler;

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
    public void P(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        var method = getPreHandler();
        var handler = method == null ? null : method.invoke(null);

        if (handler instanceof Thread.UncaughtExceptionHandler) {
            ((Thread.UncaughtExceptionHandler) handler).uncaughtException(Thread.currentThread(), exception);
        }
    }
}
