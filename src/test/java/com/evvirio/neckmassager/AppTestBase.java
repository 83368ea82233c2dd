package com.evvirio.neckmassager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import io.reactivex.plugins.RxJavaPlugins;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.FakeMassager;

/** Each test gets a fresh app state and a stand-in massager ("APEX-0001") switched on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected Application app;
  protected FakeMassager massager;
  private final List<ActivityController<?>> controllers = new ArrayList<>();
  /** Errors that no subscriber handled (the app would crash on each). */
  protected final List<Throwable> rxErrors = new CopyOnWriteArrayList<>();

  @Before
  public void setUpMassager() throws Exception {
    app = RuntimeEnvironment.getApplication();
    RxJavaPlugins.setErrorHandler(rxErrors::add);
    for (Class<?> singleton : new Class<?>[] {BleDeviceManager.class, BleDeviceTalk.class}) {
      java.lang.reflect.Field field = singleton.getDeclaredField("sInstance");
      field.setAccessible(true);
      field.set(null, null);
    }
    FakeMassager.prepareEnvironment(app);
    massager = new FakeMassager("APEX-0001", "C0:FF:EE:00:00:01", -52);
    massager.powerOn();
  }

  @After
  public void tearDown() {
    for (int i = controllers.size() - 1; i >= 0; i--) {
      try {
        controllers.get(i).pause().stop().destroy();
      } catch (RuntimeException ignored) {
        // already finished by the app
      }
    }
    massager.close();
    RxJavaPlugins.reset();
    // Robolectric makes a new Application for each test in one process: let the next one install
    // its crash handler afresh rather than over this one's
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  protected <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    controllers.add(controller);
    idle();
    return controller.get();
  }

  protected <T extends Activity> T launch(Class<T> type) {
    return launch(type, new Intent(app, type));
  }

  /** Android stops an activity that another one covers. */
  protected void stop(Activity a) {
    for (ActivityController<?> c : controllers) {
      if (c.get() == a) c.pause().stop();
    }
    idle();
  }

  /** The activity that a started next, or null. */
  protected static String nextActivity(Activity a) {
    Intent next = shadowOf(a).getNextStartedActivity();
    return next == null ? null : next.getComponent().getClassName();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the app's threads and the main looper's clock run until cond holds. */
  protected static void waitFor(String what, BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 60_000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs the clock on while the app's threads work, without a condition. */
  protected static void runFor(long ms) {
    long end = System.currentTimeMillis() + ms;
    waitFor("time", () -> System.currentTimeMillis() > end);
  }

  protected static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  protected static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    idle();
  }

  protected static Dialog latestDialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** Taps the latest alert's confirm button. */
  protected static void confirm() {
    latestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_positive).performClick();
    idle();
  }

  protected boolean wrote(int code, int value) {
    for (byte[] w : massager.writes()) {
      if ((w[0] & 0xff) == code && w[1] == value) return true;
    }
    return false;
  }

  /** Scan screen: waits for the massager's row, taps it, and opens the operation screen it asks for. */
  protected OperationActivity connect() {
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    list.getChildAt(0).performClick();
    waitFor("the operation screen", () -> {
      Intent next = shadowOf(scanner).peekNextStartedActivity();
      return next != null && next.getComponent().getClassName().equals(OperationActivity.class.getName());
    });
    Intent next = shadowOf(scanner).getNextStartedActivity();
    stop(scanner);
    OperationActivity operation = launch(OperationActivity.class, next);
    String time = String.format("%02d:00", massager.status(8));
    waitFor("the device's time shown", () -> text(operation, R.id.left_time_text).equals(time));
    return operation;
  }

  protected static View view(Activity a, int id) {
    return a.findViewById(id);
  }
}
