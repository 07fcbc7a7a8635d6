/*
 * Static helpers for the portal screens. They turn JSON arrays into string lists, match host names
 * against exact or wildcard entries, and guess MIME types from URL extensions and filter them
 * against allow and deny lists. They also create a photo file and a camera intent that writes into
 * a given file, choose status bar icon contrast from a colour, and show or hide text views. The
 * methods share no state, and looksLikeDownloadable combines guessMimeType with matchesMimeTypes.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class PortalUtil {

    public static ArrayList<String> toStringArrayList(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // toString turns elements that are not strings into text, so numbers and nested
            // objects come back in their JSON form.
            strings.add(array.get(i).toString());
        }
        return strings;
    }

    public static boolean domainMatches(@Nullable String domain, @Nullable String test) {
        if (domain == null || test == null) {
            return false;
        }
        // A leading asterisk turns the entry into a suffix match: "*.b.c" matches "a.b.c" but not
        // "b.c", while "*b.c" also matches "xb.c". Without the asterisk the names must be equal.
        boolean wildcardMatching = test.startsWith("*");
        if (wildcardMatching) {
            test = test.substring(1);
        }
        if (wildcardMatching && domain.endsWith(test)) {
            return true;
        } else if (!wildcardMatching && domain.equals(test)) {
            return true;
        }
        return false;
    }

    public static boolean domainMatches(@Nullable String domain, @NonNull ArrayList<String> whitelist) {
        if (domain == null) {
            return false;
        }
        for (String test : whitelist) {
            if (domainMatches(domain, test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param url URL to get the MIME type for
     * @return MIME type if it could be determined or null if not
     */
    public static @Nullable String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Photo_" + timeStamp;
        // The pictures folder under app-specific external storage is created on demand, and mkdirs
        // returning false because the folder already exists is fine.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        //noinspection ResultOfMethodCallIgnored
        storageDir.mkdirs();
        // The timestamp only has a resolution of seconds, but createTempFile adds its own
        // generated part to the prefix, so each call yields a new empty file.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public static Intent createTakePhotoIntent(Context context, @NonNull File photoFile) throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a FileProvider declared with the package name plus
        // ".fileprovider"; the resulting content URI lets the camera app write the photo into
        // photoFile.
        Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        return intent;
    }

    /**
     * Sets the status bar color of the given activity
     *
     * @param activity The activity of the status bar
     * @param color The color to set
     */
    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        boolean lightStatusBar = isLight(color);

        int flags;
        View view = activity.getWindow().getDecorView();
        // The existing flags are read and only the light-status-bar bit is changed, so other
        // system UI settings survive.
        flags = view.getSystemUiVisibility();
        // A light bar background gets dark icons and a dark background gets light icons, which
        // keeps the icons readable.
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        view.setSystemUiVisibility(flags);

        activity.getWindow().setStatusBarColor(color);
    }

    public static boolean isLight(@ColorInt int color) {
        float red = Color.red(color) / 255.0f;
        float green = Color.green(color) / 255.0f;
        float blue = Color.blue(color) / 255.0f;
        float alpha = Color.alpha(color) / 255.0f;

        // Perceived brightness weights red, green and blue by 0.299, 0.587 and 0.114 and scales
        // them by alpha. Opaque grey 128 gives about 0.502 and counts as light; grey 127 gives
        // about 0.498 and a fully transparent colour gives 0, and both count as dark.
        double c = Math.sqrt((red * red * alpha) * 0.299 + (green * green * alpha) * 0.587 + (blue * blue * alpha) * 0.114);

        return c > 0.5;
    }

    public static final String[] allowedMimesToDownload = new String[]{"text/plain", "audio/*", "image/*", "video/*", "application/*", "!application/xhtml+xml"};

    /**
     * Looks like download if it matches a list of allowed MIME types
     *
     * It might be downloadable if all of this is true:
     *  - file has an extension
     *  - MIME type can be guessed from that extension
     *  - MIME type matches one in list of allowed mime types
     *
     * @param url The URL to check
     * @return Whether or not the url looks like a download
     */
    public static boolean looksLikeDownloadable(String url) {
        // A URL whose extension gives no known type yields null, which is rejected because
        // acceptEmpty is false here.
        return PortalUtil.matchesMimeTypes(guessMimeType(url), allowedMimesToDownload);
    }

    /**
     * Content matches if it matches a list of given mime types
     *
     * It matches if all of this is true:
     *  - MIME type is provided
     *  - MIME type matches one in list of allowed mime types
     *
     * @param mimeType The mime type to check for
     * @param allowedMimeTypes List of allowed mime types to match
     * @param acceptEmpty Whether or not the list accepts content without a mime type
     * @return whether or not the content matches the list of mime types
     */
    public static boolean matchesMimeTypes(@Nullable String mimeType, @NonNull String[] allowedMimeTypes, boolean acceptEmpty) {
        // A missing type, an empty list, or a list holding only an empty string skips matching and
        // returns acceptEmpty.
        if (mimeType == null || allowedMimeTypes.length == 0 || (allowedMimeTypes.length == 1 && allowedMimeTypes[0].equals(""))) {
            return acceptEmpty;
        }
        if (Objects.equals(mimeType, "*/*")) {
            return true;
        }
        String[] split = mimeType.split("/");
        String flatMimeType = split[0] + "/*";
        boolean matches = false;
        for (String allowedMimeType : allowedMimeTypes) {
            boolean negate = allowedMimeType.startsWith("!");
            if (negate) {
                allowedMimeType = allowedMimeType.substring(1);
            }
            if (Objects.equals(mimeType, allowedMimeType) || Objects.equals(flatMimeType, allowedMimeType)) {
                if (negate) {
                    return false;
                }
                matches = true;
            }
            if (acceptEmpty && Objects.equals(allowedMimeType, "")) {
                matches = true;
            }
            if (Objects.equals(allowedMimeType, "*/*")) {
                matches = true;
            }
        }
        return matches;
    }

    public static boolean matchesMimeTypes(@Nullable String mimeType, @NonNull String[] allowedMimeTypes) {
        return matchesMimeTypes(mimeType, allowedMimeTypes, false);
    }

    public static boolean setTextOrHide(Activity activity, int resId, String text) {
        TextView textView = activity.findViewById(resId);
        // Text made only of whitespace counts as empty, and the text is cleared so a hidden view
        // keeps no stale content.
        if (text == null || text.trim().equals("")) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        return true;
    }

    public static int getNicePermissionPhrase(String[] permissions) {
        boolean audio = false;
        boolean video = false;
        for (String p : permissions) {
            if (p.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                video = true;
            }
            if (p.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                audio = true;
            }
        }
        int content;
        if (audio && video) {
            content = R.string.permission_audio_and_video;
        } else if (audio) {
            content = R.string.permission_audio;
        } else if (video) {
            content = R.string.permission_video;
        } else {
            // When neither audio nor video is requested the result is 0, which is not a valid
            // resource id, so callers must check for it before looking up the string.
            content = 0;
        }
        return content;
    }

}
