/*
 * Holds the values read from an Adobe APP14 segment under four tag ids, with display names for
 * each. An AdobeJpegDescriptor is attached at construction, so descriptions are available as soon
 * as values are set.
 */
package jpeg.metadata2;

import java.util.HashMap;

import com.drew.metadata.Directory;

/**
 * Describes a tags specific to Adobe JPEG images, as read from the APP14 segment.
 * <p/>
 *
 */
public class AdobeJpegDirectory extends Directory
{
    public static final int TAG_DCT_ENCODE_VERSION = 0x0000;
    public static final int TAG_APP14_FLAGS_0 = 0x0001;
    public static final int TAG_APP14_FLAGS_1 = 0x0002;
    public static final int TAG_COLOR_TRANSFORM = 0x0003;

    @Override
    public String getName()
    {
        return "Adobe JPEG";
    }

    @Override
    protected HashMap getTagNameMap()
    {
        return tagNameMap;
    }

    public AdobeJpegDirectory()
    {
        this.setDescriptor(new AdobeJpegDescriptor(this));
    }

    /**
     * Shared by every instance and filled once in the static block below.
     */
    private static final HashMap tagNameMap = new HashMap();

    static
    {
        tagNameMap.put(TAG_DCT_ENCODE_VERSION, "DCT Encode Version");
        tagNameMap.put(TAG_APP14_FLAGS_0, "Flags 0");
        tagNameMap.put(TAG_APP14_FLAGS_1, "Flags 1");
        tagNameMap.put(TAG_COLOR_TRANSFORM, "Color Transform");
    }
}
