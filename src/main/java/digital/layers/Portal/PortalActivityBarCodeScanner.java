/*
 * Runs a single camera barcode scan inside PortalActivity and reports the outcome through a
 * Callback. scan stores the options and callback and asks for the camera permission. Once
 * onRequestPermissionsResult is called with the grant results, it either fails the callback or
 * calls startScan. startScan sets up the scanner view lazily on the UI thread, applies mirroring
 * and the chosen camera, and decodes one QR or Code 128 barcode; it then pauses the camera, beeps
 * and hands over the result.
 */
package digital.layers.Portal;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import digital.layers.Portal.Web.WebPortalDelegate.BarcodeScanningOptions;

import java.util.Arrays;
import java.util.List;

public class PortalActivityBarCodeScanner {

    public interface Callback {
        void onStart();
        void onSuccess(BarcodeResult result);
        void onFailure(Exception e);
    }

    private final PortalActivity activity;
    private boolean barcodeScannerInitialized = false;
    private BeepManager beepManager;

    private BarcodeScanningOptions options;
    private Callback callback;

    public PortalActivityBarCodeScanner(PortalActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs once per instance, so later scans reuse the same view, beep manager and decoder limited
     * to QR and Code 128.
     */
    private void initBarcodeScanner() {
        if (this.barcodeScannerInitialized) return;
        beepManager = new BeepManager(this.activity);
        barcodeView = this.activity.findViewById(R.id.barcode_scanner);
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText("");
        this.barcodeScannerInitialized = true;
    }

    public void scan(BarcodeScanningOptions options, Callback callback) {
        this.options = options;
        this.callback = callback;
        this.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE);
    }

    private void startScan() {
        // Continuous mode is rejected before onStart is called, so such a request only ever
        // receives onFailure.
        if (this.options.mode == BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS) {
            this.callback.onFailure(new Exception("Continuous mode not implemented."));
            return;
        }
        this.callback.onStart();
        this.activity.runOnUiThread(() -> {
            initBarcodeScanner();
            // A scale of -1 mirrors the preview along that axis.
            barcodeView.setScaleX(options.invertX ? -1f : 1f);
            barcodeView.setScaleY(options.invertY ? -1f : 1f);
            BarcodeCallback barcodeCallback = new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    // Results without text are dropped without pausing the camera or calling the
                    // callback.
                    if (result.getText() == null) return;
                    barcodeView.pauseAndWait();
                    beepManager.playBeepSoundAndVibrate();
                    callback.onSuccess(result);
                }
                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) { }
            };
            // The camera is paused, and the call waits for that, so the requested camera id takes
            // effect when resume reopens it.
            barcodeView.pauseAndWait();
            barcodeView.getCameraSettings().setRequestedCameraId(this.options.camera.id);
            barcodeView.resume();
            barcodeView.decodeSingle(barcodeCallback);
        });
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Only one permission is requested, so only the first result is checked; an empty array,
        // as from an interrupted request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.startScan();
            return;
        }
        this.callback.onFailure(new Exception("Camera permission denied"));
    }

    private DecoratedBarcodeView barcodeView;

    public void stop() {
        // A scan that failed before it started has no scanner view yet.
        if (barcodeView != null) barcodeView.pause();
    }

}
