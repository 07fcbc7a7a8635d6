/*
 * Implements a one-shot result holder: the first resolve or reject call sets the outcome, and
 * later calls are ignored. Handlers are kept in three lists. On completion the matching resolve or
 * reject handlers run first, then the finish handlers, each in the order added and on the calling
 * thread. Handlers added after completion run at once instead of being stored, and the lists are
 * never cleared.
 */
package digital.layers.Portal.Async;

import java.util.ArrayList;

/**
 * Promise conveniently wraps an asynchronous call similar to Promise API available in JavaScript.
 *
 * Promises should be watched with addFinishHandler or addResolveHandler & addRejectHandler.
 */
public class Promise<T> {
	private final ArrayList<FinishHandler<T>> mFinishHandlers = new ArrayList<>();
	private final ArrayList<RejectHandler<T>> mRejectHandlers = new ArrayList<>();
	private final ArrayList<ResolveHandler<T>> mResolveHandlers = new ArrayList<>();
	private final boolean mSent = false;
	private T mResult;
	/**
	 * mResolved only counts once mFinished is true; isRejected and isResolved derive the outcome
	 * from both.
	 */
	private boolean mFinished = false, mResolved = false;
	private Exception mError = null;

	public boolean isSent() {
		return mSent;
	}


	public Promise() {

	}

	/**
	 *
	 * Add callback for finished promise.
	 *
	 * If promise has already finished finish handler will be called instantly.
	 */
	public Promise<T> addFinishHandler(FinishHandler<T> fp) {
		if (this.isFinished()) {
			// Passes mResolved and getResult, so a late finish handler on a rejected promise gets
			// null, just as reject passes.
			fp.onFinish(this, this.mResolved, getResult());
			return this;
		}
		if (!isFinished()) {
			this.mFinishHandlers.add(fp);
		}
		return this;
	}

	/**
	 *
	 * Add callback for resolved promise.
	 *
	 * If promise has already been resolved resolve handler will be called instantly.
	 */
	public Promise<T> addResolveHandler(ResolveHandler<T> rp) {
		if (this.isResolved()) {
			rp.onResolve(this, mResult);
			return this;
		}
		// On a rejected promise the handler is neither stored nor run.
		if (!isFinished()) {
			this.mResolveHandlers.add(rp);
		}

		return this;
	}

	/**
	 *
	 * Add callback for rejected promise.
	 *
	 * If promise has already been rejected reject handler will be called instantly.
	 */
	public Promise<T> addRejectHandler(RejectHandler<T> rp) {
		if (this.isRejected()) {
			rp.onReject(this, this.mError);
			return this;
		}
		// On a resolved promise the handler is neither stored nor run.
		if (!this.isFinished()) {
			this.mRejectHandlers.add(rp);
		}
		return this;
	}

	public T getResult() {
		return mResult;
	}

	/**
	 * True if any list holds a handler; handlers run at once after completion are not stored, so
	 * they are not counted.
	 */
	public boolean hasHandler() {
		return !mResolveHandlers.isEmpty() || !mRejectHandlers.isEmpty() || !mFinishHandlers.isEmpty();
	}

	public boolean isFinished() {
		return mFinished;
	}

	public boolean isRejected() {
		return this.mFinished && !this.mResolved;
	}

	public boolean isResolved() {
		return this.mFinished && this.mResolved;
	}

	/**
	 * Resolve promise.
	 *
	 * This should be called when the action has finished.
	 *
	 * When call resolve all resolve handlers will be called first, if any
	 * then finish handlers will be called.
	 */
	public void resolve(T result) {
		if (isFinished()) {
			return;
		}
		// State is set before handlers run, so a handler that calls resolve or reject again is
		// ignored, and isResolved already reports true inside it.
		mResult = result;
		this.mFinished = true;
		this.mResolved = true;

		for (ResolveHandler<T> rh : this.mResolveHandlers) {
			rh.onResolve(
					this,
					result
			);
		}

		for (FinishHandler<T> fp : mFinishHandlers) {
			fp.onFinish(
					this,
					true,
					result
			);
		}
	}

	/**
	 * Reject promise.
	 *
	 * When promise rejects all reject handler will be called first,
	 * followed by finish handlers with null value.
	 */
	public void reject(Exception error) {
		if (isFinished()) {
			return;
		}
		this.mFinished = true;
		// mResult is left untouched, so getResult stays null after a rejection.
		this.mError = error;

		for (RejectHandler rp : this.mRejectHandlers) {
			rp.onReject(
					this,
					error
			);
		}

		for (FinishHandler<T> fp : mFinishHandlers) {
			fp.onFinish(
					this,
					false,
					null
			);
		}
	}

	public interface FinishHandler<T> {
		void onFinish(Promise<T> promise, boolean resolved, Object result);
	}

	public interface ResolveHandler<T> {
		void onResolve(Promise<T> promise, Object result);
	}

	public interface RejectHandler<T> {
		void onReject(Promise<T> promise, Exception error);
	}
}
