/*
 * Shows a review prompt at most once per 30-day window and routes the user's answer. init reads a
 * stored deadline, moves it 30 days ahead and builds a dialog whose positive button records a
 * positive review and starts the Play in-app review flow, while the negative button swaps the same
 * dialog to a free-text feedback form. Each answer is sent through LayersApiClient with the
 * session string from the supplied getter. All handlers share m_dialog, so init must have built it
 * before any handler runs.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

public class ReviewManager {
    private final Activity m_activity;
    private Dialog m_dialog;
    private final Supplier<String> sessionGetter;
    private final String THROTTLE_PREFERENCES_KEY = "throttle-review-manager";
    /**
     * Days added to the current date when the prompt is shown; until then init returns without
     * showing anything.
     */
    private final Integer DAYS_THROTTLE_LIMIT = 30;

    public ReviewManager(Activity activity) {
        // With no getter given, every feedback record carries a null session.
        this(activity, () -> null);
    }

    public ReviewManager(Activity activity, Supplier<String> sessionGetter) {
        m_activity = activity;
        this.sessionGetter = sessionGetter;

    }

    public void handlePositiveReview() {
        sendFeedback(1, null);
        reviewOnStore();
    }

    public void handleNegativeReview() {

        // Replaces the content of the dialog that init created rather than opening a new one.
        m_dialog.setContentView(R.layout.document_review_feedback);

        Button sendButton = m_dialog.findViewById(R.id.reviewFeedbackSend);
        // Send starts disabled and is enabled only while the trimmed text is non-empty, so input
        // of "   " keeps it disabled.
        sendButton.setEnabled(false);
        TextInputEditText text = m_dialog.findViewById(R.id.reviewFeedbackInput);

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(!(s.toString().trim().isEmpty()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener((view) -> {
            sendFeedback(0, text.getText().toString());
            m_dialog.dismiss();
        });

        ImageButton closeButton = m_dialog.findViewById(R.id.negativeReviewCloseButton);
        closeButton.setOnClickListener((view) -> {
            // Closing the form still records a negative review, with null text.
            sendFeedback(0, null);
            m_dialog.dismiss();
        });

    }

    public void init() {
        // Check if throttled
        float throttleTimestamp = (float)PreferencesManager.getInstance().getPreference(
            THROTTLE_PREFERENCES_KEY,
            0F
        );
        Calendar throttleCalendar = Calendar.getInstance();
        throttleCalendar.setTimeInMillis((long)throttleTimestamp);
        Date now = new Date();
        Date throttleDate = throttleCalendar.getTime();
        // While the deadline is in the future, no dialog is built and m_dialog keeps whatever
        // value it had before.
        if (now.getTime() < throttleDate.getTime())
            return;
        // Set throttle time
        Calendar calendar = Calendar.getInstance();
        // The new deadline is saved before the dialog is shown, so a prompt that is closed at once
        // still counts.
        calendar.add(Calendar.DATE, DAYS_THROTTLE_LIMIT);
        PreferencesManager.getInstance().setPreference(
            THROTTLE_PREFERENCES_KEY,
            (float)calendar.getTimeInMillis()
        );
        // Show review dialog
        m_dialog = new Dialog(m_activity, R.style.AppRoundedModalStyle);
        // The back key and outside touches cannot dismiss the dialog; only its buttons close it.
        m_dialog.setCancelable(false);
        m_dialog.setCanceledOnTouchOutside(false);
        Window window = m_dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setBackgroundDrawableResource(R.drawable.rounded_modal_sheet);
        // Android requires window features to be requested before setContentView.
        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dialog.setContentView(R.layout.document_review);
        Button positiveButton = m_dialog.findViewById(R.id.reviewButtonPositive);
        positiveButton.setOnClickListener((view) -> handlePositiveReview());
        Button negativeButton = m_dialog.findViewById(R.id.reviewButtonNegative);
        negativeButton.setOnClickListener((view) -> handleNegativeReview());
        ImageButton closeButton = m_dialog.findViewById(R.id.reviewCloseButton);
        closeButton.setOnClickListener((view) -> m_dialog.dismiss());
        m_dialog.show();
    }

    private void reviewOnStore() {
        com.google.android.play.core.review.ReviewManager reviewManager = ReviewManagerFactory.create(m_activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // The completion listener already falls back to the store URL when the request fails
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(m_activity, reviewInfo);
                // Dismisses the dialog once the flow finishes, on success or failure; a failure
                // also opens the store page.
                flow.addOnCompleteListener(flowTask -> m_dialog.dismiss());
                flow.addOnFailureListener(e -> reviewByStoreUrl());
                return;
            }
            reviewByStoreUrl();
        });
    }

    private void reviewByStoreUrl()
    {
        String appPackageName = m_activity.getPackageName();
        // Dismisses the dialog before leaving the app, so it is not left open behind the store.
        m_dialog.dismiss();
        try {
            // Tries the market: scheme first; if no activity handles it, the web store URL is
            // opened instead.
            m_activity.startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)
                )
            );
        } catch (ActivityNotFoundException exc) {
            m_activity.startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                )
            );
        }
    }

    /**
     * positive is 1 for a positive review and 0 for a negative one. The session is read from the
     * getter at send time, and a new client is created for each call.
     */
    private void sendFeedback(int positive, String feedback) {
        LayersApiClient layersApiClient = new LayersApiClient(m_activity);
        LayersApiClient.ReviewFeedback reviewFeedback = new LayersApiClient.ReviewFeedback(
            positive,
            feedback,
            sessionGetter.get()
        );
        // The client runs on the caller's thread, so the request is sent from a background task.
        AsyncTask.execute(() -> layersApiClient.sendReviewFeedback(reviewFeedback));
    }
}
