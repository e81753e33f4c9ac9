package app.meta.reflect;

import app.function.ReflectMarker;

public interface ReflectGetter extends ReflectProperty, ReflectMarker {
    ReflectDelegate getAccessor();
    Object get();

    /**
     * The accessor is itself a function, so it also exposes the function modifier flags.
     */
    public interface ReflectDelegate extends ReflectFunction, ReflectMarker {

    }
}
