/*
 * Robolectric checks of what the app sets up at process start and of its UI helpers. The icon
 * fonts and the CrashCatchUtil handler must already be in place when the first test line runs,
 * since nothing in the test installs them. A thrown crash must be written to a log file and then
 * reach the previous default handler. PickerBgDrawable must paint red, and UI's HUD and alert
 * helpers must show their labels, dismiss, and run the chosen button's callback.
 */
package com.evvirio.neckmassager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.view.PickerBgDrawable;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.Iconics;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessAndUiTest {
  @Test
  public void processStartRegistersFontsAndTheCrashHandlerLogsThenHandsOn() throws Exception {
    assertNotNull(Iconics.findFont("gmd", null));
    assertNotNull(Iconics.findFont("faw", null));
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashCatchUtil);

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    List<Throwable> handedOn = new ArrayList<>();
    // Installing the recording lambda before init matters: init takes whatever handler is current
    // as the one to hand on to, and puts CrashCatchUtil back as the default. The call below
    // therefore reaches CrashCatchUtil first, which writes the log and then passes the same
    // Throwable to the lambda.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    CrashCatchUtil.getInstance().init(RuntimeEnvironment.getApplication());
    RuntimeException crash = new RuntimeException("boom");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    assertSame(crash, handedOn.get(0));
    // PATH is a private static field, so it is read by reflection to find the directory the log
    // went to; exactly one file is expected there.
    java.lang.reflect.Field path = CrashCatchUtil.class.getDeclaredField("PATH");
    path.setAccessible(true);
    File[] logs = new File((String) path.get(null)).listFiles();
    assertEquals(1, logs.length);
    assertTrue(logs[0].getName().startsWith(RuntimeEnvironment.getApplication().getPackageName()));
    String log = new String(Files.readAllBytes(logs[0].toPath()));
    // The log text is the assertion message, so a failure prints what was written. Both the app
    // version and the exception message must appear in it.
    assertTrue(log, log.contains("App Version: 1.5.3") && log.contains("boom"));
  }

  @Test
  public void pickerBackgroundDrawsItsRedRoundedShape() {
    PickerBgDrawable background = new PickerBgDrawable();
    background.setBounds(0, 0, 100, 60);
    // Drawing onto a 100x60 bitmap only has to complete without throwing; the colour check is the
    // real assertion.
    background.draw(new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)));
    // 0xFFFF0000 is opaque red in ARGB.
    assertEquals(0xFFFF0000, background.getPaint().getColor());
  }

  /**
   * Collects the text of every TextView in the tree depth first, each followed by a space, so a
   * TextView "Scanning" gives "Scanning ". Views that are neither TextView nor ViewGroup add "".
   */
  private static String texts(View v) {
    if (v instanceof TextView) return ((TextView) v).getText() + " ";
    StringBuilder all = new StringBuilder();
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
    }
    return all.toString();
  }

  private static void assertHudShowsThenDismisses(KProgressHUD hud, String label) {
    // The caller's HUD argument is evaluated before this runs, so the latest dialog is the one
    // that HUD just showed.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(label));
    hud.dismiss();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void hudsShowTheirLabelsAndAlertsRunTheirChoice() {
    Activity a = Robolectric.setupActivity(Activity.class);
    assertHudShowsThenDismisses(UI.showProgressHud(a, R.string.scanning_device), a.getString(R.string.scanning_device));
    assertHudShowsThenDismisses(UI.showSuccessHud(a, R.string.already_connected), a.getString(R.string.already_connected));
    assertHudShowsThenDismisses(UI.showErrorHud(a, R.string.fail_to_connect), a.getString(R.string.fail_to_connect));

    List<String> chosen = new ArrayList<>();
    UI.alert(a, R.string.tip, R.string.shutdown_warn_msg, d -> chosen.add("yes"), d -> chosen.add("no"));
    // Clicking the negative button must run only the second callback, leaving chosen as ["no"].
    ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_negative).performClick();
    assertEquals(List.of("no"), chosen);
  }
}
