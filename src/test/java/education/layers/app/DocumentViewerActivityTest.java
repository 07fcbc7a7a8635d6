/*
 * Robolectric tests that launch DocumentViewerActivity with string extras and check what it shows,
 * copies, shares and saves. They cover a PDF already in downloads, a data-URI image, a PDF fetched
 * over plain HTTP, and an intent with no source. Copies made on a worker thread are polled with
 * PluginCalls.await, and PDF readiness is signalled by calling loadComplete by hand.
 */
package education.layers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import digital.layers.Portal.DocumentViewerActivity;
import digital.layers.Portal.R;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewerActivityTest {
    /**
     * Extras come as alternating key and value pairs, so the count must be even, or the last key
     * has no value to read.
     */
    private static DocumentViewerActivity open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentViewerActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup().get();
    }

    /**
     * The id must exist in the layout, or getVisibility is called on null.
     */
    private static boolean visible(DocumentViewerActivity viewer, int id) {
        return viewer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadedPdfIsSharedAndSavedFromOptionsOnceLoaded() {
        String download = "content://media/external/downloads/3";
        DocumentViewerActivity viewer = open("viewerUri", download, "viewerMimetype", "application/pdf",
            "fileExtension", "pdf", "fileName", "boletim.pdf");
        viewer.findViewById(R.id.optionsButton).performClick();
        // Until loadComplete is called no options dialog opens, so share and save are unavailable
        // while pages load.
        assertNull(ShadowDialog.getLatestDialog());

        // The PDF library calls back once its pages are ready
        viewer.loadComplete(2);
        assertTrue(visible(viewer, R.id.PDFView));
        viewer.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        // Share goes through a chooser, and the real ACTION_SEND intent is carried as the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(download), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        viewer.findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick();
        // A file that is already a downloads content URI is not copied again; the notification
        // opens that same URI.
        assertEquals(viewer.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        Notification done = shadowOf(viewer.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("boletim.pdf", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse(download), shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void dataUriImageIsCopiedButNotSupportedAndMissingFileIsAnError() throws Exception {
        // The copy is stored as foto.png, taken from the URI's filename parameter rather than from
        // the fileName extra x.
        DocumentViewerActivity viewer = open("URL", "data:image/png;filename=foto.png;base64,iVBORw0K", "fileName", "x");
        // The copy is made off the main thread, so the test polls until the no-support text shows
        // for this image type.
        PluginCalls.await(() -> visible(viewer, R.id.noSupportText));
        // Eight base64 characters make six bytes, which is the length of the stored copy.
        assertEquals(6, new File(viewer.getFilesDir(), "foto.png").length());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.fileViewerProgressBar).getVisibility());

        // An intent with no extras shows the error text.
        assertTrue(visible(open(), R.id.onErrorText));
    }

    @Test
    public void pdfFromPlainHttpIsCopiedAndSavedFromOptions() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("%PDF-1.4 boletim"));
            server.start();
            // The URL extra is fetched over plain HTTP, and the 16-byte body is copied into the
            // files directory under fileName.
            DocumentViewerActivity viewer = open("URL", server.url("/boletim.pdf").toString(), "fileName", "boletim.pdf", "fileExtension", "pdf");
            File copy = new File(viewer.getFilesDir(), "boletim.pdf");
            PluginCalls.await(() -> copy.length() == 16);
            viewer.loadComplete(1);
            viewer.findViewById(R.id.optionsButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.downloadButton).performClick();
            Notification done = shadowOf(viewer.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            // Saving a local copy notifies with a URI from the app's FileProvider, whose authority
            // is the package name plus .fileprovider.
            assertEquals(FileProvider.getUriForFile(viewer, viewer.getPackageName() + ".fileprovider", copy),
                shadowOf(done.contentIntent).getSavedIntent().getData());
        }
    }
}
