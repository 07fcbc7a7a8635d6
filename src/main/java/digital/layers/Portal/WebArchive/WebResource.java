/*
 * Reads one resource entry of a property-list web archive into four final fields: three text keys
 * read through getString, and the raw bytes taken from WebResourceData.
 */
package digital.layers.Portal.WebArchive;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class WebResource
{
    public final String URL;
    public final String MIMEType;
    public final String textEncodingName;
    public final byte[] data;

    public WebResource(NSObject object)
    {
        NSDictionary dict = (NSDictionary) object;
        this.URL = getString(dict, "WebResourceURL");
        this.MIMEType = getString(dict, "WebResourceMIMEType");
        this.textEncodingName = getString(dict, "WebResourceTextEncodingName");

        NSObject data = dict.objectForKey("WebResourceData");
        // A missing or non-data WebResourceData gives an empty array, not null, so callers can
        // read data.length without a check.
        this.data = data instanceof NSData ? ((NSData) data).bytes() : new byte[0];
    }

    // Text encoding is optional, so missing keys give null
    private static String getString(NSDictionary dict, String key)
    {
        NSObject value = dict.objectForKey(key);
        return value == null ? null : value.toString();
    }
}
