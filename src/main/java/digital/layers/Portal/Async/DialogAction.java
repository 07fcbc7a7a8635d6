/*
 * A Promise shown by PortalActivity.presentDialog in its bottom sheet. The setters only fill the
 * input object the sheet is drawn from (message, title, subtitle, icon, btnNegative, btnPositive,
 * showInputText, defaultInputText); the positive button resolves the promise and the negative one
 * rejects it. Handlers may name their caller as a DialogAction.
 */
package digital.layers.Portal.Async;

import androidx.annotation.DrawableRes;

import com.getcapacitor.JSObject;

public class DialogAction<T> extends Promise<T> {
	public enum Type { PermissionRequest, BarcodeScanning, Network }

	public Type type = null;
	private final JSObject mInput = new JSObject();

	public JSObject getInput() {
		return mInput;
	}

	public DialogAction setType(Type type) {
		this.type = type;
		return this;
	}

	public DialogAction setMessage(String message) {
		mInput.put("message", message);
		return this;
	}

	public DialogAction setTitle(String title) {
		mInput.put("title", title);
		return this;
	}

	public DialogAction setSubtitle(String subtitle) {
		mInput.put("subtitle", subtitle);
		return this;
	}

	public DialogAction setIcon(@DrawableRes int icon) {
		mInput.put("icon", icon);
		return this;
	}

	public DialogAction setNegativeAction(String label) {
		mInput.put("btnNegative", label);
		return this;
	}

	public DialogAction setPositiveAction(String label) {
		mInput.put("btnPositive", label);
		return this;
	}

	public DialogAction withInputText(String defaultInputText) {
		mInput.put("showInputText", true);
		mInput.put("defaultInputText", defaultInputText);
		return this;
	}

	public DialogAction addResolveHandler(ResolveHandler<T> rp) {
		super.addResolveHandler(rp);
		return this;
	}

	public DialogAction addRejectHandler(RejectHandler<T> rp) {
		super.addRejectHandler(rp);
		return this;
	}

	public interface ResolveHandler<T> extends Promise.ResolveHandler<T> {
		void onDialogResolve(DialogAction caller, Object result);

		default void onResolve(Promise<T> promise, Object result) {
			onDialogResolve((DialogAction) promise, result);
		}
	}

	public interface RejectHandler<T> extends Promise.RejectHandler<T> {
		void onDialogReject(DialogAction caller, Exception error);

		default void onReject(Promise<T> promise, Exception error) {
			onDialogReject((DialogAction) promise, error);
		}
	}
}
