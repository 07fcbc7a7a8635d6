/*
 * Fetches a portal's web archive through an OkHttp client with a 70 MiB disk cache under the app's
 * data directory. getCached asks only the cache, while getUpdated asks the network and allows 30
 * seconds of staleness. WebArchiveLoader runs both in turn on a background thread, loads each
 * archive and reports through a delegate. Portal URLs that don't already name a .webarchive file
 * get portal.webarchive appended. A new load() cancels the previous loader at that loader's next
 * checkpoint.
 */
package digital.layers.Portal.WebArchive;

import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

public class WebArchiveStore
{
    public final static String TAG = "WebArchiveStore";

    private static final String WebArchiveRelativeLocation = "portal.webarchive";

    /**
     * Seconds a cached response may be past expiry and still answer getUpdated, per the HTTP
     * max-stale directive.
     */
    private static final int CACHE_MAX_STALE_NETWORK = 30;
    private static final int CACHE_STORAGE_SIZE = 70 * 1024 * 1024;
    private final OkHttpClient mClient;
    private WebArchiveLoader current;

    public WebArchiveStore(Context context)
    {
        File cacheDir = new File(context.getCacheDir(), "portals");
        File dataDir = new File(context.getDataDir(), "portals");

        Log.i(TAG, dataDir.getAbsolutePath());

        // Disk-backed okhttp cache; the network interceptor passes responses through unchanged
        mClient = new OkHttpClient.Builder()
            .cache(new Cache(dataDir, CACHE_STORAGE_SIZE))
            .addNetworkInterceptor(chain -> {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse
                    .newBuilder()
                    .build();
            })
            .addInterceptor(BrotliInterceptor.INSTANCE)
            .build();
    }

    /**
     * Example: a path of /p or /p/ becomes /p/portal.webarchive on the same protocol, host and
     * port, and a path ending in .webarchive is used as is. A malformed result gives null, which
     * both fetchers return as no archive.
     */
    private URL buildWebArchiveURL(URL portal)
    {
        // if it contains exactly the .webarchive file, return that
        String portalPath = portal.getPath();
        if (portalPath.endsWith(".webarchive")) {
            return portal;
        }

        // otherwise, build cached webarchive URL
        try {
            String filePath = portal.getFile();
            String suffix = filePath.endsWith("/") ? "" : "/";

            return new URL(
                portal.getProtocol(),
                portal.getHost(),
                portal.getPort(),
                filePath + suffix + WebArchiveRelativeLocation,
                null
            );
        } catch(Exception e) {
            return null;
        }
    }

    public WebArchive getCached(URL portal)
    {
        URL webarchiveUrl = buildWebArchiveURL(portal);
        if (webarchiveUrl == null) {
            return null;
        }

        Log.i(TAG, "getCached: " + webarchiveUrl);

        Request request = new Request.Builder()
            .cacheControl(CacheControl.FORCE_CACHE)
            .url(webarchiveUrl)
            .build();

        try {
            Response response = mClient.newCall(request).execute();
            // With FORCE_CACHE, OkHttp answers 504 when the cache cannot serve the request without
            // the network.
            if (response.code() == HTTP_GATEWAY_TIMEOUT) {
                // no cached version
                response.close();
                return null;
            }
            if (!validResponse(response)) {
                return null;
            }

            // The archive keeps the open body stream, and its load() reads and closes it.
            return new WebArchive(response.body().byteStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public WebArchive getUpdated(URL portal)
    {
        URL webarchiveUrl = buildWebArchiveURL(portal);
        if (webarchiveUrl == null) {
            return null;
        }

        Log.i(TAG, "getUpdated: " + webarchiveUrl);

        String headerValue = "max-stale=" + CACHE_MAX_STALE_NETWORK;
        Request request = new Request.Builder()
            .header("Cache-Control", headerValue)
            .url(webarchiveUrl)
            .build();

        try {
            Response response = mClient.newCall(request).execute();

            // Detect if is from cache
            Response networkResponse = response.networkResponse();
            // networkResponse is null when the cache alone answered, and a revalidated copy comes
            // back as a 304, which is not successful. Both count as no new version.
            boolean updatedResponse = (networkResponse != null && networkResponse.isSuccessful());

            // no new version
            if (!updatedResponse) {
                response.close();
                return null;
            }
            if (!validResponse(networkResponse)) {
                return null;
            }

            // The body is read from response, because the network response carries no body of its
            // own.
            return new WebArchive(response.body().byteStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Callbacks run on the loader's background thread, in order: didReceiveVersion or
     * didMissCachedVersion for the cache, then optionally a version from the network, then
     * didFailProvisioning if neither produced a loaded archive.
     */
    public interface WebArchiveLoaderDelegate
    {
        void didMissCachedVersion();
        void didReceiveVersion(WebArchive archive);
        void didReceiveNewVersion(WebArchive archive);
        void didFailProvisioning();
    }

    public class WebArchiveLoader implements Runnable
    {
        private final URL portal;
        private final WebArchiveLoaderDelegate delegate;
        private boolean canceled = false;
        private Request ongoingRequest;

        WebArchiveLoader(URL portal, WebArchiveLoaderDelegate delegate)
        {
            // A null delegate throws an Error at construction, so run never has to check it.
            if (delegate == null) {
                throw new Error("Must pass in a valid delegate for WebArchiveLoaderDelegate");
            }

            this.portal = portal;
            this.delegate = delegate;
        }

        public void cancel()
        {
            // Cancellation is only checked between steps, so a fetch or delegate call already
            // under way still finishes.
            this.canceled = true;
        }

        /**
         * Examples: a cache hit plus an unchanged network copy gives one didReceiveVersion. A
         * cache miss plus a network copy gives didMissCachedVersion then didReceiveVersion. Both
         * missing gives didMissCachedVersion then didFailProvisioning.
         */
        @Override
        public void run()
        {
            // try in order:
            // - use cached version whenever possible
            // - then look for a newer network version

            // 1. find for cached version
            WebArchive cached = getCached(portal);
            if (canceled) {
                return;
            }

            // an archive that fails to load counts as no version
            if (cached != null && !cached.load()) {
                cached = null;
            }
            if (cached != null) {
                this.delegate.didReceiveVersion(cached);
            } else {
                this.delegate.didMissCachedVersion();
            }

            // 2. find for network version
            // load as cached version, if no such version present -> issue didReceiveVersion
            // otherwise didReceiveNewVersion
            WebArchive updated = getUpdated(portal);
            if (canceled) {
                return;
            }

            if (updated != null && !updated.load()) {
                updated = null;
            }
            if (updated != null) {
                if (cached == null) {
                    // fetch of first version
                    this.delegate.didReceiveVersion(updated);
                } else {
                    // version update
                    this.delegate.didReceiveNewVersion(updated);
                }
            }

            if (canceled) {
                return;
            }

            // return error when both network and cached version request failed
            if (cached == null && updated == null) {
                this.delegate.didFailProvisioning();
            }
        }
    }

    public WebArchiveLoader load(URL portal, WebArchiveLoaderDelegate delegate)
    {
        // Cancel past loads, if any
        if (this.current != null) {
            this.current.cancel();
        }

        // Each call starts a new thread, and the returned loader lets the caller cancel it
        // directly.
        this.current = new WebArchiveLoader(portal, delegate);

        // run the load on a background thread
        new Thread(this.current).start();

        return this.current;
    }

    private boolean validResponse(Response response)
    {
        // todo
        return true;
    }
}
