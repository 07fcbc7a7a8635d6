package education.layers.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import digital.layers.Portal.DocumentViewerActivity;
import digital.layers.Portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private View viewerShows(Intent extras, int textId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentViewerActivity.class).putExtras(extras);
        try (ActivityController<DocumentViewerActivity> controller = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup()) {
            View text = controller.get().findViewById(textId);
            for (int i = 0; i < 50 && text.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            return text;
        }
    }

    @Test
    public void documentViewerCopiesDataUriAndShowsUnsupportedType() throws Exception {
        View text = viewerShows(new Intent().putExtra("URL", "data:text/plain;base64,aGVsbG8=").putExtra("fileName", "a.txt"), R.id.noSupportText);
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void documentViewerWithoutUrlShowsError() throws Exception {
        assertEquals(View.VISIBLE, viewerShows(new Intent(), R.id.onErrorText).getVisibility());
    }
}
