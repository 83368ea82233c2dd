/*
 * Robolectric tests of WheelView<Integer> over the items 1 to 10. setUp records every position the
 * listener reports and lays the wheel out at 100x200 px inside an activity. The first test checks
 * direct selection, a silent selection and an out-of-range index; the second checks that a drag
 * snaps to an item and reports it only once the snap has run.
 */
package com.evvirio.neckmassager.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.app.Activity;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
  private WheelView<Integer> wheel;
  private final List<Integer> selected = new ArrayList<>();

  @Before
  public void setUp() {
    wheel = new WheelView<>(RuntimeEnvironment.getApplication());
    wheel.setData(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
    wheel.setTextSize(20, false);
    wheel.setOnItemSelectedListener((w, data, position) -> selected.add(position));
    Robolectric.setupActivity(Activity.class).setContentView(wheel, new ViewGroup.LayoutParams(100, 200));
    // Running the main looper finishes layout, so item heights exist before a test selects or
    // drags.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void selectingNotifiesUnlessMirroringAndIgnoresOutOfRange() {
    wheel.setSelectedItemPosition(4);
    assertEquals(Arrays.asList(4), selected);
    // With these flags the position moves to 7, but the listener is not called.
    wheel.setSelectedItemPosition(7, true, false);
    assertEquals(7, wheel.getSelectedItemPosition());
    assertEquals(1, selected.size());
    // Valid positions are 0 to 9, so 10 is ignored and the selection stays at 7.
    wheel.setSelectedItemPosition(10);
    assertEquals(7, wheel.getSelectedItemPosition());
  }

  @Test
  public void dragSnapsToTheNearestItemThenNotifies() {
    long t = SystemClock.uptimeMillis();
    // Finger goes down at y=150 and moves up in two 50 px steps to y=50, a 100 px drag.
    wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
    wheel.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, 100, 0));
    wheel.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, 50, 0));
    wheel.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, 50, 0));
    // Nothing is reported on release; the selection comes only after the snap scroll, which runs
    // when the looper is advanced by a second.
    assertEquals(0, selected.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // 100 px of 40 px items: 2.5 items, rounded to 3
    assertEquals(Arrays.asList(3), selected);
    assertEquals(3, wheel.getSelectedItemPosition());
  }
}
