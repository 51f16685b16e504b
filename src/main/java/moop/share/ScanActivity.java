/*
 * Shows a full-screen camera preview, decodes QR codes from preview frames with ZXing, and
 * finishes with the first text that Pairing.parseQr accepts, returned in the "text" extra with
 * RESULT_OK. The camera opens only once the TextureView surface exists and the camera permission
 * is granted, so whichever of onSurfaceTextureAvailable, onRequestPermissionsResult or onResume
 * comes last opens it. It closes on pause or when the surface is destroyed. onPreviewFrame hands
 * at most one frame at a time to a worker thread, and the busy and done flags coordinate those
 * threads with the camera callback.
 */
package moop.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** شاشة مسح الـ QR من الكاميرا. */
public class ScanActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private TextureView tv;
    private Camera cam;
    private int pw, ph;
    /**
     * busy is true while a frame is being decoded, and done is set once a pairing QR code is
     * accepted. Both are volatile because decoder threads write them and the camera callback
     * thread reads them.
     */
    private volatile boolean busy, done;
    private TextView hint;
    /**
     * A single reader is shared by all decoder threads; the busy flag keeps more than one thread
     * from using it at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> fmts = new ArrayList<BarcodeFormat>();
        fmts.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmts);
        // Limiting formats to QR codes and enabling TRY_HARDER spends more decode time per frame
        // in exchange for a better hit rate.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        tv = new TextureView(this);
        tv.setSurfaceTextureListener(this);
        root.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        hint = new TextView(this);
        hint.setText("وجّه الكاميرا على الـQR");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(18);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(24, 24, 24, 24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        root.addView(hint, lp);
        setContentView(root);

        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The result callback does not check the request code. It opens the camera if the
            // surface is already ready; otherwise onSurfaceTextureAvailable does it later.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (tv.isAvailable()) openCamera(tv.getSurfaceTexture());
        } else {
            hint.setText("محتاج إذن الكاميرا عشان أمسح الـQR (أو استخدم الاقتران بالاسم)");
        }
    }

    private boolean hasCam() {
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        if (hasCam()) openCamera(st);
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture once the camera is closed.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { closeCamera(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    private void openCamera(SurfaceTexture st) {
        // Guards against opening twice when several of the open triggers fire.
        if (cam != null) return;
        try {
            cam = Camera.open();
            Camera.Parameters p = cam.getParameters();
            // اختر أصغر معاينة عرضها بين 640 و1280
            Camera.Size best = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width >= 640 && s.width <= 1280) {
                    // e.g. supported widths of 1920, 1280, 800 and 640 select 640; if no width
                    // falls in range, the camera's default size is kept.
                    if (best == null || s.width < best.width) best = s;
                }
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            cam.setParameters(p);
            // Read back after setParameters so the decoder uses the size the camera actually
            // applied.
            pw = cam.getParameters().getPreviewSize().width;
            ph = cam.getParameters().getPreviewSize().height;
            // ضبط اتجاه العرض حسب دوران الشاشة
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            int deg = (rot == Surface.ROTATION_90 ? 90 : rot == Surface.ROTATION_180 ? 180
                    : rot == Surface.ROTATION_270 ? 270 : 0);
            // Converts display rotation to degrees and subtracts it from the sensor orientation of
            // camera 0; e.g. sensor 90 with the display at rotation 1 (90 degrees) gives 0.
            cam.setDisplayOrientation((info.orientation - deg + 360) % 360);
            cam.setPreviewTexture(st);
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Throwable t) {
            hint.setText("الكاميرا مش شغالة: " + t.getMessage());
            // Releases a half-configured camera so that a later trigger can retry the open.
            closeCamera();
        }
    }

    private void closeCamera() {
        // The preview callback is cleared first so that no frame arrives while the camera is being
        // stopped and released.
        try { if (cam != null) { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } }
        catch (Throwable ignored) {}
        cam = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera c) {
        // Frames that arrive while another is still decoding are dropped rather than queued.
        if (busy || done || data == null) return;
        busy = true;
        new Thread(new Runnable() { public void run() {
            try {
                // Treats the first pw*ph bytes of the frame as luminance, which matches the Y
                // plane of the camera's default NV21 preview format.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, pw, ph, 0, 0, pw, ph, false);
                BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
                Result r = reader.decodeWithState(bmp);
                if (r != null) {
                    String txt = r.getText();
                    // QR codes that are not pairing links are ignored and scanning continues;
                    // setting done stops any further frames from being decoded.
                    if (Pairing.parseQr(txt) != null && !done) {
                        done = true;
                        runOnUiThread(new Runnable() { public void run() {
                            setResult(RESULT_OK, new Intent().putExtra("text", txt));
                            finish();
                        }});
                    }
                }
            } catch (Throwable ignored) {
                // NotFoundException أو إطار مشوّش — طبيعي
            } finally {
                // reset clears reader state between frames, and clearing busy in finally lets the
                // next frame through even when decoding throws.
                reader.reset();
                busy = false;
            }
        }}).start();
    }

    /**
     * Closing on pause frees the camera for other apps; onResume reopens it only when both the
     * surface and the permission are present.
     */
    @Override protected void onPause() { super.onPause(); closeCamera(); }
    @Override protected void onResume() {
        super.onResume();
        if (tv != null && tv.isAvailable() && hasCam()) openCamera(tv.getSurfaceTexture());
    }
}
