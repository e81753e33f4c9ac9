/*
 * Describes a selectable media stream whose lookups take an int argument, plus MediaStreams
 * helpers whose isHidden and isDefault return false for every stream.
 */
package app.model;

public interface MediaStream {

    boolean isEnabled();
    MediaSource getSource();
    int getIndex();
    String getLabel(int len);

    MediaStream getChild(int len);
    String getTitle();
    boolean isAvailable(int len);
    boolean isInline();

    static abstract class MediaStreams {

        public static boolean isHidden(MediaStream stream) {
            return false;
        }

        public static boolean isDefault(MediaStream stream) {
            return false;
        }

    }
}
