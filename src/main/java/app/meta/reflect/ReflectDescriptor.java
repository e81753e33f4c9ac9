package app.meta.reflect;

public interface ReflectDescriptor extends ReflectElement, ReflectAnnotatedElement, ReflectClassifier {
    String getFullName();
    String getShortName();
    boolean sameAs(Object other);
    /**
     * Redeclaring hashCode does not force implementers to override it; Object's version applies.
     */
    @Override
    public int hashCode();
 }
