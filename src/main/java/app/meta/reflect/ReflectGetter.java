/*
 * Readable property that is also a no-argument Function0, exposing its accessor as a nested
 * function type.
 */
package app.meta.reflect;

import kotlin.jvm.functions.Function0;

public interface ReflectGetter extends ReflectProperty, Function0 {
    ReflectDelegate getAccessor();
    Object get();

    public interface ReflectDelegate extends ReflectFunction, Function0 {

    }
}
