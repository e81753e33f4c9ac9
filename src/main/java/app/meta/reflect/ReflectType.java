package app.meta.reflect;

import java.util.List;

public interface ReflectType extends ReflectAnnotatedElement {
    /**
     * A raw list of type arguments; its element type is not fixed here.
     */
    List getArguments();
    ReflectClassifier getClassifier();
    boolean isMarkedNullable();
}
