/*
 * Exercises the operation screen over a connected FakeMassager. Device status frames must set the
 * pickers, buttons and images, and touches on the screen must reach the device as frames. Tests
 * either change the massager's status bytes and call notifyStatus, or drive views by clicks and
 * synthetic drags. They then wait until wrote sees the expected code and value. Images are
 * compared by the top-left pixel of the shown bitmap against the drawable resource. Refused
 * commands, a put-down device and a lost link must leave the screen usable and raise no Rx errors.
 */
package com.evvirio.neckmassager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.evvirio.neckmassager.util.UI;
import androidx.recyclerview.widget.RecyclerView;
import com.evvirio.neckmassager.AppTestBase;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.view.WheelView;
import com.evvirio.neckmassager.viewModel.OperationViewModel;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OperationFragmentTest extends AppTestBase {
  private static OperationFragment fragment(Activity a) {
    // Casts the fragment in fragment_container so tests can reach its view model and popup.
    return (OperationFragment) ((OperationActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  private static int pixel(Activity a, int id) {
    // Throws if the view's drawable is not a BitmapDrawable.
    return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
  }

  private int pixel(int drawable) {
    // The resource's own top-left pixel, to compare with what a view shows.
    return UI.readBitmap(app, drawable).getPixel(0, 0);
  }

  /** The mode item at position has settled in the carousel's centre. */
  private static boolean centred(Activity a, int position) {
    RecyclerView modes = a.findViewById(R.id.mode_picker);
    RecyclerView.ViewHolder item = modes.findViewHolderForAdapterPosition(position);
    // Allowing 1 px absorbs integer division: in a 1080 px wide picker, the item's left plus right
    // halved must land between 539 and 541.
    return item != null && modes.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
        && Math.abs((item.itemView.getLeft() + item.itemView.getRight()) / 2 - modes.getWidth() / 2) <= 1;
  }

  private static void drag(View v, float fromX, float fromY, float toX, float toY) {
    // A down, two moves and an up spread over two seconds, reaching the midpoint at 500 ms; every
    // event shares the down time t.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, toX, toY, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  @Test
  public void statusFrameSetsControlsAndImages() {
    Activity a = connect();
    // As ModelRulesTest parses the frame, index 3 is mode, 4 strength, 5 heat, 8 minutes, 1
    // battery and 11 running.
    massager.setStatus(3, 4);
    massager.setStatus(4, 7);
    massager.setStatus(5, 3);
    massager.setStatus(8, 20);
    massager.setStatus(1, 10);
    massager.setStatus(11, 1);
    massager.notifyStatus();
    WheelView<?> strength = a.findViewById(R.id.strength_picker);
    waitFor("strength synced", () -> strength.getSelectedItemPosition() == 7);
    // A time of 20 minutes shows at picker position 19, so positions count minutes from 1.
    waitFor("time synced", () -> ((WheelView<?>) a.findViewById(R.id.time_picker)).getSelectedItemPosition() == 19);
    waitFor("mode synced", () -> fragment(a).mViewModel.getMode() == MassageMode.MASSAGE);
    waitFor("reported mode centred", () -> centred(a, MassageMode.MASSAGE.ordinal()));
    // Position 7 of STRENGTH_OPTIONS holds strength 7.
    assertEquals(Integer.valueOf(7), OperationViewModel.STRENGTH_OPTIONS.get(strength.getSelectedItemPosition()));
    assertEquals(3, ((HorizontalView) a.findViewById(R.id.heat_picker)).getCurrentItem());
    assertTrue(view(a, R.id.heat_btn_3).isSelected());
    assertTrue(view(a, R.id.start_button).isSelected());
    assertEquals("20:00", text(a, R.id.left_time_text));
    // A battery of 10 shows the low image; the two images are checked to differ so the pixel test
    // can tell low from charging.
    waitFor("low battery image", () -> pixel(a, R.id.battery_image) == pixel(R.drawable.battery_low));
    assertEquals(pixel(R.drawable.device_connected), pixel(a, R.id.device_image));
    assertNotEquals(pixel(R.drawable.battery_low), pixel(R.drawable.battery_charging));
    // Setting index 2 marks the device as charging.
    massager.setStatus(2, 1);
    massager.notifyStatus();
    waitFor("charging image", () -> pixel(a, R.id.battery_image) == pixel(R.drawable.battery_charging));
  }

  @Test
  public void startSendsTheSettingsCountsDownAndStopSendsStop() {
    Activity a = connect();
    massager.clearWrites();
    click(a, R.id.start_button);
    waitFor("running", () -> wrote(0xf1, 1));
    List<byte[]> writes = massager.writes();
    int[] codes = {0xf2, 0xf4, 0xf3, 0xf7, 0xf1};
    for (int i = 0; i < codes.length; i++) assertEquals(codes[i], writes.get(i)[0] & 0xff);
    // The four settings frames precede the run frame, and the time frame carries 15, the default
    // minutes.
    assertEquals(15, writes.get(3)[1]);
    // Three seconds of running take the display from 15:00 to 14:57.
    waitFor("countdown", () -> text(a, R.id.left_time_text).equals("14:57"));
    click(a, R.id.start_button);
    // A second press writes the stop frames and not-running, and deselects the button.
    waitFor("stop", () -> wrote(0xf2, 6) && wrote(0xf1, 0));
    assertFalse(view(a, R.id.start_button).isSelected());
  }

  @Test
  public void countdownStopsFiveSecondsBeforeTheEnd() {
    // A one-minute run lets an hour of looper time reach the end.
    massager.setStatus(8, 1);
    Activity a = connect();
    List<String> shown = new ArrayList<>();
    ((TextView) a.findViewById(R.id.left_time_text)).addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence t, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence t, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable t) { shown.add(t.toString()); }
    });
    click(a, R.id.start_button);
    waitFor("running", () -> wrote(0xf1, 1));
    massager.clearWrites();
    // Idling an hour runs the countdown out. The screen shows 00:05 but never 00:04, so it stops
    // itself five seconds before the end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    waitFor("stopped", () -> wrote(0xf2, 6) && wrote(0xf1, 0));
    assertTrue(shown.toString(), shown.contains("00:05") && !shown.contains("00:04"));
  }

  @Test
  public void modeHeatStrengthAndTimeChangesReachTheDevice() {
    Activity a = connect();
    RecyclerView modes = a.findViewById(R.id.mode_picker);
    waitFor("mode items", () -> modes.getChildCount() > 2);
    // Tapping the third mode item sends mode 2 and scrolls that item to the centre.
    modes.getChildAt(2).performClick();
    waitFor("mode", () -> wrote(0xf2, 2));
    waitFor("tapped mode centred", () -> centred(a, 2));
    click(a, R.id.heat_btn_2);
    waitFor("heat button", () -> wrote(0xf4, 2));
    HorizontalView heat = a.findViewById(R.id.heat_picker);
    // Dragging the heat wheel from 20% to 70% of its width moves it to heat 0.
    drag(heat, heat.getWidth() * 0.2f, 10, heat.getWidth() * 0.7f, 10);
    waitFor("heat wheel", () -> wrote(0xf4, 0));
    WheelView<?> strength = a.findViewById(R.id.strength_picker);
    // Each wheel shows five items, so a fifth of the height is one item; dragging from item 4 up
    // to item 1 raises strength by three positions.
    int itemHeight = strength.getHeight() / 5;
    int level = strength.getSelectedItemPosition() + 3;
    drag(strength, 10, itemHeight * 4, 10, itemHeight);
    waitFor("strength wheel", () -> wrote(0xf3, level));
    WheelView<?> time = a.findViewById(R.id.time_picker);
    // Dragging the time wheel up two items sets 15 + 2 minutes.
    drag(time, 10, itemHeight * 4, 10, itemHeight * 2);
    waitFor("time wheel", () -> wrote(0xf7, 15 + 2));
  }

  @Test
  public void deviceTimeWaitsWhileTheTimeIsBeingSet() {
    Activity a = connect();
    WheelView<?> time = a.findViewById(R.id.time_picker);
    // While onSettingTime is true, the device's 20 minutes are ignored and the picker stays at the
    // default position 14; once false, the reported time is applied.
    BleDeviceTalk.getInstance(app).onSettingTime.onNext(true);
    massager.setStatus(8, 20);
    runFor(2500);
    assertEquals(14, time.getSelectedItemPosition());
    BleDeviceTalk.getInstance(app).onSettingTime.onNext(false);
    waitFor("the device's time once set", () -> time.getSelectedItemPosition() == 19);
  }

  @Test
  public void refusedCommandsLeaveTheScreenRunning() {
    Activity a = connect();
    // A refused refresh leaves the button unselected; once commands are accepted, the display
    // switches to the refresh text.
    massager.refused.add(0xf6);
    click(a, R.id.refresh_button);
    waitFor("refresh refused", () -> wrote(0xf6, 1));
    runFor(300);
    assertFalse(view(a, R.id.refresh_button).isSelected());
    massager.refused.clear();
    click(a, R.id.refresh_button);
    waitFor("refresh on", () -> text(a, R.id.left_time_text).equals(app.getString(R.string.refresh_time_text)));

    // With refresh on, a time change first writes refresh off; both are refused, as are mute, shut
    // down and the shut down that follows the elder lock.
    massager.refused.addAll(List.of(0xf6, 0xf7, 0xf8, 0xf9));
    WheelView<?> time = a.findViewById(R.id.time_picker);
    int itemHeight = time.getHeight() / 5;
    drag(time, 10, itemHeight * 4, 10, itemHeight * 2);
    waitFor("refresh off and time refused", () -> wrote(0xf6, 0) && wrote(0xf7, 15 + 2));
    OperationFragment f = fragment(a);
    click(a, R.id.device_image);
    f.mPopup.getContentView().findViewById(R.id.mute_button).performClick();
    waitFor("mute refused", () -> wrote(0xf8, 0));
    f.mPopup.getContentView().findViewById(R.id.shutdown_button).performClick();
    confirm();
    waitFor("shut down refused", () -> wrote(0xf9, 0));
    massager.clearWrites();
    click(a, R.id.elder_lock_button);
    confirm();
    // The lock frame is followed by shut down even when shut down is refused, and the link must
    // stay up with no Rx error.
    waitFor("locked, shut down refused", () -> wrote(0xf5, 1) && wrote(0xf9, 0));
    runFor(300);
    assertEquals(List.of(), rxErrors);
    assertTrue(massager.isConnected());
  }

  @Test
  public void putDownDeviceShowsTheSnackAndGetsNothing() {
    Activity a = connect();
    // With the device not touching, the screen warns with a snackbar and sends no heat or mode
    // frames for at least 700 ms.
    massager.setPickedUp(false);
    massager.notifyStatus();
    waitFor("snack", () -> a.findViewById(com.google.android.material.R.id.snackbar_text) != null);
    assertEquals(app.getString(R.string.untouch_msg), text(a, com.google.android.material.R.id.snackbar_text));
    massager.clearWrites();
    click(a, R.id.heat_btn_3);
    // setMode is given the fragment's touch state, so it too must send nothing.
    fragment(a).mViewModel.setMode(3, fragment(a).isTouched());
    runFor(700);
    assertTrue(massager.writes().isEmpty());
    massager.setPickedUp(true);
    massager.notifyStatus();
    // Picking the device up again is reported by a toast.
    waitFor("toast", () -> app.getString(R.string.touch_msg).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void refreshButtonTogglesRefreshMode() {
    Activity a = connect();
    click(a, R.id.refresh_button);
    waitFor("refresh on", () -> wrote(0xf6, 1) && text(a, R.id.left_time_text).equals(app.getString(R.string.refresh_time_text)));
    assertTrue(view(a, R.id.refresh_button).isSelected());
  }

  @Test
  public void elderLockLocksShutsDownThenHintsRestartAndBigLockUnlocks() {
    Activity a = connect();
    // Confirming the elder lock sends lock and then shut down, after which a dialog hints to
    // restart.
    click(a, R.id.elder_lock_button);
    confirm();
    waitFor("locked", () -> wrote(0xf5, 1));
    waitFor("shut down", () -> wrote(0xf9, 0));
    waitFor("restart hint", () -> latestDialog().isShowing() && ((TextView) latestDialog()
        .findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString()
        .equals(app.getString(R.string.restart_after_lock_msg)));

    // switched on again, the massager is reconnected by the screen and reports its lock
    massager.powerOn();
    waitFor("lock mask", () -> massager.isConnected() && view(a, R.id.lock_mask).getVisibility() == View.VISIBLE);
    massager.clearWrites();
    click(a, R.id.big_lock_button);
    confirm();
    waitFor("unlocked", () -> wrote(0xf5, 0) && view(a, R.id.lock_mask).getVisibility() == View.GONE);
  }

  @Test
  public void devicePopupMutesShutsDownAndReconnects() {
    Activity a = connect();
    // On connect the screen sends mute 0 and language 1; resetting mute to -1 lets the next wait
    // see a fresh write.
    waitFor("mute and language sent on connect", () -> massager.mute == 0 && massager.language == 1);
    OperationFragment f = fragment(a);
    click(a, R.id.device_image);
    assertTrue(f.mPopup.isShowing());
    massager.mute = -1;
    f.mPopup.getContentView().findViewById(R.id.mute_button).performClick();
    waitFor("muted", () -> massager.mute == 0);
    click(a, R.id.device_image);
    // The second press turns sound back on and saves mute as off.
    f.mPopup.getContentView().findViewById(R.id.mute_button).performClick();
    waitFor("sound on", () -> massager.mute == 1);
    assertFalse(AppUtil.getMute(app));

    // After shut down the link drops; reconnect shows a dialog and succeeds once the massager is
    // powered on, toasting already_connected.
    f.mPopup.getContentView().findViewById(R.id.shutdown_button).performClick();
    confirm();
    waitFor("shut down", () -> wrote(0xf9, 0) && !massager.isConnected());

    f.mPopup.getContentView().findViewById(R.id.reconnect_button).performClick();
    idle();
    assertTrue(latestDialog().isShowing());
    runFor(300);
    massager.powerOn();
    waitFor("reconnected", () -> app.getString(R.string.already_connected).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(massager.isConnected());
    // The scan button closes the operation screen.
    f.mPopup.getContentView().findViewById(R.id.scan_button).performClick();
    assertTrue(a.isFinishing());
  }

  @Test
  public void lostLinkShowsTheErrorAndReconnects() {
    Activity a = connect();
    OperationFragment f = fragment(a);
    // Dropping the link shows disconnect_error_msg in the popup's bottom text, and the screen
    // reconnects on its own.
    massager.dropConnection();
    TextView bottom = f.mPopup.getContentView().findViewById(R.id.pop_bottom_text);
    waitFor("error shown", () -> bottom.getText().toString().equals(app.getString(R.string.disconnect_error_msg)));
    waitFor("reconnected", () -> massager.isConnected()
        && bottom.getText().toString().equals(app.getString(R.string.already_connected)));
  }

  @Test
  public void startWithoutConnectionToastsNotConnected() {
    // Without a connection, the start button only toasts and never shows the lock mask.
    Activity a = launch(OperationActivity.class);
    click(a, R.id.start_button);
    assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    assertNotEquals(View.VISIBLE, view(a, R.id.lock_mask).getVisibility());
  }
}
