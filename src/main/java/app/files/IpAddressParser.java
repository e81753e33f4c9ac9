package app.files;

/**
 * Parses dotted IPv4 text into four bytes, most significant first. It accepts one to four parts,
 * and the last part fills all remaining bytes. Any other input gives null.
 */
public abstract class IpAddressParser
{
    public static boolean isIpAddress(String address)
    {
        if (parseIpAddress(address) == null)
            return false;
        return true;
    }

    public static byte[] parseIpAddress(String address)
    {
        // A null address throws NullPointerException.
        if (address.length() == 0)
            return null;

        byte[] addressBytes = new byte[4];

        // See if there is an IP V4 address.
        String[] byteStrings = address.split("\\.", -1);

        // The -1 limit keeps trailing empty parts, so "1.2.3." has four parts and fails to parse.
        try
        {
            int byteCount = byteStrings.length;
            int byteNum = 0;
            long addressLong;

            // Check for IP V4 address.
            switch (byteCount)
            {
                // One number is the whole 32-bit address: "3232235777" gives 192.168.1.1.
                case 1:

                    addressLong = Long.parseLong(byteStrings[0]);
                    if (addressLong < 0 || addressLong > 4294967295L)
                        return null;

                    addressBytes[0] = (byte)((addressLong >> 24) & 0xFF);
                    addressBytes[1] = (byte)(((addressLong & 0xFFFFFF) >> 16) & 0xFF);
                    addressBytes[2] = (byte)(((addressLong & 0xFFFF) >> 8) & 0xFF);
                    addressBytes[3] = (byte)(addressLong & 0xFF);
                    break;

                // "a.b": b fills the low 24 bits, so "10.65537" gives 10.1.0.1.
                case 2:
                    addressLong = Integer.parseInt(byteStrings[0]);
                    if (addressLong < 0 || addressLong > 0xFF)
                        return null;

                    addressBytes[0] = (byte)(addressLong & 0xFF);
                    addressLong = Integer.parseInt(byteStrings[1]);
                    if (addressLong < 0 || addressLong > 0xFFFFFF)
                        return null;

                    addressBytes[1] = (byte)((addressLong >> 16) & 0xFF);
                    addressBytes[2] = (byte)(((addressLong & 0xFFFF) >> 8) & 0xFF);
                    addressBytes[3] = (byte)(addressLong & 0xFF);
                    break;

                // "a.b.c": c fills the low 16 bits, so "192.168.257" gives 192.168.1.1.
                case 3:

                    for (byteNum = 0; byteNum < 2; byteNum++)
                    {
                        addressLong = Integer.parseInt(byteStrings[byteNum]);
                        if (addressLong < 0 || addressLong > 0xFF)
                            return null;
                        addressBytes[byteNum] = (byte)(addressLong & 0xFF);
                    }

                    addressLong = Integer.parseInt(byteStrings[2]);
                    if (addressLong < 0 || addressLong > 0xFFFF)
                        return null;

                    addressBytes[2] = (byte)((addressLong >> 8) & 0xFF);
                    addressBytes[3] = (byte)(addressLong & 0xFF);
                    break;

                case 4:
                    for (byteNum = 0; byteNum < 4; byteNum++)
                    {
                        addressLong = Integer.parseInt(byteStrings[byteNum]);
                        if (addressLong < 0 || addressLong > 0xFF)
                            return null;
                        addressBytes[byteNum] = (byte)(addressLong & 0xFF);
                    }
                    break;
                default:
                    return null;
            }
        }
        catch (NumberFormatException ex)
        {
            return null;
        }

        return addressBytes;
    }


}
