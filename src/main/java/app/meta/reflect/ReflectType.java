/*
 * Type description giving its type arguments, its Kotlin classifier and whether it is marked
 * nullable.
 */
package app.meta.reflect;

import java.util.List;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

public interface ReflectType extends KAnnotatedElement {
    List getArguments();
    KClassifier getClassifier();
    boolean isMarkedNullable();
}
