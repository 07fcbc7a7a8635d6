/*
 * Opens a media or file picker for a WebView file chooser request and delivers the chosen URIs
 * through the Promise it extends. checkAndRun makes the instance the single static activeCall,
 * rejecting any earlier one. It then either starts the picker or asks for storage and camera
 * permissions. The activity must forward its permission result to onRequestPermissionsResult,
 * which starts the picker anyway. buildIntent picks intents by SDK level and accepted types, and
 * onActivityResult must receive the activity result; it resolves activeCall with the URIs, or with
 * null. Finishing either way clears activeCall through onFinish.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import digital.layers.Portal.PortalUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaChooserAction extends Promise implements Promise.FinishHandler {
	/**
	 * Used here both as the activity request code and as the permission request code; it differs
	 * from PermissionAction.REQUEST_CODE, which is 31.
	 */
	final public static int REQUEST_CODE = 30;
	/**
	 * Maximum number of items offered in multiple mode; single mode always uses 1.
	 */
	final public static int LIMIT_SELECTABLE = 30;

	/**
	 * Only one chooser can be pending at a time; the static callbacks act on this instance, and
	 * while it is null their results are ignored.
	 */
	private static MediaChooserAction activeCall = null;
	private final WebChromeClient.FileChooserParams mFileChooserParams;
	private final Activity mCtx;
	/**
	 * Content URI the camera writes to; set only by buildCameraIntent and returned by
	 * onActivityResult when no other result is present.
	 */
	private Uri mTempUri;

	public MediaChooserAction(Activity ctx, WebChromeClient.FileChooserParams params) {
		mCtx = ctx;
		mFileChooserParams = params;

		// Registering itself means activeCall is cleared as soon as this promise resolves or
		// rejects.
		addFinishHandler(this);
	}

	@Override
	public void onFinish(Promise p, boolean success, Object result) {
		if (activeCall == this) {
			activeCall = null;
		}
	}

	public void startPicker() {
		// A failure while building or launching, such as no activity handling the intent, rejects
		// the promise instead of propagating, and that also clears activeCall.
		try {
			Intent i = buildIntent();
			mCtx.startActivityForResult(i, REQUEST_CODE);
		} catch (Exception e) {
			reject(e);
		}
	}

	private Uri createTempImageFile() {
		// The name is IMG_, then the local time formatted as yyyyMMdd_HHmmss, then .jpg.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String name = "IMG_" + sdf.format(new Date()) + ".jpg";

		File basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(basePath, name);
		// The authority must match a FileProvider the app declares whose paths cover the public
		// Pictures directory, otherwise getUriForFile throws IllegalArgumentException; the file
		// itself is not created here.
		String authority = mCtx.getPackageName() + ".fileprovider";
		return FileProvider.getUriForFile(mCtx, authority, file);
	}

	public Intent buildIntent() {
		// Cleared so that a camera URI from an earlier build is not taken as the result when this
		// build adds no camera intent.
		mTempUri = null;
		int maxSelectable = 1;
		if (mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
			maxSelectable = LIMIT_SELECTABLE;
		}
		String[] acceptTypes = mFileChooserParams.getAcceptTypes();
		List<Intent> intentList = new ArrayList<>();
		Boolean acceptAny = false;

		// A single empty accept type is treated as accepting anything; buildFileChooserIntent
		// makes the same check to skip its MIME filter.
		if (acceptTypes.length == 1 && acceptTypes[0].isEmpty()) {
			acceptAny = true;
		}

		var acceptImage = PortalUtil.matchesMimeTypes("image/*", acceptTypes, true);
		var acceptVideo = PortalUtil.matchesMimeTypes("video/*", acceptTypes, true);
		var useCamera = hasPermissions(mCtx, Manifest.permission.CAMERA);
		// Below Android 11 exactly one intent is added: the Matisse gallery when a filter was
		// given and it accepts images or video, else the document picker.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			Intent matisse = buildMatisseIntent();
			if (!acceptAny && (acceptImage || acceptVideo) && matisse != null) {
				intentList.add(matisse);
			} else {
				intentList.add(buildFileChooserIntent(acceptTypes));
			}
		} else {
			// From Android 11 up to three intents are collected, and at least one always is: the
			// file chooser covers acceptAny or no media, and the visual picker covers the rest.
			// For example, image-only types with camera granted give the camera and image picker,
			// so a chooser is returned.
			if (acceptImage && useCamera) {
				intentList.add(buildCameraIntent());
			}

			if (acceptAny || !acceptImage && !acceptVideo) {
				intentList.add(buildFileChooserIntent(acceptTypes));
			}

			if (acceptImage || acceptVideo) {
				intentList.add(buildVisualMediaRequestIntent(maxSelectable, acceptImage, acceptVideo));
			}
		}

		// The chooser's base intent is empty, so only the EXTRA_INITIAL_INTENTS entries are
		// listed.
		if (intentList.size() > 1) {
			Intent chooseIntent = Intent.createChooser(new Intent(), "Continuar com:");
			chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
			return chooseIntent;
		} else {
			return intentList.get(0);
		}
	}

	private Intent buildMatisseIntent() {
		int maxSelectable = 1;
		if (mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
			maxSelectable = LIMIT_SELECTABLE;
		}

		String[] acceptTypes = mFileChooserParams.getAcceptTypes();
		var acceptVideo = PortalUtil.matchesMimeTypes("video/*", acceptTypes, true);
		var acceptImage = PortalUtil.matchesMimeTypes("image/*", acceptTypes, true);
		var useCamera = hasPermissions(mCtx, Manifest.permission.CAMERA);
		// Starts with all types and narrows to images or to video when only one of the two is
		// accepted.
		var mimeTypes = MimeType.ofAll();

		if (acceptImage && !acceptVideo) {
			mimeTypes = MimeType.ofImage();
		}
		if (acceptVideo && !acceptImage) {
			mimeTypes = MimeType.ofVideo();
		}

		// Returns null when no media is accepted; buildIntent then falls back to the document
		// picker.
		if (!acceptImage && !acceptVideo) {
			return null;
		}

		String authority = mCtx.getPackageName() + ".fileprovider";
		// The chained calls only record Matisse's selection settings; the returned intent carries
		// no extras, so MatisseActivity relies on this configuration just made.
		Matisse.from(mCtx)
				.choose(mimeTypes)
				.countable(maxSelectable > 1)
				.maxSelectable(maxSelectable)
				.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				.thumbnailScale(0.85f)
				.capture(useCamera)
				.captureStrategy(new CaptureStrategy(true, authority))
				.imageEngine(new GlideEngine());
		return new Intent(mCtx, MatisseActivity.class);
	}

	private Intent buildFileChooserIntent(final String[] acceptTypes) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");

		if (acceptTypes.length != 1 || !acceptTypes[0].isEmpty()) {
			intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
		}

		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mFileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
		return intent;
	}

	private Intent buildVisualMediaRequestIntent(int limit, boolean acceptImage, boolean acceptVideo) {

		PickVisualMediaRequest.Builder builder = new PickVisualMediaRequest.Builder();

		if (acceptImage && !acceptVideo) {
			builder = builder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
		} else if (acceptVideo && !acceptImage) {
			builder = builder.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE);
		} else {
			builder = builder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
		}

		// PickMultipleVisualMedia accepts only limits above 1, so single mode uses
		// PickVisualMedia.
		if (limit == 1) {
			return (new ActivityResultContracts.PickVisualMedia()).createIntent(mCtx, builder.build());
		} else {
			var contract = new ActivityResultContracts.PickMultipleVisualMedia(limit);
			return contract.createIntent(mCtx, builder.build());
		}
	}

	private Intent buildCameraIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Overwrites mTempUri, which onActivityResult returns if the result intent holds no URIs.
		mTempUri = createTempImageFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);
		return intent;
	}

	public static void onActivityResult(int resultCode, Intent intent) {
		// A result arriving with no pending chooser is dropped, for example after a newer request
		// rejected it.
		if (activeCall == null) {
			return;
		}
		Uri[] results = null;
		// Sources are tried in order and the first non-null wins: clip data (three picked items
		// give three URIs), the WebView parser, the camera URI, then Matisse's result. A non-OK
		// result code leaves results null, which still resolves rather than rejects.
		if (resultCode == Activity.RESULT_OK) {

			ClipData galleryClip = intent != null ? intent.getClipData() : null;
			if (galleryClip != null && galleryClip.getItemCount() > 0) {
				results = new Uri[galleryClip.getItemCount()];
				for (int i = 0; i < galleryClip.getItemCount(); i++) {
					results[i] = galleryClip.getItemAt(i).getUri();
				}
			}
			if (results == null) {
				results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
			}
			if (results == null && activeCall.mTempUri != null) {
				results = new Uri[]{activeCall.mTempUri};
			}

			if (results == null) {
				List<Uri> resultList = Matisse.obtainResult(intent);
				results = resultList.toArray(new Uri[resultList.size()]);
			}
		}

		activeCall.resolve(results);
	}

	public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
		if (activeCall == null) {
			return;
		}
		// The picker is started whether or not the permissions were granted
		activeCall.startPicker();

	}

	public boolean checkAndRun() {
		// The earlier request is rejected first; its onFinish clears activeCall, which is then set
		// to this one.
		if (activeCall != null) {
			activeCall.reject(new Exception("canceled by new request"));
		}
		activeCall = this;

		String[] permissions = new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
		};

		if (hasPermissions(mCtx, permissions)) {
			startPicker();
		} else {
			ActivityCompat.requestPermissions(mCtx, permissions, REQUEST_CODE);
		}

		// Always true, whether the picker started or a permission prompt is pending.
		return true;
	}

	// Check if permission is granted or not.
	public static boolean hasPermissions(Context context, String... permissions) {
		// A null context, a null permission array or an empty one counts as granted; any single
		// permission not granted returns false.
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
}
