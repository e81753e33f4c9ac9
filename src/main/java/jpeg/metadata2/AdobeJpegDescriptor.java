/*
 * Turns the values held in an AdobeJpegDirectory into display text. It handles the encode version
 * and color transform tags itself and leaves the two flag tags to the base class.
 */
package jpeg.metadata2;

import com.drew.metadata.TagDescriptor;

/**
 * Provides human-readable string versions of the tags stored in a AdobeJpegDirectory.
 * <p/>
 *
 */
public class AdobeJpegDescriptor extends TagDescriptor {


    public AdobeJpegDescriptor(AdobeJpegDirectory directory)
    {
        super(directory);
    }

    @Override
    public String getDescription(int tagType)
    {
        switch (tagType) {
            case AdobeJpegDirectory.TAG_DCT_ENCODE_VERSION:
                return this.describeDctEncodeVersion();
            case AdobeJpegDirectory.TAG_COLOR_TRANSFORM:
                return this.describeColorTransform();
            default:
                return super.getDescription(tagType);
        }
    }

    private String describeDctEncodeVersion()
    {
        Integer value = ((AdobeJpegDirectory) this._directory).getInteger(AdobeJpegDirectory.TAG_DCT_ENCODE_VERSION);
        // Returns null when the tag was never set; otherwise the number in decimal, so 100 becomes
        // "100".
        if ( value == null) return null;
        else return value == 100 ? "100" : Integer.toString(value);
    }

    private String describeColorTransform()
    {
        // Indexed from 0: a stored 0 reads as the unknown text, 1 as YCbCr, and 2 as YCCK.
        return this.getIndexedDescription(AdobeJpegDirectory.TAG_COLOR_TRANSFORM, "Unknown (RGB or CMYK)", "YCbCr", "YCCK");
    }
}
