/*
 * Static helpers for user feedback and system screens: progress and status HUDs, toasts,
 * confirmation dialogs, one shared snackbar, theme and resource lookups, and jumps to the location
 * or Bluetooth settings. The check-or-goto methods combine these. When a feature is off, they show
 * an alert whose confirm button opens the matching settings screen for a result, and they return
 * false so the caller can wait for onActivityResult with its request code.
 */
package com.evvirio.neckmassager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evvirio.neckmassager.R;
import com.google.android.material.snackbar.Snackbar;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;

public class UI {
    /**
     * Only the latest snackbar is kept, so snack can dismiss the previous one; the static
     * reference keeps it until it is replaced.
     */
    private static Snackbar sSnackBar;

    /**
     * The user cannot cancel this HUD, so the caller must keep the returned object and dismiss it
     * when the work ends.
     */
    public static KProgressHUD showProgressHud(Context context, int labelId) {
        Resources resources = context.getResources();
        return KProgressHUD.create(context)
                .setCancellable(false)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(resources.getColor(R.color.hudBgColor))
                .setLabel(resources.getString(labelId))
                .show();
    }

    /**
     * Shows a 50dp icon, tinted with the given colour resource, as the HUD's custom view; unlike
     * the progress HUD, the user can cancel this one.
     */
    public static KProgressHUD showStatusHud(Context context, IIcon icon, int color, int labelId) {
        Resources resources = context.getResources();
        IconicsDrawable drawable = new IconicsDrawable(context).icon(icon)
                .size(IconicsSize.dp(50));
        IconicsImageView imageView = new IconicsImageView(context);
        imageView.setIcon(drawable);
        imageView.setColorFilter(resources.getColor(color));
        return KProgressHUD.create(context)
                .setCancellable(true)
                .setCustomView(imageView)
                .setBackgroundColor(resources.getColor(R.color.hudBgColor))
                .setLabel(resources.getString(labelId))
                .show();
    }

    public static KProgressHUD showErrorHud(Context context, int labelId) {
        return showStatusHud(context, MaterialDesignIconic.Icon.gmi_close_circle_o, R.color.hudErrorColor, labelId);
    }

    public static KProgressHUD showSuccessHud(Context context, int labelId) {
        return showStatusHud(context, GoogleMaterial.Icon.gmd_check_circle, R.color.hudSuccessColor, labelId);
    }

    public static void toast(Context context, int resId) {
        toast(context, context.getResources().getString(resId));
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The confirm button always appears, even when onPositive is null; a cancel button is added
     * only when onNegative is given. The lambdas return Unit.INSTANCE because the dialog library
     * takes Kotlin function callbacks.
     */
    public static void alert(Context context, int title, int msg, Function<MaterialDialog> onPositive, Function<MaterialDialog> onNegative) {
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(title, null)
                .message(msg, null, null)
                .positiveButton(R.string.confirm, null, materialDialog -> {
                    if (onPositive != null) {
                        onPositive.run(materialDialog);
                    }
                    return Unit.INSTANCE;
                });
        if (onNegative != null) {
            dialog.negativeButton(R.string.cancel, null, materialDialog -> {
                onNegative.run(materialDialog);
                return Unit.INSTANCE;
            });
        }
        dialog.show();
    }

    public static void alert(Context context, int title, int msg, Function<MaterialDialog> onPositive) {
        alert(context, title, msg, onPositive, null);
    }

    public static void alert(Context context, int title, int msg) {
        alert(context, title, msg, null, null);
    }

    public static TypedArray getResArray(Context context, int resId) {
        return context.getResources().obtainTypedArray(resId);
    }

    /**
     * Passing false means a reference-typed attribute is not followed to its final resource, so
     * data is meaningful only for attributes that hold a direct value.
     */
    public static int getAttributeValue(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, false);
        return typedValue.data;
    }

    /**
     * Decodes as RGB_565, which uses two bytes per pixel instead of four for ARGB_8888 and drops
     * alpha; for example, a 1000x1000 image takes about 2 MB instead of 4 MB. The stream is closed
     * afterwards, and close errors are ignored.
     */
    public static Bitmap readBitmap(Context context, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(id);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    public static void gotoSetting(Activity activity, String action, int requestCode) {
        Intent intent = new Intent(action);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void gotoLocationSetting(Activity activity, int requestCode) {
        gotoSetting(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS, requestCode);
    }

    public static void gotoBluetoothSetting(Activity activity, int requestCode) {
        gotoSetting(activity, Settings.ACTION_BLUETOOTH_SETTINGS, requestCode);
    }

    /**
     * Returns at once: false only means the alert was shown, and the user may still decline, so
     * the caller should check again when the settings screen returns.
     */
    public static boolean checkOrGotoLocation(Activity activity, int requestCode) {
        if (!Features.isLocationEnabled(activity)) {
            alert(activity, R.string.need_location_title, R.string.need_location_msg, (materialDialog) -> {
                gotoLocationSetting(activity, requestCode);
            });
            return false;
        }
        return true;
    }

    public static boolean checkOrGotoBluetooth(Activity activity, int requestCode) {
        if (!Features.isBluetoothEnabled(activity)) {
            alert(activity, R.string.need_open_bluetooth_title, R.string.need_open_bluetooth_msg, (materialDialog) -> {
                gotoBluetoothSetting(activity, requestCode);
            });
            return false;
        }
        return true;
    }

    /**
     * Dismisses any earlier snackbar first so they never stack; the text may wrap to ten lines and
     * uses the app's navigation bar and text colours.
     */
    public static void snack(View view, int resId, int duration) {
        hideSnack();
        sSnackBar = Snackbar.make(view, resId, duration);
        View snackView = sSnackBar.getView();
        Resources resources = view.getContext().getResources();
        snackView.setBackgroundColor(resources.getColor(R.color.navigationBarColor));
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(10);
        textView.setTextColor(resources.getColor(R.color.textColor));
        sSnackBar.show();
    }

    public static void hideSnack() {
        if (sSnackBar != null) {
            sSnackBar.dismiss();
        }
    }

    /**
     * Single-argument callback for dialog button actions.
     */
    public interface Function<T> {
        void run(T param);
    }
}
