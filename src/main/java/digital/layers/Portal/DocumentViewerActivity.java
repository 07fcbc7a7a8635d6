/*
 * Shows a document inside the app. A PDF is rendered with a PDFView, and any other type gets a
 * "not supported" message. When the intent carries a viewer URI and a mimetype, that URI is opened
 * directly. Otherwise the URL, which may be a data URI or a network URL, is copied on a worker
 * thread into a file under the app's files directory. The worker then posts back to the main
 * thread to pick a viewer. The tempFile field links the copy step, the content URI used for
 * viewing and sharing, and the deletion in onDestroy. Share and download in the options sheet
 * become available only after the PDF reports that it has loaded.
 */
package digital.layers.Portal;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.facebook.common.util.UriUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import digital.layers.Portal.Plugins.EdgeToEdge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentViewerActivity extends AppCompatActivity implements OnLoadCompleteListener, OnErrorListener {

    public static final int REQUEST_CODE = 33;
    private String url;
    /**
     * Set only in loadComplete. Until then the options button does nothing.
     */
    private Boolean loadedViewer = false;
    private TextView noSupportTextView;
    private TextView onErrorTextView;
    private String fileName;
    private String fileExtension;
    /**
     * Set by getFileOutputStream, read by getTempFileContentURI, and deleted in onDestroy.
     */
    private File tempFile = null;
    private PDFView pdfView;
    private String viewerUri;
    private String viewerMimetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("URL");
        fileName = getIntent().getStringExtra("fileName");
        fileExtension = getIntent().getStringExtra("fileExtension");
        viewerUri = getIntent().getStringExtra("viewerUri");
        viewerMimetype = getIntent().getStringExtra("viewerMimetype");

        // The default of -1 is passed on when the caller gives no status bar color.
        PortalUtil.setStatusBarColor(this,
                getIntent().getIntExtra("statusBarColor", -1));

        setContentView(R.layout.document_viewer);

        new EdgeToEdge(findViewById(R.id.fileViewerContainer));

        showLoader(true);

        pdfView = findViewById(R.id.PDFView);

        ((TextView) findViewById(R.id.fileName)).setText(fileName);

        noSupportTextView = findViewById(R.id.noSupportText);
        onErrorTextView = findViewById(R.id.onErrorText);

        findViewById(R.id.returnButton).setOnClickListener(view -> onCloseBtnClick());
        findViewById(R.id.optionsButton).setOnClickListener(view -> onOptionsBtnClick());

        // A viewer URI plus a mimetype skips the copy step. With neither a URL nor a file name,
        // the error text is shown. Any other mix goes through the copy step.
        if (viewerUri != null && viewerMimetype != null) {
            openViewer(viewerMimetype);
        } else if (url == null && fileName == null) {
            onDocumentViewerError();
        } else {
            setupTempFileAndInitializeViewer();
        }
    }

    @Override
    protected void onDestroy() {
        // This removes the copied document so it doesn't stay in the files directory after the
        // screen closes.
        if (tempFile != null) {
            tempFile.delete();
        }

        super.onDestroy();
    }

    private void openViewer(String mimetype) {
        if (mimetype.equals("application/pdf"))
            openPDFViewer();
        else
            openNoSupportType();
    }

    /**
     * Returns null when the name would resolve outside the files directory or when any step
     * throws. Any existing file with that name is deleted first, so the new write replaces it.
     */
    private OutputStream getFileOutputStream(String fileName) {
        OutputStream fileOutputStream;

        try {
            File tempFilesFolder = getFilesDir();
            File targetFile = new File(tempFilesFolder, fileName);

            // A name like "../x" makes the canonical path point outside the files directory, so no
            // stream is opened.
            if (!isInsideFolder(tempFilesFolder, targetFile)) {
                return null;
            }

            tempFile = targetFile;

            if (tempFile.exists()) {
                tempFile.delete();
            }

            fileOutputStream = new FileOutputStream(tempFile);
        } catch (Exception e) {
            return null;
        }

        return fileOutputStream;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling folder from passing. For example,
        // "/data/files2/a" starts with "/data/files" but not with "/data/files/".
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private void setupTempFileAndInitializeViewer() {
        // The network and file work runs off the main thread. Every result is posted to the main
        // looper, because the view updates in openViewer and onDocumentViewerError have to run
        // there.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            String fileToBeLoaded = fileName;
            // The mimetype is first guessed from the URL's extension, so ".../report.pdf" gives
            // "pdf" and then "application/pdf". The data URI branch replaces this guess.
            String urlFileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlFileExtension);
            InputStream fileInputStream = null;
            Uri uri = Uri.parse(url);

            try {
                // A data URI gives its own mime type and, optionally, a file name. Without a name
                // it falls back to "file." plus the extension mapped from the mime type, for
                // example "file.pdf".
                if (UriUtil.isDataUri(uri)) {
                    final DataUri dataUri = DataUri.parse(url, Charset.defaultCharset());
                    mimetype = dataUri.getMime();
                    String filename = dataUri.getFilename();
                    fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);

                    if (filename == null) {
                        filename = "file." + fileExtension;
                    }

                    fileToBeLoaded = filename;
                    fileInputStream = new ByteArrayInputStream(dataUri.getData());
                } else if (UriUtil.isNetworkUri(uri)) {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // Only a 200 response gives an input stream. Any other status leaves it null,
                    // and that leads to the error view below.
                    int httpStatusCode = urlConnection.getResponseCode();
                    if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                        fileInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    }
                }

                // The output file is opened under the resolved name, so for a data URI the name
                // may differ from the fileName extra.
                OutputStream fileOutputStream = getFileOutputStream(fileToBeLoaded);

                if (fileOutputStream == null || fileInputStream == null) {
                    handler.post(this::onDocumentViewerError);
                } else {
                    // The copy runs in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileInputStream.close();
                    fileOutputStream.close();

                    // The lambda needs an effectively final copy, because mimetype is reassigned
                    // above.
                    final String resolvedMimetype = mimetype;
                    handler.post(() -> openViewer(resolvedMimetype));
                }
            } catch (IOException e) {
                handler.post(this::onDocumentViewerError);
            }
        });
        // The worker thread ends once the copy is done
        executor.shutdown();
    }

    private void showLoader(boolean shouldShow) {
        // INVISIBLE hides the progress bar but keeps its layout space.
        int visibility = shouldShow ? View.VISIBLE : View.INVISIBLE;

        findViewById(R.id.fileViewerProgressBar).setVisibility(visibility);
    }

    private void onCloseBtnClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onOptionsBtnClick() {
        // The sheet is shown only after the PDF has loaded, so both of its actions have a rendered
        // document to act on.
        if (!loadedViewer)
            return;

        View bottomSheetView = getLayoutInflater().inflate(R.layout.document_viewer_bottom_sheet, null);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this,
                R.style.AppBottomSheetDialogTheme);

        bottomSheetView.findViewById(R.id.shareButton)
                .setOnClickListener(viewClicked -> {
                    shareFile();
                    bottomSheetDialog.cancel();
                });

        bottomSheetView.findViewById(R.id.downloadButton)
                .setOnClickListener(viewClicked -> {
                    startDownload();
                    bottomSheetDialog.cancel();
                });

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    private void startDownload() {
        // Passes the viewer URI, or the copied file's content URI, its mimetype and the display
        // name to DownloadUtil.
        DownloadUtil.notifyDownloadDone(this, getTempFileContentURI(), viewerMimetype, fileName);
    }

    private void shareFile() {
        // A "pdf" extension shares the file itself through its content URI. Any other extension
        // shares the URL as plain text.
        if (fileExtension.equals("pdf"))
            startShareActivity(getTempFileContentURI(), "application/pdf");
        else
            startShareActivity(Uri.parse(url), "text/plain");
    }

    private Uri getTempFileContentURI() {
        // A viewer URI given by the caller takes priority. Otherwise the copied file is exposed
        // through FileProvider with authority package name + ".fileprovider", so package "a.b"
        // gives "a.b.fileprovider".
        if (viewerUri != null) {
            return Uri.parse(viewerUri);
        } else {
            String packageName = this.getPackageName();
            String authority = packageName + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this, authority, tempFile);
            this.grantUriPermission(authority, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        }
    }

    private void startShareActivity(Uri intentUri, String mimeType) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // For a PDF the URI goes in EXTRA_STREAM with a read grant. It is also set as clip data,
        // so the grant carries through the chooser to the chosen app. Other types send only the
        // URI string as text.
        if (mimeType.equals("application/pdf")) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, intentUri);
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setClipData(ClipData.newRawUri("", intentUri));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, intentUri.toString());
        }

        sendIntent.setType(mimeType);

        // The chooser has no title, so the system default is shown.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    private void openNoSupportType() {
        showLoader(false);
        noSupportTextView.setVisibility(View.VISIBLE);
    }

    private void onDocumentViewerError() {
        showLoader(false);
        onErrorTextView.setVisibility(View.VISIBLE);
    }

    private void openPDFViewer() {
        pdfView = findViewById(R.id.PDFView);
        // Loads from the same content URI that sharing uses, with 10 units of spacing between
        // pages. Load and error callbacks come back to this activity.
        pdfView.fromUri(getTempFileContentURI())
                .spacing(10)
                .onLoad(this)
                .onError(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .enableAnnotationRendering(true)
                .load();
    }

    @Override
    public void loadComplete(int nbPages) {
        // The PDF view is revealed only now, so the loader stays up while the pages are being
        // prepared.
        loadedViewer = true;
        showLoader(false);
        pdfView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable t) {
        // A rendering failure shows the same error text as a failed copy step.
        onDocumentViewerError();
    }
}
