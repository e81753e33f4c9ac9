package app.exif;

import java.util.HashMap;

/**
 * Describes tags specific to JFIF (JPEG) images.
 */
public class JfifDirectory extends w.a_2
{
    /** Tag 5 indicates the JFIF version. */
    public static final int TAG_JFIF_VERSION = 0x0005;

    /** Tag 7 indicates the JFIF resolution units. */
    public static final int TAG_JFIF_UNITS = 0x0007;

    /** Tag 8 indicates the JFIF image's X resolution. */
    public static final int TAG_JFIF_X_RESOLUTION = 0x0008;

    /** Tag 10 indicates the JFIF image's Y resolution. */
    public static final int TAG_JFIF_Y_RESOLUTION = 0x000A;

    /** Tag 12 indicates the JFIF image's thumbnail width in pixels. */
    public static final int TAG_JFIF_THUMBNAIL_WIDTH = 0x000C;

    /** Tag 13 indicates the JFIF image's thumbnail height in pixels. */
    public static final int TAG_JFIF_THUMBNAIL_HEIGHT = 0x000D;

    /**
     * Raw map from boxed tag id to display name. It is static, so every JfifDirectory returns this
     * same instance from n(), and any change to it shows in all of them.
     */
    protected static final HashMap tagNameMap = new HashMap();

    static
    {
        tagNameMap.put(TAG_JFIF_VERSION, "Version");
        tagNameMap.put(TAG_JFIF_UNITS, "Resolution Units");
        tagNameMap.put(TAG_JFIF_Y_RESOLUTION, "Y Resolution");
        tagNameMap.put(TAG_JFIF_X_RESOLUTION, "X Resolution");
        tagNameMap.put(TAG_JFIF_THUMBNAIL_WIDTH, "Thumbnail Width Pixels");
        tagNameMap.put(TAG_JFIF_THUMBNAIL_HEIGHT, "Thumbnail Height Pixels");
    }

    public JfifDirectory()
    {
        this.r(new JfifDescriptor(this));
    }

    @Override
    public String h()
    {
        return "JFIF";
    }

    @Override
    protected HashMap n()
    {
        return tagNameMap;
    }
}
