/*
 * Drives the QR scanning screen under Robolectric with a shadow camera. It checks the preview
 * settings the screen picks, the payload it returns, how it holds and frees the camera across
 * pause, resume and surface loss, and how it handles permission and open failures. Helpers read
 * private fields by name (preview, camera, hint, decoder), so renaming those fields breaks these
 * tests. Each test calls start, and showCode feeds one synthetic frame, then waits for the decode
 * thread and the main looper.
 */
package com.custom.etswallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
  /** A camera that another app holds: opening it throws, as on a phone. */
  @Implements(Camera.class)
  public static class BusyCamera extends ShadowCamera {
    @Implementation
    protected static Camera open() {
      throw new RuntimeException("Fail to connect to camera service");
    }
  }

  /**
   * Permission is granted before setup, so it already holds during the create, start and resume
   * steps that setup runs. The surface comes last, so the holder callbacks registered by then are
   * the ones fired.
   */
  private static ActivityController<QrScanActivity> start(boolean granted) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<QrScanActivity> controller = Robolectric.buildActivity(QrScanActivity.class).setup();
    surface(controller.get(), true);
    return controller;
  }

  /** Makes the calls that a phone's window makes when the preview surface comes or goes. */
  private static void surface(QrScanActivity activity, boolean created) {
    SurfaceView preview = ReflectionHelpers.getField(activity, "preview");
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
      if (created) callback.surfaceCreated(preview.getHolder());
      else callback.surfaceDestroyed(preview.getHolder());
    }
  }

  private static Camera camera(Activity activity) {
    return ReflectionHelpers.getField(activity, "camera");
  }

  private static String hint(Activity activity) {
    return ((TextView) ReflectionHelpers.getField(activity, "hint")).getText().toString();
  }

  /** Hands the camera a preview frame that shows text as a QR code, and waits for its decode. */
  private static void showCode(QrScanActivity activity, String text) throws Exception {
    // With the 800x600 preview from the first test, the frame is 800*600*3/2 = 720000 bytes, and
    // the first 480000 of them are the Y plane.
    Camera.Size size = camera(activity).getParameters().getPreviewSize();
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 560, 560);
    // NV21: the Y plane that the decoder reads, then neutral chroma.
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    // Filling everything with 128 first gives the chroma half its neutral value; the loop then
    // overwrites only the luma bytes.
    Arrays.fill(frame, (byte) 128);
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        // Dark modules become luma 0, and everything else becomes 255, including the area outside
        // the 560 by 560 code in the top-left corner. A preview smaller than 560 on either side
        // would crop the code.
        frame[y * size.width + x] = (byte) (x < 560 && y < 560 && code.get(x, y) ? 0 : 255);
      }
    }
    shadowOf(camera(activity)).invokePreviewCallback(frame);
    // The single decode thread ends that frame's work before it runs this empty task.
    ((ExecutorService) ReflectionHelpers.getField(activity, "decoder")).submit(() -> {}).get(20, TimeUnit.SECONDS);
    // Idling the main looper runs anything the decode posted back to the UI thread, so finishing
    // and the result are visible to the asserts that follow.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void scanReturnsThePayloadAndDropsAnOverlongOne() throws Exception {
    // Camera 0 keeps its parameters between opens, so the screen finds these.
    Camera.Parameters offered = Camera.open().getParameters();
    shadowOf(offered).initSupportedPreviewSizes();
    shadowOf(offered).addSupportedPreviewSize(1300, 240);
    shadowOf(offered).addSupportedPreviewSize(1280, 720);
    shadowOf(offered).addSupportedPreviewSize(800, 600);
    shadowOf(offered).addSupportedPreviewSize(320, 240);
    shadowOf(offered).setSupportedFocusModes("auto", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    QrScanActivity activity = start(true).get();
    Camera.Parameters used = camera(activity).getParameters();
    // Of the four offered sizes, the screen is expected to settle on 800x600, with
    // continuous-picture focus and a 90 degree display rotation.
    assertEquals("800x600", used.getPreviewSize().width + "x" + used.getPreviewSize().height);
    assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, used.getFocusMode());
    assertEquals(90, shadowOf(camera(activity)).getDisplayOrientation());

    // A 1025-character text is decoded but not accepted, so the screen stays open. The next
    // payload is 13 + 1011 = 1024 characters and is returned, which pins the limit between the
    // two.
    showCode(activity, "a".repeat(1025));
    assertFalse(activity.isFinishing());
    Thread.sleep(300);
    String payload = "wallet-login:" + "b".repeat(1011);
    showCode(activity, payload);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(payload, shadowOf(activity).getResultIntent().getStringExtra("qr_payload"));
  }

  @Test
  public void cameraIsReleasedWhenHiddenAndReopenedOnResume() {
    // The surface stays created through this pause and resume, so the resume alone opens a fresh
    // camera.
    ActivityController<QrScanActivity> controller = start(true);
    Camera first = camera(controller.get());
    controller.pause();
    assertTrue(shadowOf(first).isReleased());
    controller.resume();
    Camera second = camera(controller.get());
    // Losing the surface while resumed frees the camera even though the screen is not paused.
    surface(controller.get(), false);
    assertTrue(shadowOf(second).isReleased());
    // Without a surface a resume leaves the camera closed.
    controller.pause().resume();
    assertNull(camera(controller.get()));
  }

  @Test
  public void cancelLeavesResultCanceled() {
    QrScanActivity activity = start(true).get();
    ArrayList<View> cancel = new ArrayList<>();
    // The cancel control is found by its visible label, so changing that text breaks this lookup.
    activity.getWindow().getDecorView().findViewsWithText(cancel, "取消扫描", View.FIND_VIEWS_WITH_TEXT);
    cancel.get(0).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void withoutPermissionItAsksAndOpensOnlyOnAGrant() {
    QrScanActivity activity = start(false).get();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(71, request.requestCode);
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    assertNull(camera(activity));
    activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(hint(activity).startsWith("未授予相机权限"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // start already created the surface, so the granted result alone is enough to open the camera.
    activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNotNull(camera(activity));
  }

  @Test
  public void anEmptyPermissionResultCountsAsADenial() {
    QrScanActivity activity = start(false).get();
    // Empty arrays, which Android delivers when a permission request is interrupted, must show the
    // same hint as an explicit denial.
    activity.onRequestPermissionsResult(71, new String[0], new int[0]);
    assertTrue(hint(activity).startsWith("未授予相机权限"));
  }

  @Test
  @Config(shadows = BusyCamera.class)
  public void aCameraThatFailsToOpenShowsAHint() {
    QrScanActivity activity = start(true).get();
    assertNull(camera(activity));
    assertTrue(hint(activity).startsWith("无法打开相机"));
  }
}
