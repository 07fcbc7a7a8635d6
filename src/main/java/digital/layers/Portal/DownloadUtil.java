/*
 * Saves a resource, given either as a network URL or as a data: URI, into the device's Downloads
 * collection and reports the outcome through notifications and a toast. Both downloadFile
 * (blocking) and startDownload (background) follow the same steps: try to parse the string as a
 * data URI, pick a MIME type and file name, ask getDownloadedFileAccordinglyToApiVersion for a
 * destination, then copy from getInputStream into it in 64 KiB chunks. Network reads use a client
 * derived from one shared base client whose cookie jar reads the WebView's cookies, so downloads
 * carry the page's session. On API 28 and below the destination is a plain file that has to be
 * wrapped through a FileProvider before another app can open it; on later versions it is a
 * MediaStore entry.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.github.ooxi.jdatauri.DataUri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * Request code passed to PendingIntent.getActivity for every "open the downloaded file"
     * intent, both in notifyDownloadDone and in startDownload.
     */
    public static final int OPEN_FROM_NOTIFICATION_REQUEST_CODE = 80;
    /**
     * Base client with a 30 s connect timeout, a 120 s read timeout and redirects followed on both
     * HTTP and HTTPS. Per-download clients come from newBuilder, so they keep these settings and
     * the WebView cookie jar.
     */
    private static final OkHttpClient BASE_HTTP_CLIENT = new OkHttpClient.Builder()
        .cookieJar(WebViewCookieJar.INSTANCE)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build();

    /**
     * A new client is built for each download because the interceptor keeps referer state between
     * hops. It is a network interceptor, so it runs once per redirect hop. If A redirects to B,
     * the request to A carries the caller's referer and the request to B carries A's URL.
     */
    private static OkHttpClient buildDownloadClient(@Nullable String referer, @Nullable String userAgent) {
        // Mutable holder that the lambda can update, because a captured local would have to be
        // effectively final.
        AtomicReference<String> currentReferer = new AtomicReference<>(referer);
        return BASE_HTTP_CLIENT.newBuilder()
            .addNetworkInterceptor(chain -> {
                Request originalRequest = chain.request();
                Request.Builder builder = originalRequest.newBuilder();
                // header() replaces any value already on the request, such as OkHttp's default
                // User-Agent. Null or empty values leave the request as it was built.
                if (userAgent != null && !userAgent.isEmpty()) {
                    builder.header("User-Agent", userAgent);
                }
                String refererHeader = currentReferer.get();
                if (refererHeader != null && !refererHeader.isEmpty()) {
                    builder.header("Referer", refererHeader);
                }
                Request request = builder.build();
                Response response = chain.proceed(request);
                // Set only after proceed, so the new value applies to the next hop of the redirect
                // chain and not to the current one.
                currentReferer.set(originalRequest.url().toString());
                return response;
            })
            .build();
    }

    /**
     * Runs the request synchronously on the calling thread. It returns null on a non-2xx status or
     * a missing body, and closes the response first so its connection is released. On success the
     * caller owns the returned stream.
     */
    private static InputStream openNetworkDownloadStream(String url, @Nullable String referer, @Nullable String userAgent) throws IOException {
        OkHttpClient client = buildDownloadClient(referer, userAgent);
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }

        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            return null;
        }

        // Overrides close so that closing the stream also closes the Response. The finally block
        // releases the response even when closing the buffer throws.
        return new BufferedInputStream(body.byteStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    response.close();
                }
            }
        };
    }

    /**
     * Destination of a download. outputStream is null when the destination could not be opened.
     * uri is null on Android 10+ when the MediaStore insert returned nothing.
     */
    static class DownloadedFile {
        OutputStream outputStream;
        Uri uri;

        DownloadedFile(Uri uri, OutputStream outputStream) {
            this.outputStream = outputStream;
            this.uri = uri;
        }
    }

    /**
     * Returns a file in the given directory that does not exist yet, appending "(n)" to the base name if needed
     *
     * @param fileName the filename
     * @param directory the directory where the file will be stored
     */
    private static File getUniqueFileName(String fileName, File directory) {
        // Keep only the last path segment so the file stays in the given directory
        fileName = new File(fileName).getName();
        // Generate a unique file name
        String[] fileNameParts = fileName.split("\\.(?=[^\\.]+$)"); // Split file name and extension
        // The regex splits only at the last dot: "report.tar.gz" gives "report.tar" and "gz",
        // while "README" gives a single part and no extension.
        String baseFileName = fileNameParts[0];
        String extension = fileNameParts.length > 1 ? "." + fileNameParts[1] : "";

        // Check for duplicates and generate the unique file name
        int counter = 0;
        File uniqueFile = new File(directory, fileName);
        String newFileName = fileName;
        // Only checks existence and does not create the file. Example: if "a.pdf" and "a(1).pdf"
        // exist, the loop returns "a(2).pdf".
        while (uniqueFile.exists()) {
            counter++;
            newFileName = baseFileName + "(" + counter + ")" + extension;
            uniqueFile = new File(directory, newFileName);
        }

        return uniqueFile;
    }

    /**
     * On API 26+ it registers the "download_channel" channel on every call. Re-registering an
     * existing id does not reset importance the user changed. The builder's PRIORITY_DEFAULT
     * applies only below API 26, where channels don't exist.
     */
    public static NotificationCompat.Builder createDownloadNotificationBuilder(Activity activity, String filename) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("download_channel", "Download de arquivo", importance);
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        return new NotificationCompat.Builder(activity, "download_channel")
                .setSmallIcon(R.drawable.ic_cloud_download)
                .setContentTitle(filename)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Posting again with the same id replaces the shown notification. startDownload relies on this
     * to turn its progress notification into a success or failure one.
     */
    public static void notify(int notificationId, NotificationCompat.Builder builder, Activity activity) {
        Log.i("DOWNLOAD_NOTIFICATION", notificationId + " " + builder);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.notify(notificationId, builder.build());
    }

    public static void cancelNotification(int notificationId, Activity activity) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        notificationManager.cancel(notificationId);
    }

    /**
     * Chooses the destination by API level. On Android 10+ it inserts a MediaStore Downloads row
     * and opens a stream on it; below that it opens a uniquely named file in the public Downloads
     * directory. A DownloadedFile is returned even on failure, with a null stream that callers
     * must check.
     */
    private static DownloadedFile getDownloadedFileAccordinglyToApiVersion(Activity activity, @NonNull String responseUri, @Nullable String filename) {
        // Handle the downloaded file according to the file manager mechanism based on the Android API version
        OutputStream outputStream;
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // Android 10+
            ContentValues contentValues = new ContentValues();
            Uri responseUriParsed = Uri.parse(responseUri);
            // For a data: URI the row records "local" instead of the whole encoded payload as its
            // download and referer URI.
            if (UriUtil.isDataUri(responseUriParsed)) {
                responseUri = "local";
            }
            contentValues.put(MediaStore.Downloads.DOWNLOAD_URI, responseUri);
            contentValues.put(MediaStore.Downloads.REFERER_URI, responseUri);
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            ContentResolver resolver = activity.getContentResolver();
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            try {
                if (uri != null) {
                    outputStream = resolver.openOutputStream(uri);
                } else {
                    outputStream = null;
                }
            } catch (FileNotFoundException | IllegalStateException ex) {
                ex.printStackTrace();
                outputStream = null;
            }
        } else {
            File file = getUniqueFileName(filename, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

            uri = Uri.fromFile(file);

            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                outputStream = null;
            }
        }

        return new DownloadedFile(uri, outputStream);
    }

    @Nullable
    public static Uri downloadFile(Activity activity, @NonNull String responseUri, @Nullable String filename) {
        return downloadFile(activity, responseUri, filename, null, null);
    }

    @Nullable
    public static Uri downloadFile(Activity activity, @NonNull String responseUri, @Nullable String filename, @Nullable String referer, @Nullable String userAgent) {
        // Takes the extension from the last path segment, e.g. ".../docs/report.pdf" gives "pdf".
        String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(responseUri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromUrl);
        DataUri dataUri = null;
        try {
            // Parsing fails for anything that is not a data URI. The exception is swallowed and a
            // null dataUri then means "download over the network".
            dataUri = DataUri.parse(responseUri, Charset.defaultCharset());
        } catch (Exception ignored) {
        }

        if (dataUri != null) {
            mimeType = dataUri.getMime();
            // For data URIs the caller's filename is replaced by the URI's own filename, which may
            // be null and then falls through to the default name below.
            filename = dataUri.getFilename();
            extensionFromUrl = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        if (filename == null) {
            // E.g. extension "pdf" at 1234 ms gives "file-1234.pdf".
            filename = getDefaultFileName(extensionFromUrl);
        }

        // The destination is created before the source is opened.
        DownloadedFile downloadedFile = getDownloadedFileAccordinglyToApiVersion(
            activity, responseUri, filename
        );

        // try-with-resources closes the input, and for network downloads also the HTTP response.
        // The output is not a resource here and is closed in finally.
        try (InputStream inputStream = getInputStream(responseUri, dataUri, referer, userAgent)) {
            // Returning here still runs the finally block, which closes any opened output.
            if (inputStream == null || downloadedFile.outputStream == null) {
                return null;
            }

            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                downloadedFile.outputStream.write(buffer, 0, bytesRead);
            }
            return downloadedFile.uri;
        } catch (IOException e) {
            Log.w(TAG, "downloadFile failed", e);
            return null;
        } finally {
            if (downloadedFile.outputStream != null) {
                try {
                    downloadedFile.outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Data URI bytes are already decoded in memory. Otherwise it opens a network stream, which may
     * be null.
     */
    private static InputStream getInputStream(String responseUri, DataUri dataUri, @Nullable String referer, @Nullable String userAgent) throws IOException {
        if (dataUri != null) {
            return new ByteArrayInputStream(dataUri.getData());
        }
        return openNetworkDownloadStream(responseUri, referer, userAgent);
    }

    /**
     * Posts a "download complete" notification whose tap opens the file with ACTION_VIEW and read
     * permission, and shows a Toast, so it needs a thread with a Looper. Its notification id is
     * random, so it does not replace an earlier progress notification.
     */
    public static void notifyDownloadDone(Activity activity, Uri uri, String mimeType, String filename) {
        Uri uriToOpen;
        // File URIs must be shared through the FileProvider
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File fileToOpen = new File(uri.getPath());
            uriToOpen = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", fileToOpen);
        } else {
            uriToOpen = uri;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriToOpen, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            activity, OPEN_FROM_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = createDownloadNotificationBuilder(activity, filename);
        // nextInt's upper bound is exclusive, so ids fall in 1000–9999.
        int downloadDoneNotificationId = ThreadLocalRandom.current().nextInt(1000, 10000);
        builder.setProgress(0, 0, false)
            .setContentText(activity.getString(R.string.download_success_notification))
            .setContentIntent(pendingIntent);
        notify(downloadDoneNotificationId, builder, activity);

        Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_SHORT)
            .show();
    }

    /**
     * "pdf" at 1234 ms gives "file-1234.pdf"; with no extension the name is "file-1234".
     */
    public static String getDefaultFileName(String extensionFromUrl) {
        long currentTimeMillis = System.currentTimeMillis();
        return "file-" + currentTimeMillis + (extensionFromUrl != null ? "." + extensionFromUrl : "");
    }

    public static void startDownload(Activity activity, @NonNull String responseUri, @Nullable String filename) {
        startDownload(activity, responseUri, filename, null, null);
    }

    /**
     * Returns at once; the work runs on a new single-thread executor. It shows an indeterminate
     * progress notification, then updates that same id to failure from the worker thread, or to
     * success from the main thread via a Handler.
     */
    public static void startDownload(Activity activity, @NonNull String responseUri, @Nullable String filename, @Nullable String referer, @Nullable String userAgent) {
        // Used in the success handling case bellow and in the error handling too
        AtomicBoolean success = new AtomicBoolean(true);
        Executors.newSingleThreadExecutor().execute(() -> {
            // Local copy, since a lambda cannot reassign the captured parameter.
            String fileName = filename;
            String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(responseUri);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromUrl);
            DataUri dataUri = null;
            try {
                dataUri = DataUri.parse(responseUri, Charset.defaultCharset());
            } catch (Exception ignored) {
            }

            if (dataUri != null) {
                mimeType = dataUri.getMime();
                fileName = dataUri.getFilename();
                extensionFromUrl = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            // Effectively final copy for the success handler below
            String resolvedMimeType = mimeType;

            if (fileName == null) {
                fileName = getDefaultFileName(extensionFromUrl);
            }

            NotificationCompat.Builder builder = createDownloadNotificationBuilder(activity, fileName);
            // One random id is reused for every update of this download.
            int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);
            builder.setContentText(activity.getString(R.string.downloading_file))
                .setProgress(0, 0, true);
            DownloadUtil.notify(notificationId, builder, activity);

            DownloadedFile downloadedFile = DownloadUtil.getDownloadedFileAccordinglyToApiVersion(
                activity, responseUri, fileName
            );

            // Main-thread handler for the success UI, which includes a Toast.
            final Handler handler = new Handler(Looper.getMainLooper());

            try (InputStream inputStream = getInputStream(responseUri, dataUri, referer, userAgent)) {
                if (inputStream != null && downloadedFile.outputStream != null) {
                    byte[] buffer = new byte[64 * 1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        downloadedFile.outputStream.write(buffer, 0, bytesRead);
                    }
                } else {
                    // Reached when the HTTP call was non-2xx, had no body, or the destination
                    // could not be opened.
                    success.set(false);
                }
            } catch (IOException e) {
                Log.w(TAG, "startDownload failed", e);
                success.set(false);
                builder.setProgress(0, 0, false)
                    .setContentText(activity.getString(R.string.download_failed));
                DownloadUtil.notify(notificationId, builder, activity);
                // Returns early after the failure notification; finally still closes the output
                // first.
                return;
            } finally {
                if (downloadedFile.outputStream != null) {
                    try {
                        downloadedFile.outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Reached after a full copy or after the null-stream branch above.
            if (!success.get()) {
                // Notify the failure
                builder.setProgress(0, 0, false)
                    .setContentText(activity.getString(R.string.download_failed));
                DownloadUtil.notify(notificationId, builder, activity);
            } else {
                // Notify the success
                handler.post(() -> {
                    // Check if the process has succeeded
                    if (!success.get()) {
                        return;
                    }

                    Uri previewUri;
                    // File URIs must be shared through the FileProvider
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        File file = new File(downloadedFile.uri.getPath());
                        previewUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    } else {
                        previewUri = downloadedFile.uri;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(previewUri, resolvedMimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                        activity, OPEN_FROM_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE
                    );

                    // Notifies that the file is available on downloads folder
                    builder.setProgress(0, 0, false)
                        .setContentText(activity.getString(R.string.download_success_notification))
                        .setContentIntent(pendingIntent);

                    // Same notificationId, so the progress notification is replaced by the success
                    // one.
                    DownloadUtil.notify(notificationId, builder, activity);

                    // Shows the toast
                    Toast.makeText(activity, activity.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Read-only bridge to the WebView cookie store. saveFromResponse discards cookies, so
     * Set-Cookie headers from downloads never reach CookieManager.
     */
    private static final class WebViewCookieJar implements CookieJar {
        static final WebViewCookieJar INSTANCE = new WebViewCookieJar();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // CookieManager returns a "name=value; name2=value2" string. Each part is trimmed and
            // parsed against the request URL. Empty parts are skipped and parts Cookie.parse
            // rejects (null) are dropped, e.g. "a=1; ; b=2" gives cookies a and b.
            String cookieHeader = CookieManager.getInstance().getCookie(url.toString());
            if (cookieHeader == null || cookieHeader.isEmpty()) {
                return Collections.emptyList();
            }
            List<Cookie> cookies = new ArrayList<>();
            for (String part : cookieHeader.split(";")) {
                String cookieString = part.trim();
                if (cookieString.isEmpty()) {
                    continue;
                }
                Cookie parsed = Cookie.parse(url, cookieString);
                if (parsed != null) {
                    cookies.add(parsed);
                }
            }
            return cookies;
        }
    }
}
