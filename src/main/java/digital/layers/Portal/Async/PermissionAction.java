/*
 * Asks the user for camera or microphone permissions, first through a DialogAction and then
 * through the system prompt, and resolves with the granted subset. buildDialog's positive action
 * calls askPermissions, which skips the system prompt when everything is already granted.
 * Otherwise it stores the instance as the static activeCall, and the activity must forward results
 * to onRequestPermissionsResult. Static helpers map between WebView resource names and Android
 * permissions and choose the dialog's title and icon.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import digital.layers.Portal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionAction extends Promise implements Promise.FinishHandler {
	private static PermissionAction activeCall = null;
	/**
	 * Differs from MediaChooserAction.REQUEST_CODE, which is 30 and also used for permission
	 * requests.
	 */
	final public static int REQUEST_CODE = 31;
	private final Activity mCtx;
	private final List<String> mPermissions;

	public PermissionAction(Activity ctx, List<String> permissions) {
		mCtx = ctx;
		mPermissions = permissions;
		// Clears activeCall once this promise finishes, whether resolved or rejected.
		addFinishHandler(this);
	}
	public PermissionAction(Activity ctx, String permission) {
		this(ctx, Collections.singletonList(permission));
	}

	/**
	 * Rejecting the dialog rejects this promise with the same error; accepting it moves on to the
	 * system permission request.
	 */
	public DialogAction buildDialog() {
		return (DialogAction)(new DialogAction<String>())
				.setMessage(mCtx.getTitle() + mCtx.getString(R.string.request_permissions))
				.setType(DialogAction.Type.PermissionRequest)
				.setIcon(getIconForPermissions(mPermissions))
				.setTitle(mCtx.getString(getPhraseForPermissions(mPermissions)))
				.setNegativeAction(mCtx.getString(R.string.deny))
				.setPositiveAction(mCtx.getString(R.string.allow))
				.addRejectHandler((p, e) -> reject(e))
				.addResolveHandler((p, o) -> askPermissions());
	}

	@Override
	public void onFinish(Promise p, boolean success, Object result) {
		if (activeCall == this) {
			activeCall = null;
		}
	}

	public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
		if (activeCall == null) {
			return;
		}
		List<String> allowedPermissions = new ArrayList<>();
		// Permissions granted before the prompt were not asked again, so they count as allowed.
		for (var perm : activeCall.mPermissions) {
			if (!Arrays.asList(permissions).contains(perm) && ContextCompat.checkSelfPermission(activeCall.mCtx, perm) == PackageManager.PERMISSION_GRANTED) {
				allowedPermissions.add(perm);
			}
		}
		// permissions and grantResults are parallel arrays; for example, CAMERA granted and
		// RECORD_AUDIO denied resolves with [CAMERA]. Empty arrays, or all permissions denied,
		// lead to the rejection below when none was granted earlier.
		for(var  i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				allowedPermissions.add(permissions[i]);
			}
		}

		if (allowedPermissions.size() == 0) {
			activeCall.reject( new Exception("refused all permissions"));
			return;
		}
		activeCall.resolve(allowedPermissions);

	}

	/**
	 * Only video and audio capture are mapped; other WebView resources are dropped, so the result
	 * may be empty.
	 */
	static public List<String> webViewResourceToPermissions(List<String> resources) {
		List<String> permissions = new ArrayList<>();

		if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
			permissions.add(Manifest.permission.CAMERA);
		}

		if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}

		return permissions;
	}

	/**
	 * Inverse of webViewResourceToPermissions; a round trip of [RESOURCE_AUDIO_CAPTURE] gives it
	 * back unchanged.
	 */
	static public List<String> permissionToWebViewResources(List<String> permissions) {
		List<String> resources = new ArrayList<>();

		if (permissions.contains(Manifest.permission.CAMERA)) {
			resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		}

		if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
			resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		}

		return resources;
	}

	/**
	 * Returns 0 when the list holds neither CAMERA nor RECORD_AUDIO.
	 */
	static public int getPhraseForPermissions(List<String> permissions){
		boolean audio = permissions.contains(Manifest.permission.RECORD_AUDIO);
		boolean video = permissions.contains(Manifest.permission.CAMERA);
		if (audio && video) {
			return R.string.permission_audio_and_video;
		} else if(video) {
			return R.string.permission_video;
		} else if(audio) {
			return R.string.permission_audio;
		}

		return 0;
	}

	@DrawableRes
	static public int getIconForPermissions(List<String> permissions){
		boolean audio = permissions.contains(Manifest.permission.RECORD_AUDIO);
		// The camera icon wins when both permissions are requested; 0 when neither is.
		if (permissions.contains(Manifest.permission.CAMERA)) {
			return R.drawable.ic_camera;
		} else if(audio) {
			return R.drawable.ic_microphone;
		}

		return 0;
	}


	private PermissionAction askPermissions() {
		// Any other pending request is rejected here, even if this one ends up needing no prompt.
		if (activeCall != null) {
			activeCall.reject(new Exception("canceled by new request"));
		}

		List<String> permissions = new ArrayList<>();
		for (var perm : mPermissions) {
			if (ContextCompat.checkSelfPermission(mCtx, perm) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(perm);
			}
		}

		if (permissions.size() == 0) {
			// When everything is already granted, this resolves with the full list and never
			// becomes activeCall.
			resolve(mPermissions);
			return this;
		} else {
			String[] arr = permissions.toArray(new String[permissions.size()]);

			activeCall = this;
			ActivityCompat.requestPermissions(mCtx, arr, REQUEST_CODE);
		}

		return this;
	}


}
