/*
 * Walks the app's screens from launch: the route to the intro pager, then the guide with its
 * embedded scanner, then the operation and settings screens. It also covers the PDF viewer and an
 * operation screen built for the aoxim flavor. Each test launches one activity and drives it with
 * clicks or pager moves. It then checks view state or the component of the next started intent,
 * which nextActivity and getNextStartedActivity read from the launching activity. Images are
 * compared by their top-left pixel, and PDFs by counting page objects in the asset bytes.
 */
package com.evvirio.neckmassager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.evvirio.neckmassager.AppTestBase;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.fragment.ScannerFragment;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.view.WheelView;
import com.github.barteksc.pdfviewer.PDFView;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import org.junit.Test;
import standin.FakeMassager;

public class ScreensTest extends AppTestBase {
  @Test
  public void launchOpensTheIntroAndFinishes() {
    // The route screen forwards straight to the intro and finishes itself, so back does not return
    // to it.
    Activity route = launch(RouteActivity.class);
    assertEquals(StartIntroActivity.class.getName(), nextActivity(route));
    assertTrue(route.isFinishing());
  }

  @Test
  public void introPagesTintsAndButtonsLeadToTheGuide() {
    Activity a = launch(StartIntroActivity.class);
    ViewPager pager = a.findViewById(R.id.view_pager);
    Button skip = a.findViewById(R.id.skip_button);
    // The intro has four pages. The skip text is tinted navigationBarColor on the first page and
    // white on the second. On the last page skip is hidden and experience_btn, gone on the first
    // page, can be clicked.
    assertEquals(4, pager.getAdapter().getCount());
    assertEquals(app.getColor(R.color.navigationBarColor), skip.getCurrentTextColor());
    assertEquals(View.GONE, view(a, R.id.experience_btn).getVisibility());
    pager.setCurrentItem(1);
    // idle lets the page-change listener run before the colour is read.
    idle();
    assertEquals(app.getColor(R.color.white), skip.getCurrentTextColor());
    pager.setCurrentItem(3);
    idle();
    assertEquals(View.GONE, skip.getVisibility());
    click(a, R.id.experience_btn);
    assertEquals(GuideActivity.class.getName(), nextActivity(a));
  }

  @Test
  public void guideCyclesItsImageEmbedsTheScannerAndLeadsOn() {
    Activity a = launch(GuideActivity.class);
    // The guide fragment hosts a ScannerFragment in its own child manager, so the guide lists
    // devices without opening ScannerActivity.
    Fragment guide = ((GuideActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    assertTrue(guide.getChildFragmentManager().findFragmentById(R.id.scanner_container) instanceof ScannerFragment);
    ImageView intro = a.findViewById(R.id.intro_image);
    waitFor("first intro image", () -> intro.getDrawable() != null);
    // The intro image cycles; a change in its top-left pixel is taken as the next image being
    // shown.
    int first = ((BitmapDrawable) intro.getDrawable()).getBitmap().getPixel(0, 0);
    waitFor("next intro image", () -> ((BitmapDrawable) intro.getDrawable()).getBitmap().getPixel(0, 0) != first);
    RecyclerView list = a.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    click(a, R.id.skip_button);
    assertEquals(OperationActivity.class.getName(), nextActivity(a));
    click(a, R.id.scan_button);
    assertEquals(ScannerActivity.class.getName(), nextActivity(a));
  }

  @Test
  public void scanningWithLocationOffShowsTheAlertAndDoesNotScan() {
    // With location services off, the scanner shows need_location_msg, adds no rows within 500 ms
    // and shows no refreshing spinner.
    FakeMassager.setLocationEnabled(app, false);
    Activity a = launch(ScannerActivity.class);
    TextView message = latestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
    assertEquals(app.getString(R.string.need_location_msg), message.getText().toString());
    runFor(500);
    assertEquals(0, ((RecyclerView) a.findViewById(R.id.scanner_recycler_view)).getAdapter().getItemCount());
    SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_layout);
    assertFalse(swipe.isRefreshing());
    confirm();
    // Confirming the dialog opens the system location settings, and a later refresh still does not
    // start scanning while location stays off.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    click(a, R.id.refresh_btn);
    assertFalse(swipe.isRefreshing());
  }

  @Test
  public void settingsRowsOpenTheirPdfsTitledAndShowTheVersion() {
    Activity operation = launch(OperationActivity.class);
    click(operation, R.id.more_image);
    assertEquals(SettingsActivity.class.getName(), nextActivity(operation));
    Activity a = launch(SettingsActivity.class);
    // The version row shows the version text. Each row opens PdfViewActivity with the asset name
    // in the "path" extra and the title resource id in the "title" extra.
    assertEquals("1.5.3", text(a, R.id.version_txt));
    assertEquals(app.getString(R.string.settings), text(a, R.id.action_bar_title));
    click(a, R.id.precaution_row);
    Intent pdf = shadowOf(a).getNextStartedActivity();
    assertEquals(PdfViewActivity.class.getName(), pdf.getComponent().getClassName());
    assertEquals("precaution.pdf", pdf.getStringExtra("path"));
    assertEquals(R.string.precaution, pdf.getIntExtra("title", 0));
    click(a, R.id.guide_row);
    assertEquals("guide.pdf", shadowOf(a).getNextStartedActivity().getStringExtra("path"));
  }

  @Test
  public void pdfScreensAreTitledAndLoadTheirAssetsPages() throws Exception {
    String[] assets = {"guide.pdf", "precaution.pdf"};
    int[] titles = {R.string.guide, R.string.precaution};
    for (int i = 0; i < assets.length; i++) {
      // Each PDF screen is launched with the same extras SettingsActivity puts on its intent.
      Intent intent = new Intent(app, PdfViewActivity.class).putExtra("path", assets[i]).putExtra("title", titles[i]);
      Activity a = launch(PdfViewActivity.class, intent);
      assertEquals(app.getString(titles[i]), text(a, R.id.action_bar_title));
      // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text without
      // decoding errors.
      String pdf = new String(app.getAssets().open(assets[i]).readAllBytes(), StandardCharsets.ISO_8859_1);
      // The word boundary after Page keeps /Type /Pages tree nodes out of the count, leaving one
      // match per page; PDFView must report that many pages once loaded.
      long pages = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf).results().count();
      PDFView view = a.findViewById(R.id.pdf_view);
      waitFor(assets[i] + " loaded", () -> view.getPageCount() == pages);
    }
  }

  /** OperationActivity as the aoxim flavor builds it. */
  public static class AoximActivity extends OperationActivity {
    @Override
    protected Fragment createFragment() {
      // Passing the flavor name explicitly yields the aoxim fragment whichever flavor the test
      // build uses.
      return createFragment("aoxim");
    }
  }

  @Test
  public void aoximScreenModeButtonsPlusMinusAndStrengthColours() {
    Activity a = launch(AoximActivity.class);
    // The flavor fragment is identified by its simple class name.
    assertEquals("AoximOperationFragment", ((AoximActivity) a).getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container).getClass().getSimpleName());
    // custom_mode starts selected, and the two mode buttons are exclusive.
    assertTrue(view(a, R.id.custom_mode).isSelected());
    click(a, R.id.massage_mode);
    assertTrue(view(a, R.id.massage_mode).isSelected());
    assertFalse(view(a, R.id.custom_mode).isSelected());
    WheelView<?> time = a.findViewById(R.id.time_picker);
    // Six minus presses reach the first time position, where it stays; one plus then moves to
    // position 1.
    for (int i = 0; i < 6; i++) click(a, R.id.time_minus_button);
    assertEquals(0, time.getSelectedItemPosition());
    click(a, R.id.time_add_button);
    assertEquals(1, time.getSelectedItemPosition());
    WheelView<?> strength = a.findViewById(R.id.strength_picker);
    Button plus = a.findViewById(R.id.strength_add_button);
    // Pressing plus up to position 10 keeps the plus text black, the press to 11 turns it white,
    // and eight more presses stop at 17, the highest position.
    for (int i = strength.getSelectedItemPosition(); i < 10; i++) click(a, R.id.strength_add_button);
    assertEquals(0xff000000, plus.getCurrentTextColor());
    click(a, R.id.strength_add_button);
    assertEquals(11, strength.getSelectedItemPosition());
    assertEquals(0xffffffff, plus.getCurrentTextColor());
    for (int i = 0; i < 8; i++) click(a, R.id.strength_add_button);
    assertEquals(17, strength.getSelectedItemPosition());
    // None of these presses locks the screen.
    assertNotEquals(View.VISIBLE, view(a, R.id.lock_mask).getVisibility());
  }
}
