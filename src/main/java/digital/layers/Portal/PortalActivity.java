/*
 * Hosts a web portal in a WebView bridge, with a bottom sheet that acts as a single dialog slot.
 * onCreate parses PortalParams from the intent, wires the dialog views, builds a
 * WebPortalController with a delegate, attaches network and keyboard listeners, and then loads.
 * Most requests from the page or from native helpers (JS alerts, external links, downloads,
 * permissions, barcode scans, app installs, offline warnings) become a DialogAction passed to
 * presentDialog. presentDialog keeps at most one in mDialogAction and rejects any earlier one, and
 * refreshDialogState mirrors that field into the sheet and blocks the controller. Activity and
 * permission results are routed by request code to the helper that started them, and finishing
 * with RESULT_OK hands the caller either a payload or a path.
 */
package digital.layers.Portal;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.getcapacitor.JSObject;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.BarcodeResult;

import digital.layers.Portal.Async.DialogAction;
import digital.layers.Portal.Async.MediaChooserAction;
import digital.layers.Portal.Async.PermissionAction;
import digital.layers.Portal.Async.Promise;
import digital.layers.Portal.Capacitor.LayersGeolocation;
import digital.layers.Portal.Plugins.EdgeToEdge;
import digital.layers.Portal.Web.WebPortalController;
import digital.layers.Portal.Web.WebPortalDelegate;
import digital.layers.Portal.Web.WebPromise;
import digital.layers.Portal.Web.WebViewBridge;
import digital.layers.Portal.WebArchive.WebArchive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class PortalActivity extends AppCompatActivity {
    /**
     * Result extra key set only by onCloseRequested; onGoRequested sets RESULT_GO_TO_PATH instead,
     * so a finished portal returns one of the two keys.
     */
    public static final String RESULT_PAYLOAD = "layers:payload";
    public static final String RESULT_GO_TO_PATH = "layers:goToPath";

    /**
     * Request code for the storage permissions asked before a download on API 28 and below; its
     * result only re-checks the grant and does not restart the download.
     */
    public static final int READ_WRITE_PERMISSION_REQUEST_CODE = 34;
    /**
     * Request code whose result is forwarded to barCodeScanner.
     */
    public static final int BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE = 35;

    private final String TAG = "PortalActivity";
    /**
     * Fraction of opacity the web view loses as the sheet opens: onSlide sets alpha to 1 - offset
     * * 0.7, so at full expansion (offset 1) the web view sits at 0.3.
     */
    private final float EXPANDED_DIM_PERCENT = 0.7f;

    /**
     * True while a storage permission request is pending, so repeated download requests do not
     * stack system prompts; cleared when the result for code 34 arrives.
     */
    private boolean isPermissionRequestLocked = false;
    /**
     * Set when a PDF download starts and cleared on download failure or when the viewer returns
     * with code 33; while it is set, further PDF downloads are dropped without notice.
     */
    boolean lockDocumentViewer = false;
    /**
     * Last theme color reported by the page, forwarded to DocumentViewerActivity so the viewer's
     * status bar matches.
     */
    int portalStatusBarColor = Color.WHITE;

    private PortalParams mPortalParams;
    private WebViewBridge mWebViewBridge;

    private LockableBottomSheetBehavior mBottomSheet;
    private NetworkListener mNetworkListener;
    private SimpleDraweeView mIconView;
    private TextView mTitleView;
    private TextInputEditText inputTextView;
    private @Nullable View mCloseBtn;

    /**
     * Single worker thread, so downloads and app installs run off the main thread one at a time in
     * submission order.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * The only dialog currently shown; null means the sheet is collapsed and the controller
     * unblocked.
     */
    private @Nullable DialogAction mDialogAction = null;
    private @Nullable WebPortalController controller;
    private final LayersGeolocation layersGeolocation = new LayersGeolocation(this);
    private final PortalActivityBarCodeScanner barCodeScanner = new PortalActivityBarCodeScanner(this);
    /**
     * The supplier reads mPortalParams when called, not here, because the field is still null
     * during construction and is only assigned in onCreate.
     */
    private final ReviewManager reviewManager = new ReviewManager(this, () -> mPortalParams.session);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        getApplication().setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        setTheme(R.style.Layers_NoActionBar);

        // Fresco must be ready before the layout with SimpleDraweeView views is inflated; the
        // guard keeps a second portal instance from initializing it again.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        setContentView(R.layout.activity_portal);
        getWindow()
            .getDecorView()
            .setBackgroundColor(getResources().getColor(R.color.gray30));
        // Web contents can be inspected only in a debuggable build
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Must come before the init calls: initDialog reads the description and initContentWebView
        // hands the params to the controller.
        mPortalParams = PortalParams.fromIntent(getIntent(), this);
        System.out.println(mPortalParams.location);
        // Order matters: initContentWebView creates the controller that initNetworkListener calls
        // and assigns the web view whose margins initKeyboardListener reads.
        initDialog();
        initContentWebView();
        initNetworkListener();
        initKeyboardListener();

        // Loading starts only after the network listener has given the controller its initial
        // connectivity state.
        controller.load();

        EdgeToEdge edgeToEdge = new EdgeToEdge(findViewById(R.id.rootView));
        edgeToEdge.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity is only watched while the activity is in the foreground; onPause stops it
        // before the superclass call.
        mNetworkListener.startListening();
    }

    @Override
    protected void onPause() {
        mNetworkListener.stopListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        taskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialog by rejecting it; only when no dialog is shown does it
        // go back in the portal.
        if (closeDialog()) return;
        controller.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 30 belongs to the media chooser and is consumed here without reaching the
        // superclass.
        if (requestCode == MediaChooserAction.REQUEST_CODE) {
            MediaChooserAction.onActivityResult(resultCode, data);
            return;
        }
        // Code 33 is the document viewer started by the PDF download path.
        if (requestCode == DocumentViewerActivity.REQUEST_CODE) {
            // Allow the document viewer to be opened again
            lockDocumentViewer = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        // Dispatch by request code: 31 permission dialogs, 30 media chooser, 34 storage, 35
        // scanner, 100 geolocation. Only code 31 returns early; all others also reach the
        // superclass.
        if (requestCode == PermissionAction.REQUEST_CODE) {
            PermissionAction.onRequestPermissionsResult(permissions, grantResults);
            return;
        } else if (requestCode == MediaChooserAction.REQUEST_CODE) {
            MediaChooserAction.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == READ_WRITE_PERMISSION_REQUEST_CODE) {
            // Unlocking lets a later download ask again; the follow-up call only tells the user
            // when the grant is still missing.
            isPermissionRequestLocked = false;
            onRequestPermissionToDownload();
        } else if (requestCode == BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE) {
            barCodeScanner.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == LayersGeolocation.REQUEST_CODE) {
            getGeolocation().onRequestPermissionsResult(permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a notice when storage permission is still missing after the system prompt; when it was
     * granted nothing happens and the user must trigger the download again.
     */
    private void onRequestPermissionToDownload() {
        if (!hasWriteAndReadPermission()) {
            DialogAction<Boolean> dialogAction = new DialogAction<>()
                .setMessage(getString(R.string.message_missing_permission_to_download))
                .setPositiveAction(getString(R.string.ok));
            presentDialog(dialogAction);
        }
    }

    private void requestReadAndWritePermissionToDownload() {
        // Ignores calls while an earlier request is unanswered; the flag is reset only by the code
        // 34 result.
        if (isPermissionRequestLocked) {
            return;
        }

        isPermissionRequestLocked = true;

        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
            READ_WRITE_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * True only when both write and read external storage are granted.
     */
    private boolean hasWriteAndReadPermission() {
        int writePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        boolean readPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) ==
        PackageManager.PERMISSION_GRANTED;
        return writePermission == PackageManager.PERMISSION_GRANTED && readPermission;
    }

    /**
     * Strips any directory part, using whichever of '/' or '\' comes last, and falls back to
     * "file." + extension for null, empty, "." or "..". Example: "a/b\c.pdf" has '/' at 1 and '\'
     * at 3, so it returns "c.pdf"; "docs/" leaves "" and returns "file.pdf" when extension is
     * "pdf".
     */
    private static String toBaseName(@Nullable String name, @Nullable String extension) {
        if (name != null) {
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return "file." + extension;
        }
        return name;
    }

    /**
     * Accepts any Promise but casts it to DialogAction, so callers must pass a DialogAction. An
     * existing dialog is rejected first, so its handlers see the cancellation.
     */
    public void presentDialog(Promise dialogAction) {
        if (mDialogAction != null) {
            mDialogAction.reject(new Exception("Canceled by new dialog"));
        }
        mDialogAction = (DialogAction) dialogAction;
        mDialogAction.addFinishHandler((caller, canceled, payload) -> {
            // A dialog that has already been replaced may still finish later; this check keeps its
            // finish handler from clearing or redrawing the newer dialog.
            if (mDialogAction != caller) {
                return;
            }
            mDialogAction = null;
            refreshDialogState();
            // The keyboard is hidden after every dialog finishes because input dialogs force it
            // open.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                View view = findViewById(android.R.id.content);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        refreshDialogState();
    }

    /**
     * Returns whether a dialog was open, which onBackPressed uses to decide whether to navigate.
     */
    private boolean closeDialog() {
        if (mDialogAction == null) return false;
        mDialogAction.reject(new Exception("closed"));
        return true;
    }

    private void refreshDialogState() {
        // presentDialog is also called from the download worker thread, so the method re-posts
        // itself to the UI thread before touching views.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(this::refreshDialogState);
            return;
        }
        // Skips view updates once the activity is going away.
        if (isFinishing() || isDestroyed()) return;
        // No dialog: collapse the sheet and let the web content take input again.
        if (mDialogAction == null) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            controller.setBlocked(false);
        } else {
            // The dialog is drawn entirely from its input object, using the keys message, title,
            // subtitle, btnNegative, btnPositive, icon, showInputText and defaultInputText.
            JSObject input = mDialogAction.getInput();
            if (input.has("message")) {
                // The message is parsed as HTML, so markup in it is rendered as formatted text.
                Spanned message = Html.fromHtml(input.getString("message"));
                ((TextView) findViewById(R.id.message)).setText(message);
                findViewById(R.id.message).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.message).setVisibility(View.GONE);
            }
            PortalUtil.setTextOrHide(this, R.id.actionTitle, input.getString("title"));
            PortalUtil.setTextOrHide(this, R.id.actionSubtitle, input.getString("subtitle"));
            PortalUtil.setTextOrHide(this, R.id.btnNegative, input.getString("btnNegative"));
            PortalUtil.setTextOrHide(this, R.id.btnPositive, input.getString("btnPositive"));
            // The header row with icon, title and subtitle is hidden when neither title nor
            // subtitle is present.
            if (!input.has("subtitle") && !input.has("title")) {
                findViewById(R.id.actionGroup).setVisibility(View.GONE);
            } else {
                findViewById(R.id.actionGroup).setVisibility(View.VISIBLE);
                SimpleDraweeView iconView = findViewById(R.id.actionIcon);
                // An integer icon is a drawable resource shown as the view's background with the
                // image cleared; a string icon is an image URI loaded by the drawee view with the
                // background cleared.
                if (input.getInteger("icon", null) != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setActualImageResource(0);
                    iconView.setBackgroundResource(input.getInteger("icon"));
                } else if (input.getString("icon", null) != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageURI(input.getString("icon"));
                    iconView.setBackground(null);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            // Input dialogs focus the field and force the keyboard open; any other dialog drops
            // focus so a field left from an earlier dialog does not keep the keyboard.
            if (input.has("showInputText") && input.getBool("showInputText")) {
                findViewById(R.id.inputTextGroup).setVisibility(View.VISIBLE);
                // Without a default value the field is emptied so text from a previous prompt does
                // not carry over.
                if (input.has("defaultInputText")) {
                    inputTextView.setText(input.getString("defaultInputText"));
                } else {
                    inputTextView.setText("");
                }
                inputTextView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            } else {
                inputTextView.clearFocus();
                findViewById(R.id.inputTextGroup).setVisibility(View.GONE);
            }

            // The scanner preview is shown only for barcode dialogs.
            if (mDialogAction.type == DialogAction.Type.BarcodeScanning) {
                findViewById(R.id.barcode_scanner).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.barcode_scanner).setVisibility(View.GONE);
            }
            // Expanding the sheet and blocking the controller go together, so the page cannot be
            // used while a dialog is up.
            mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            controller.setBlocked(true);
        }
    }

    /**
     * Creates the controller and a delegate that turns its page events into view updates, intents,
     * results and dialogs.
     */
    private void initContentWebView() {
        mWebViewBridge = findViewById(R.id.contentWebview);
        controller =
            new WebPortalController(
                this,
                mPortalParams,
                mWebViewBridge,
                new WebPortalDelegate() {
                    @Override
                    public void onBeforeStartLoading(String url) {
                        // The web view is hidden while loading and shown again in
                        // onLoadingFinished, with the progress bar doing the opposite.
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        mWebViewBridge.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFinished() {
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        mWebViewBridge.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onIconUpdated(String iconUrl) {
                        Log.i(TAG, "onIconUpdated: " + iconUrl);
                        mIconView.setImageURI(Uri.parse(iconUrl));
                    }

                    @Override
                    public void onTitleUpdated(@Nullable String title) {
                        // A page with no title shows the default portal title.
                        if (title == null) {
                            title = getString(R.string.default_portal_title);
                        }
                        setTitle(title);
                        mTitleView.setText(title);
                        Log.i(TAG, "onTitleUpdated: " + title);
                    }

                    @Override
                    public void onThemeColorUpdated(int color) {
                        // Stored so a PDF opened later gets the same status bar color.
                        portalStatusBarColor = color;
                        PortalUtil.setStatusBarColor(PortalActivity.this, color);
                    }

                    @Override
                    public void onOpenAppRequested(Uri uri, boolean hasUserGesture) {
                        Log.i(TAG, "onSpecialLinkOpenRequested: " + uri + (hasUserGesture ? " (gesture)" : " (no gesture)"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.i(TAG, "No activity found to handle " + uri);
                            DialogAction<Boolean> dialogAction = new DialogAction<Boolean>()
                                .setMessage(getString(R.string.message_cannot_open_link))
                                .setIcon(R.drawable.ic_link)
                                .setTitle(uri.toString())
                                .setSubtitle(getString(R.string.could_not_be_opened))
                                .setPositiveAction(getString(R.string.ok));

                            presentDialog(dialogAction);
                        }
                    }

                    @Override
                    public void onOpenLinkRequested(Uri uri, boolean hasUserGesture) {
                        Log.i(TAG, "onLinkOpenRequested: " + uri + (hasUserGesture ? " (gesture)" : " (no gesture)"));

                        DialogAction<Boolean> dialogAction = new DialogAction<Boolean>()
                            .setMessage(getString(R.string.message_continue_with_external_link))
                            .setIcon(R.drawable.ic_link)
                            .setTitle(
                                uri.getScheme() + "://" + uri.getHost()
                            )
                            .setSubtitle(getString(R.string.will_be_open_in_browser))
                            .setNegativeAction(getString(R.string.stay_here))
                            .setPositiveAction(getString(R.string.ok))
                            .addResolveHandler((caller, payload) -> {
                                onOpenAppRequested(uri, true);
                            });

                        presentDialog(dialogAction);
                    }

                    @Override
                    public void onDownloadRequested(Uri uri, @Nullable String contentDisposition, @Nullable String suggestedFileName) {
                        // Posted to the web view so URL and user agent are read on the UI thread
                        // before the work moves to the executor, where they go with the download
                        // request.
                        mWebViewBridge.post(() -> {
                            String url = mWebViewBridge.getUrl();
                            String userAgent = mWebViewBridge.getSettings().getUserAgentString();
                            taskExecutor.execute(() -> {
                                    Log.i(TAG, "onDownloadRequested: " + uri);
                                    String mimetype, mimetypeExtension, fileName;
                                    // File name and type come from the first branch that applies.
                                    // A suggested name with a dot gives the text after the last
                                    // dot, e.g. "report.final.pdf" gives "pdf". A data URI gives
                                    // its own MIME type and maps that to an extension. Otherwise
                                    // the extension comes from the URL and the name from the URL
                                    // and content disposition.
                                    if (suggestedFileName != null && suggestedFileName.contains(".")) {
                                        mimetypeExtension = suggestedFileName.substring(suggestedFileName.lastIndexOf(".")+ 1);
                                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimetypeExtension);
                                        fileName = suggestedFileName;
                                    } else if (UriUtil.isDataUri(uri)) {
                                        DataUri dataUri = DataUri.parse(uri.toString(), Charset.defaultCharset());
                                        mimetype = dataUri.getMime();
                                        fileName = dataUri.getFilename();
                                        mimetypeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                                        if (fileName == null) {
                                            fileName = "file." + mimetypeExtension;
                                        }
                                    } else {
                                        mimetypeExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimetypeExtension);
                                        fileName = URLUtil.guessFileName(uri.toString(), contentDisposition, mimetypeExtension);
                                    }
                                    // Whatever branch ran, the name is reduced to its last path
                                    // segment.
                                    fileName = toBaseName(fileName, mimetypeExtension);

                                    // Offline downloads only show a notice; nothing is queued.
                                    if (!mNetworkListener.isConnected()) {
                                        DialogAction<Boolean> networkDialogAction = new DialogAction<Boolean>()
                                            .setMessage(getString(R.string.message_disconnected_title))
                                            .setPositiveAction(getString(R.string.ok));

                                        presentDialog(networkDialogAction);
                                    } else if (
                                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                        !hasWriteAndReadPermission()
                                    ) {
                                        requestReadAndWritePermissionToDownload();
                                    } else {
                                        // PDFs are downloaded right here on the worker thread and
                                        // opened in the in-app viewer; other types ask the user
                                        // first.
                                        if ("pdf".equals(mimetypeExtension)) {

                                            // A viewer is already being prepared or shown, so this
                                            // request is ignored.
                                            if (lockDocumentViewer) {
                                                return;
                                            }

                                            lockDocumentViewer = true;
                                            NotificationCompat.Builder notificationBuilder = DownloadUtil.createDownloadNotificationBuilder(PortalActivity.this, fileName);
                                            // Random id from 1000 to 9999 so parallel downloads
                                            // are unlikely to replace each other's notification.
                                            int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);

                                            // An indeterminate progress bar, since the blocking
                                            // download reports no progress.
                                            notificationBuilder
                                                .setContentText(getString(R.string.downloading_file))
                                                .setProgress(0, 0, true);
                                            DownloadUtil.notify(
                                                notificationId,
                                                notificationBuilder,
                                                PortalActivity.this
                                            );

                                            Uri downloadedFileUri = DownloadUtil.downloadFile(
                                                PortalActivity.this,
                                                uri.toString(),
                                                fileName,
                                                url,
                                                userAgent
                                            );

                                            // The notification is removed whether the download
                                            // succeeded or not.
                                            DownloadUtil.cancelNotification(
                                                notificationId,
                                                PortalActivity.this
                                            );

                                            // A null URI means the download failed; the viewer
                                            // lock is released so the user can retry.
                                            if (downloadedFileUri == null) {
                                                lockDocumentViewer = false;
                                                DialogAction<Boolean> errorDialogAction = new DialogAction<Boolean>()
                                                    .setMessage(getString(R.string.download_failed))
                                                    .setPositiveAction(getString(R.string.ok));

                                                presentDialog(errorDialogAction);
                                                return;
                                            }

                                            Intent viewerIntent = new Intent(
                                                getApplicationContext(),
                                                DocumentViewerActivity.class
                                            );

                                            viewerIntent.putExtra(
                                                "viewerUri",
                                                downloadedFileUri.toString()
                                            );
                                            viewerIntent.putExtra("viewerMimetype", mimetype);
                                            viewerIntent.putExtra("fileExtension", mimetypeExtension);
                                            viewerIntent.putExtra("fileName", fileName);
                                            viewerIntent.putExtra(
                                                "statusBarColor",
                                                portalStatusBarColor
                                            );

                                            // Code 33 returns to onActivityResult, which releases
                                            // lockDocumentViewer.
                                            startActivityForResult(viewerIntent, DocumentViewerActivity.REQUEST_CODE);
                                        } else {
                                            // Copied into a variable that is not reassigned,
                                            // because the lambda below cannot capture fileName
                                            // after the reassignment above.
                                            String downloadFileName = fileName;
                                            // The title shows the suggested name as given, and the
                                            // subtitle combines the "file" label with the
                                            // uppercased extension, e.g. "zip" gives "ZIP".
                                            DialogAction<Boolean> downloadDialogAction = new DialogAction<Boolean>()
                                                .setMessage(getString(R.string.message_download))
                                                .setIcon(R.drawable.ic_cloud_download)
                                                .setTitle(suggestedFileName)
                                                .setSubtitle(
                                                    mimetypeExtension == null
                                                        ? null
                                                        : getString(R.string.file) +
                                                        mimetypeExtension.toUpperCase()
                                                )
                                                .setNegativeAction(getString(R.string.cancel))
                                                .setPositiveAction(getString(R.string.download))
                                                .addResolveHandler((DialogAction caller, Object payload) ->
                                                        DownloadUtil.startDownload(PortalActivity.this, uri.toString(), downloadFileName, url, userAgent)
                                                );

                                            presentDialog(downloadDialogAction);
                                        }
                                    }
                                });
                        });
                    }

                    @Override
                    public void onRequestedStoreReview(String reviewLink) throws Exception {
                        Log.i(TAG, "onRequestedStoreReview");

                        // Only portals whose params list the "request-review" feature may ask; the
                        // exception goes back to the controller.
                        if (!mPortalParams.features.contains("request-review")) {
                            throw new Exception("Review can only be called by an app with permissions");
                        }
                        reviewManager.init();
                    }

                    @Override
                    public void onRequestAppInstallation(String packageName, WebPromise webPromise) {
                        try {
                            // The app's display name is fetched before any dialog; if that fails,
                            // the promise is rejected and no dialog appears.
                            LayersApiClient client = new LayersApiClient(getApplicationContext());
                            String appName = client.getAppPublicInfo(packageName).getDisplayName();

                            DialogAction<Boolean> installDialogAction = new DialogAction<Boolean>()
                                .setTitle(getString(R.string.install_app_title) + appName)
                                .setMessage(getString(R.string.install_app_text))
                                .setPositiveAction(getString(R.string.confirm))
                                .setNegativeAction(getString(R.string.cancel))
                                .addResolveHandler((DialogAction caller, Object payload) ->
                                        taskExecutor.execute(() -> {
                                            try {
                                                client.installApp(packageName);
                                                webPromise.resolve(true);
                                            } catch (IOException e) {
                                                webPromise.reject(new IOException(getString(R.string.unable_to_install_app) + packageName));
                                            }
                                        })
                                )
                                .addRejectHandler((DialogAction caller, Exception e) -> {
                                    webPromise.resolve(false);
                                });

                                presentDialog(installDialogAction);

                        } catch (IOException e) {
                            webPromise.reject(new IOException(getString(R.string.unable_to_recover_app_info) + packageName));
                            return;
                        }
                    }

                    @Override
                    public boolean onJsAlert(String message, JsResult result) {
                        presentDialog(
                            new DialogAction<Boolean>()
                                .setMessage(message)
                                .setPositiveAction(getString(R.string.confirm))
                                .addRejectHandler((caller, payload) -> result.cancel())
                                .addResolveHandler((caller, payload) -> result.confirm())
                        );
                        return true;
                    }

                    @Override
                    public boolean onJsConfirm(String message, JsResult result) {
                        presentDialog(
                            new DialogAction<Boolean>()
                                .setMessage(message)
                                .setNegativeAction(getString(R.string.cancel))
                                .setPositiveAction(getString(R.string.confirm))
                                .addRejectHandler((caller, payload) -> result.cancel())
                                .addResolveHandler((caller, payload) -> result.confirm())
                        );
                        return true;
                    }

                    @Override
                    public boolean onJsPrompt(String message, String defaultValue, JsPromptResult result) {
                        presentDialog(
                            new DialogAction<String>()
                                .withInputText(defaultValue)
                                .setMessage(message)
                                .setNegativeAction(getString(R.string.cancel))
                                .setPositiveAction(getString(R.string.confirm))
                                .addRejectHandler((caller, payload) -> result.cancel())
                                .addResolveHandler((caller, payload) -> result.confirm(payload.toString()))
                        );
                        return true;
                    }

                    @Override
                    public boolean onShowFileChooser(
                        ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams
                    ) {
                        // The chooser result is passed back through filePathCallback, which
                        // WebView expects to be called once per request.
                        MediaChooserAction mediaChooser = new MediaChooserAction(
                            PortalActivity.this,
                            fileChooserParams
                        );
                        mediaChooser
                            .addResolveHandler((caller, payload) ->
                                filePathCallback.onReceiveValue((Uri[]) payload)
                            )
                            .addRejectHandler((caller, payload) -> {
                                // A cancelled choice does not call the callback here; any other
                                // failure sends null. Both cases show the failure notice.
                                if (!(payload instanceof OperationCanceledException)) {
                                    filePathCallback.onReceiveValue(null);
                                }
                                presentDialog(
                                    new DialogAction<Boolean>()
                                        .setMessage(getString(R.string.message_failed_select_file))
                                        .setPositiveAction(getString(R.string.ok))
                                );
                            });
                        // Its boolean is returned to WebView to say whether the chooser request
                        // was taken.
                        return mediaChooser.checkAndRun();
                    }

                    @Override
                    public void onPermissionRequested(PermissionRequest permissionRequest) {
                        // Hosts that PortalParams does not treat as trusted are denied at once and
                        // the user is told the resource was blocked.
                        if (
                            !mPortalParams.isTrustedDomain(permissionRequest.getOrigin().getHost())
                        ) {
                            permissionRequest.deny();

                            DialogAction<Boolean> permissionDenyAction = new DialogAction<Boolean>()
                                .setMessage(
                                    getString(R.string.message_blocked_resource_origin)
                                )
                                .setPositiveAction(getString(R.string.ok));

                            presentDialog(permissionDenyAction);
                        } else {
                            // WebView resource names are mapped to Android permissions so
                            // PermissionAction can check and request them.
                            List<String> permissions = PermissionAction.webViewResourceToPermissions(
                                Arrays.asList(permissionRequest.getResources())
                            );
                            PermissionAction permissionAction = new PermissionAction(
                                PortalActivity.this,
                                permissions
                            );
                            permissionAction
                                .addRejectHandler((caller, payload) -> permissionRequest.deny())
                                .addResolveHandler((caller, payload) -> {
                                    // Each granted permission is remembered under
                                    // "grantedPermissions/<permission>" so later requests from the
                                    // portal skip the dialog.
                                    List<String> perms = (List<String>) payload;
                                    for (String permission : perms) {
                                        mPortalParams.setPreference(
                                            "grantedPermissions/" + permission,
                                            "yes"
                                        );
                                    }
                                    List<String> resources = PermissionAction.permissionToWebViewResources(
                                        perms
                                    );
                                    permissionRequest.grant(
                                        resources.toArray(new String[] {})
                                    );
                                });
                            // The dialog is shown only if at least one permission has no stored
                            // grant. Example: camera and microphone both stored as "yes" resolve
                            // at once with the full list.
                            boolean requestPermission = false;
                            for (String permission : permissions) {
                                if (
                                    !mPortalParams.getPreferenceBool(
                                        "grantedPermissions/" + permission
                                    )
                                ) {
                                    requestPermission = true;
                                    break;
                                }
                            }
                            if (requestPermission) {
                                presentDialog(permissionAction.buildDialog());
                            } else {
                                permissionAction.resolve(permissions);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRequestedCanceled(PermissionRequest permissionRequest) {
                        // Only a permission dialog is rejected; a dialog of any other type stays
                        // open.
                        if (
                            mDialogAction != null &&
                                mDialogAction.type == DialogAction.Type.PermissionRequest
                        ) {
                            mDialogAction.reject(new Exception("Permission request canceled"));
                        }
                    }

                    @Override
                    public void onCloseRequested(String payload) {
                        Log.i(TAG, "onCloseRequested: " + payload);
                        // Avoids setting a second result once the activity is already finishing.
                        if (isFinishing()) return;
                        Intent resultData = new Intent();
                        resultData.putExtra(RESULT_PAYLOAD, payload);
                        setResult(Activity.RESULT_OK, resultData);
                        finish();
                    }

                    @Override
                    public void onGoRequested(String path) {
                        Intent resultData = new Intent();
                        resultData.putExtra(RESULT_GO_TO_PATH, path);
                        setResult(Activity.RESULT_OK, resultData);
                        finish();
                    }

                    @Override
                    public void onLayersCommandRequested(Uri uri, boolean hasUserGesture) {
                        // Not implemented
                    }

                    @Override
                    public void onReloadRequested() {
                        // Runs the same load as onCreate.
                        controller.load();
                    }

                    @Override
                    public void onStartBarcodeScanning(String dialogMessage, BarcodeScanningOptions options, WebPromise webPromise) {
                        // Each scan gets its own dialog promise. onStart shows it, a decoded
                        // barcode resolves it with text and format, and a failure or the stop
                        // button rejects it, which also stops the scanner.
                        barCodeScanner.scan(options, new PortalActivityBarCodeScanner.Callback() {
                            final Promise<JSObject> dialogPromise = new DialogAction<JSObject>()
                                    .setMessage(dialogMessage)
                                    .setNegativeAction("Parar")
                                    .setType(DialogAction.Type.BarcodeScanning)
                                    .addRejectHandler((caller, payload) -> {
                                        webPromise.reject(payload);
                                        barCodeScanner.stop();
                                    })
                                    .addResolveHandler((caller, payload) -> {
                                        webPromise.resolve(payload);
                                    });

                            @Override
                            public void onStart() {
                                presentDialog(dialogPromise);
                            }

                            @Override
                            public void onSuccess(BarcodeResult result) {
                                JSObject payload = new JSObject();
                                payload.put("text", result.getText());
                                payload.put("format", result.getBarcodeFormat().toString());
                                dialogPromise.resolve(payload);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                dialogPromise.reject(e);
                            }
                        });
                    }

                    @Override
                    public void onAskUpdateWebArchiveVersion(WebArchive webArchive) {
                        // Loads the new archive only if the user picks "now"; dismissing keeps the
                        // current content.
                        DialogAction<Boolean> dialogAction = new DialogAction<Boolean>()
                            .setMessage(getString(R.string.new_version_install))
                            .setNegativeAction(getString(R.string.next_time))
                            .setPositiveAction(getString(R.string.now))
                            .addResolveHandler(((caller, payload) -> {
                                controller.load(webArchive, null);
                            }));

                        presentDialog(dialogAction);
                    }
                }
            );
    }

    /**
     * onAvailable closes a network dialog. onUnavailable shows one at most once per 60 seconds,
     * and only when the controller reports offline. Example: with an alert at 0 s, a drop at 30 s
     * shows nothing and one at 61 s shows the dialog again.
     */
    private void initNetworkListener() {
        mNetworkListener =
            new NetworkListener(this) {
                final long ALERT_OFFLINE_PERIOD = 60000;
                // Starts at 0, so the first drop always passes the 60-second check against the
                // current time.
                long lastAlertShown = 0;

                @Override
                public void onAvailable() {
                    controller.setNetworkConnected(true);

                    if (
                        mDialogAction != null &&
                        mDialogAction.type == DialogAction.Type.Network
                    ) {
                        mDialogAction.reject(new Exception("network is available"));
                    }
                }

                @Override
                public void onUnavailable() {
                    controller.setNetworkConnected(false);
                    long now = System.currentTimeMillis();
                    boolean shouldShowAlert = (now - lastAlertShown) > ALERT_OFFLINE_PERIOD;
                    if (controller.isOffline() && shouldShowAlert) {
                        lastAlertShown = now;

                        DialogAction<Boolean> networkDialogAction = new DialogAction<Boolean>()
                            .setType(DialogAction.Type.Network)
                            .setMessage(getString(R.string.message_disconnected))
                            .setIcon(R.drawable.ic_wifi_slash)
                            .setTitle(getString(R.string.message_disconnected_title))
                            .setPositiveAction(getString(R.string.keep_like_this));

                        presentDialog(networkDialogAction);
                    }
                }
            };
        // Seeds the controller with the current state, since the callbacks only report changes.
        controller.setNetworkConnected(mNetworkListener.isConnected());
    }

    /**
     * Binds the header and dialog views, sets up the sheet, and links the close and dialog buttons
     * to mDialogAction.
     */
    private void initDialog() {
        mCloseBtn = findViewById(R.id.close);
        mIconView = findViewById(R.id.portalIcon);
        mTitleView = findViewById(R.id.portalTitle);
        TextView subtitle = findViewById(R.id.portalSubTitle);
        View bottomSheetView = findViewById(R.id.bottomSheet);
        inputTextView = findViewById(R.id.dialogInputText);
        if (
            mPortalParams.description == null || mPortalParams.description.trim().equals("")
        ) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(mPortalParams.description);
        }

        // init bottom sheet behavior
        mBottomSheet = (LockableBottomSheetBehavior) BottomSheetBehavior.from(bottomSheetView);
        mBottomSheet.setLocked(true);
        // Hideable so the keyboard listener can move the sheet to STATE_HIDDEN.
        mBottomSheet.setHideable(true);
        mBottomSheet.addBottomSheetCallback(
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // At offset 0 (collapsed) both views are fully opaque; at offset 1 the close
                    // button is invisible and the web view is at 0.3.
                    mCloseBtn.setAlpha(1 - slideOffset);
                    mWebViewBridge.setAlpha(1 - slideOffset * EXPANDED_DIM_PERCENT);
                }

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {}
            }
        );

        // The close button only closes the portal when no dialog is showing.
        mCloseBtn.setOnClickListener(v -> {
            if (mDialogAction == null) {
                controller.close();
            }
        });

        // Negative rejects the dialog; with none showing, it only resyncs the sheet with the null
        // state.
        findViewById(R.id.btnNegative)
            .setOnClickListener(v -> {
                if (mDialogAction != null) {
                    mDialogAction.reject(new Exception("canceled"));
                } else {
                    refreshDialogState();
                }
            });

        findViewById(R.id.btnPositive)
            .setOnClickListener(v -> {
                if (mDialogAction != null) {
                    // Input dialogs resolve with the typed string and others with true, which is
                    // what the JS prompt handler relies on.
                    if (mDialogAction.getInput().getBoolean("showInputText", false)) {
                        String inputValue = inputTextView.getText().toString();
                        mDialogAction.resolve(inputValue);
                    } else {
                        mDialogAction.resolve(true);
                    }
                } else {
                    refreshDialogState();
                }
            });
    }

    /**
     * The web view's original bottom margin is captured once. With a dialog open, the sheet stays
     * expanded and the margin is restored. When the keyboard opens without a dialog, the sheet is
     * hidden and the margin drops to 0. When the keyboard closes, the sheet collapses and the
     * margin returns.
     */
    private void initKeyboardListener() {
        View rootView = findViewById(R.id.rootView);
        KeyboardListener keyboardListener = new KeyboardListener(rootView);
        final int webviewBottomMargin = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams()).bottomMargin;
        keyboardListener.addListener(open -> {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams();
            if (mDialogAction != null) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                layoutParams.bottomMargin = webviewBottomMargin;
            } else if (open) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                layoutParams.bottomMargin = 0;
            } else {
                mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                layoutParams.bottomMargin = webviewBottomMargin;
            }
            mWebViewBridge.setLayoutParams(layoutParams);
        });
    }

    /**
     * Also used by the code 100 permission result to pass geolocation permission answers to the
     * same instance.
     */
    public LayersGeolocation getGeolocation() {
        return this.layersGeolocation;
    }
}
