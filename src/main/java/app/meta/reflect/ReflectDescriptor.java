/*
 * Classifier that is also a Kotlin declaration container and annotated element, adding full and
 * short names and a sameAs comparison.
 */
package app.meta.reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KDeclarationContainer;

public interface ReflectDescriptor extends KDeclarationContainer, KAnnotatedElement, KClassifier {
    String getFullName();
    String getShortName();
    boolean sameAs(Object other);
    @Override
    public int hashCode();
 }
