/*
 * Shows a full-screen camera preview with a hint banner and a cancel button, scans preview frames
 * for a QR code, and returns the first decoded text to the caller as the "qr_payload" extra with
 * RESULT_OK. The camera opens only when the surface exists, the permission is held and the screen
 * is not finished. Surface, resume and permission callbacks all call openCamera, and whichever
 * arrives last actually opens it. Frames are sampled at most every 250 ms and handed to one
 * background thread, with an atomic flag keeping at most one decode in flight.
 */
package com.custom.etswallet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QrScanActivity extends Activity implements SurfaceHolder.Callback {
  private SurfaceView preview;
  private TextView hint;
  private Camera camera;
  private boolean ready = false;
  /**
   * Once true, the camera is not reopened, frames are ignored and no second result is delivered;
   * it is set on destroy or on the first accepted decode.
   */
  private boolean finished = false;
  private long lastFrame;
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  /**
   * True while a frame is queued or being decoded; frames arriving meanwhile are dropped instead
   * of piling up on the executor.
   */
  private final AtomicBoolean decoding = new AtomicBoolean(false);

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Default result, so leaving through the cancel button or back reports cancellation.
    setResult(RESULT_CANCELED);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    preview = new SurfaceView(this);
    root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    preview.getHolder().addCallback(this);

    hint = new TextView(this);
    hint.setText("扫一扫登录\n请将 wallet-login.example 登录二维码放入画面");
    hint.setTextColor(Color.WHITE);
    hint.setTextSize(17);
    hint.setGravity(Gravity.CENTER);
    hint.setBackgroundColor(0xBB111711);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(MATCH_PARENT, 160, Gravity.TOP);
    root.addView(hint, hintParams);

    Button cancel = new Button(this);
    cancel.setText("取消扫描");
    cancel.setOnClickListener(v -> finish());
    FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(MATCH_PARENT, 140, Gravity.BOTTOM);
    root.addView(cancel, cancelParams);
    setContentView(root);

    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // The request code must match the one checked in onRequestPermissionsResult; when permission
      // is already granted, surfaceCreated opens the camera instead.
      requestPermissions(new String[] {Manifest.permission.CAMERA}, 71);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode == 71) {
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera();
      else hint.setText("未授予相机权限\n可取消后在系统设置中允许相机，再重新扫描");
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    ready = true;
    openCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    ready = false;
    closeCamera();
  }

  @Override
  public void onResume() {
    super.onResume();
    openCamera();
  }

  @Override
  public void onPause() {
    // Releases the camera when leaving the foreground; onResume reopens it if the surface still
    // exists.
    closeCamera();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    finished = true;
    closeCamera();
    // Drops queued decodes; a result posted afterwards is ignored because finished is already set.
    decoder.shutdownNow();
    super.onDestroy();
  }

  private void closeCamera() {
    Camera current = camera;
    // Cleared before releasing so a later openCamera starts fresh even if release throws, and a
    // repeated close does nothing.
    camera = null;
    if (current == null) return;
    try {
      // Removes the frame callback before stopping so no further frames reach the decoder.
      current.setPreviewCallback(null);
      current.stopPreview();
      current.release();
    } catch (RuntimeException ignored) {}
  }

  private void openCamera() {
    if (!ready || finished || camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size best = null;
      // Pick the size whose pixel count is closest to 640x480, at most 1280 wide.
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        // Example: for 640x480, 800x600 and 1280x720 the differences are 0, 172800 and 614400, so
        // 640x480 wins; ties keep the earlier size because the comparison is strict.
        if (size.width <= 1280 && (best == null
            || Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480))) {
          best = size;
        }
      }
      if (best != null) parameters.setPreviewSize(best.width, best.height);
      if (parameters.getSupportedFocusModes() != null
          && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      camera.setParameters(parameters);
      camera.setDisplayOrientation(90);
      camera.setPreviewDisplay(preview.getHolder());
      // Read back after setParameters so the luminance source uses the size the camera actually
      // applied.
      Camera.Size frameSize = camera.getParameters().getPreviewSize();
      camera.setPreviewCallback((bytes, c) -> {
        long now = System.currentTimeMillis();
        // compareAndSet both checks and claims the decode slot, so it comes last and a frame
        // rejected by the earlier checks never takes the slot.
        if (finished || now - lastFrame < 250 || !decoding.compareAndSet(false, true)) return;
        lastFrame = now;
        try {
          decoder.execute(() -> {
            try {
              PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, frameSize.width, frameSize.height,
                  0, 0, frameSize.width, frameSize.height, false);
              MultiFormatReader reader = new MultiFormatReader();
              Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
              hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
              hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
              String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
              // Payloads over 1024 characters are ignored and scanning continues.
              if (text.length() > 1024) return;
              runOnUiThread(() -> {
                // Checked again on the UI thread because the screen may have finished after the
                // decode began.
                if (!finished) { finished = true; setResult(RESULT_OK, new Intent().putExtra("qr_payload", text)); finish(); }
              });
            } catch (ReaderException | RuntimeException ignored) {
              // The next preview frame may contain a stable code.
            } finally {
              // Frees the slot whether the frame decoded, failed or was dropped for length.
              decoding.set(false);
            }
          });
        } catch (RejectedExecutionException ignored) {
          // Once the executor is shut down, tasks cannot be queued, so the slot is freed here.
          decoding.set(false);
        }
      });
      camera.startPreview();
    } catch (Exception e) {
      // Releases the partly set-up camera; the next resume or surface creation tries again.
      closeCamera();
      hint.setText("无法打开相机\n请检查相机权限后重新进入扫一扫");
    }
  }
}
