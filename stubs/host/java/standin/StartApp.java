/*
 * The app's start here: Robolectric is its host. Switches the stand-in massager on, launches
 * RouteActivity as Android would, starts each activity the app asks for, and prints the screen
 * reached (its title and visible texts). On x86, where Robolectric's native graphics load, it also
 * writes a PNG of that screen to target/start-screen.png. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evvirio.neckmassager.activity.RouteActivity;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FakeMassager.prepareEnvironment(app);
    FakeMassager massager = new FakeMassager("M6-0001", "C0:FF:EE:00:00:01", -52);
    massager.powerOn();
    Activity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("started: " + next.getComponent().getShortClassName());
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
    printTexts(activity.getWindow().getDecorView());
    String arch = System.getProperty("os.arch");
    if ("amd64".equals(arch) || "x86_64".equals(arch)) {
      View root = activity.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new android.graphics.Canvas(bitmap));
      try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("picture: target/start-screen.png");
    }
    massager.close();
  }

  private static void printTexts(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
