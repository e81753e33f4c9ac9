package app.meta.reflect;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends ReflectAnnotatedElement {
    Object call(Object... args);
    /**
     * callBy takes a raw Map, so argument keys and values are unchecked here.
     */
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
