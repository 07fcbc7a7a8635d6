/*
 * Parses a web archive property list from a file or a stream and indexes its main resource and
 * subresources by URL, for lookup by request URI. load() must succeed before the other methods
 * give results. Until then getUri and getMainWebResource return null, and the index that
 * getResource reads is unset.
 */
package digital.layers.Portal.WebArchive;

import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class WebArchive
{
    private static final String TAG = "WebArchive";
    private File file;
    /**
     * A stream is read and closed by the first load() attempt, whether or not parsing succeeds.
     */
    private InputStream stream;
    private NSDictionary dict;
    private boolean loaded = false;

    // resource index
    private HashMap<String, WebResource> resources;
    private WebResource main;

    public WebArchive(File file)
    {
        this.dict = null;
        this.file = file;
    }

    public WebArchive(InputStream stream)
    {
        this.dict = null;
        this.stream = stream;
    }

    public Uri getUri()
    {
        if (main == null) {
            return null;
        }
        return Uri.parse(main.URL);
    }

    public WebResource getMainWebResource()
    {
        return main;
    }

    /**
     * Repeat calls after a success return true without reparsing. Any Exception yields false,
     * including a root that is not a dictionary or a missing key while indexing. The Error for a
     * missing source is not an Exception, so it propagates.
     */
    public boolean load()
    {
        if (this.loaded) {
            return true;
        }

        try {
            long t0 = System.currentTimeMillis();

            if (this.file != null) {
                this.dict = (NSDictionary)PropertyListParser.parse(this.file);
            } else if (this.stream != null) {
                try (InputStream stream = this.stream) {
                    this.dict = (NSDictionary)PropertyListParser.parse(stream);
                }
            } else {
                throw new Error("No file or stream provided to parse WebArchive");
            }

            if (this.dict == null) {
                return false;
            }

            // Indexes data and initializes resources
            parse();

            long t1 = System.currentTimeMillis();
            Log.i(TAG, "load parsed file in " + (t1 - t0) + "ms");

            this.loaded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void parse()
    {
        if (this.dict == null) {
            throw new Error("Cannot index without Dictionary being loaded first");
        }

        // todo: check failure, handle error
        NSObject mainResource = this.dict.objectForKey("WebMainResource");
        this.main = new WebResource(mainResource);
        Log.i(TAG,"+ " + this.main.MIMEType + ": " + this.main.URL);

        this.resources = new HashMap<>();
        // The main resource is indexed first, so a subresource with the same URL replaces it in
        // the index while main still points to it.
        resources.put(this.main.URL, main);

        NSArray subResources = (NSArray)this.dict.objectForKey("WebSubresources");
        for (NSObject subResource : subResources.getArray()) {
            WebResource webResource = new WebResource(subResource);
            resources.put(webResource.URL, webResource);

            Log.i(TAG,"+ " + webResource.MIMEType + ": " + webResource.URL);
        }
    }

    /**
     * For a URI ending in a.css?v=2#top, the lookup tries ...a.css?v=2 and then ...a.css, and
     * returns null if neither is indexed.
     */
    public WebResource getResource(Uri uri)
    {
        // Remove hash always to try to find exact match first
        Uri cleanUri = uri.buildUpon().fragment(null).build();

        // Try to find resource with the exact uri
        WebResource resource = this.resources.get(cleanUri.toString());
        if (resource != null) {
            return resource;
        }

        // Remove query params if not found
        cleanUri = cleanUri.buildUpon().clearQuery().build();
        return this.resources.get(cleanUri.toString());
    }
}
