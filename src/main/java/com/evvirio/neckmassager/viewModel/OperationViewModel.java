/*
 * Adapts model.Operation and the shared BleDeviceTalk and BleDeviceManager singletons to the
 * operation screen. Wheel and grid indexes are translated to minutes, strength levels, MassageMode
 * and HeatMode values before being passed to Operation. Device state subjects are exposed as the
 * singletons' own instances rather than copies. The derived streams turn remaining time, battery
 * state and connection state into display text and images.
 */
package com.evvirio.neckmassager.viewModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.Operation;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The operation screen's view of model.Operation and BleDeviceTalk. Wheel positions: time index
 * is minutes - 1, strength index is the strength level itself.
 */
public class OperationViewModel {
    public static final String TAG = "OperationViewModel";
    /**
     * The time wheel offers 1 to 30 minutes, so index 0 is one minute.
     */
    public static final List<Integer> TIME_OPTIONS = range(1, 30);
    /**
     * Levels run from 0 to MAX_STRENGTH_LEVEL - 1. Because they start at 0, a wheel index equals
     * its level.
     */
    public static final List<Integer> STRENGTH_OPTIONS = range(0, AppConfig.MAX_STRENGTH_LEVEL - 1);
    /**
     * Defines the index-to-mode mapping used by setMode. getModeImage looks up the same position
     * in the mode image arrays.
     */
    public static final List<MassageMode> MODE_OPTIONS = Collections.unmodifiableList(Arrays.asList(
            MassageMode.CUSTOM, MassageMode.KNOCK, MassageMode.GUA_SHA,
            MassageMode.ACUPUNCTURE, MassageMode.MASSAGE, MassageMode.PHYSICAL_THERAPY));

    private final Operation mOperation;
    private final BleDeviceTalk mTalk;

    public final BehaviorSubject<Boolean> onIsConnected;
    public final BehaviorSubject<Boolean> onIsPlaying;
    public final PublishSubject<BluetoothDevice> onDisconnectError;
    public final PublishSubject<Boolean> onFoundDevice;
    public final BehaviorSubject<Boolean> onSettingMode;
    public final BehaviorSubject<Boolean> onSettingHeat;
    public final BehaviorSubject<Boolean> onSettingStrength;
    public final Observable<String> onLeftTime;
    public final Observable<Bitmap> onBatteryImage;
    public final Observable<Bitmap> onDeviceImage;

    public OperationViewModel(Context context, MassageMode mode, HeatMode heat, int strength, int time) {
        mOperation = new Operation(context, mode, heat, strength, time);
        mTalk = BleDeviceTalk.getInstance(context);
        BleDeviceManager manager = BleDeviceManager.getInstance(context);
        // These fields are the BleDeviceTalk and BleDeviceManager subjects themselves, so
        // subscribers see device changes made from any screen.
        onIsConnected = mTalk.onIsConnected;
        onIsPlaying = mTalk.onPlaying;
        onDisconnectError = manager.onDisconnectError;
        onFoundDevice = manager.onFoundDevice;
        onSettingMode = mTalk.onSettingMode;
        onSettingHeat = mTalk.onSettingHeat;
        onSettingStrength = mTalk.onSettingStrength;
        // Emits only after both time streams have produced a value, then recomputes on every
        // change to either one.
        onLeftTime = Observable.combineLatest(mOperation.onTotalTime, mOperation.onPassTime,
                (total, pass) -> leftTime(total, pass));
        // With no device info, a 1x1 blank bitmap is shown in place of a battery icon.
        onBatteryImage = mTalk.onDeviceInfo.map(info -> info.isEmpty()
                ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                : UI.readBitmap(context, batteryImage(info.get())));
        // Reloads the icon whenever the connection state changes. As a BehaviorSubject,
        // onIsConnected also gives the current state to new subscribers.
        onDeviceImage = onIsConnected.map(connected -> UI.readBitmap(context,
                connected ? R.drawable.device_connected : R.drawable.device_disconnected));
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        // The range is inclusive at both ends, so range(1, 30) holds 30 values.
        for (int i = from; i <= to; i++) list.add(i);
        return Collections.unmodifiableList(list);
    }

    /** "mm:ss" left of totalMinutes after passSeconds. */
    static String leftTime(int totalMinutes, int passSeconds) {
        // Goes from total seconds to seconds left, never below zero. For example, 5 minutes after
        // 75 seconds leaves 225, shown as "03:45".
        int left = Math.max(totalMinutes * 60 - passSeconds, 0);
        // Locale.US keeps the digits ASCII whatever the phone's language is.
        return String.format(Locale.US, "%02d:%02d", left / 60, left % 60);
    }

    static int batteryImage(DeviceInfo info) {
        // Charging takes precedence over the level. Otherwise below 20 is low, 20 to 59 is middle,
        // and 60 or more is full, so 20 shows middle.
        if (info.isCharging()) return R.drawable.battery_charging;
        if (info.getBattery() < 20) return R.drawable.battery_low;
        if (info.getBattery() < 60) return R.drawable.battery_middle;
        return R.drawable.battery_full;
    }

    public static int getModeCount() {
        return MODE_OPTIONS.size();
    }

    public static int getModeImage(Context context, boolean selected, int position) {
        // A position past the array's end yields 0. The TypedArray is recycled before returning,
        // so each call obtains a fresh one.
        TypedArray images = UI.getResArray(context, selected ? R.array.mode_images_on : R.array.mode_images_off);
        int image = images.getResourceId(position, 0);
        images.recycle();
        return image;
    }

    public void start() {
        mOperation.start();
    }

    public void stop() {
        mOperation.stop();
    }

    public void setMode(int index, boolean touched) {
        mOperation.setMode(MODE_OPTIONS.get(index), touched);
    }

    public MassageMode getMode() {
        return mOperation.getMode();
    }

    public void setHeat(int index) {
        // A heat change from this overload always counts as touched.
        setHeat(index, true);
    }

    public void setHeat(int index, boolean touched) {
        // The index follows the declaration order of HeatMode.
        setHeat(HeatMode.values()[index], touched);
    }

    public void setHeat(HeatMode heat, boolean touched) {
        mOperation.setHeat(heat, touched);
    }

    public HeatMode getHeat() {
        return mOperation.getHeat();
    }

    public void setStrength(int strength, boolean touched) {
        mOperation.setStrength(strength, touched);
    }

    public int getStrength() {
        return mOperation.getStrength();
    }

    public int getStrengthIndex() {
        // Needs no offset, because the strength options start at level 0.
        return getStrength();
    }

    public void setTime(int index, boolean touched) {
        // Turns a wheel index into minutes, so index 14 becomes 15 minutes. getTimeIndex reverses
        // this.
        mOperation.setTime(index + 1, touched);
    }

    public int getTimeIndex() {
        return mOperation.onTotalTime.getValue() - 1;
    }

    public Single<Boolean> setRefresh(boolean refresh) {
        return mOperation.setRefresh(refresh);
    }

    public Single<Boolean> setLock(boolean lock, boolean touched) {
        return mOperation.setLock(lock, touched);
    }

    public boolean isLock() {
        return mTalk.onLockChanged.getValue();
    }

    public Single<Boolean> setMute(boolean mute) {
        // A mute change from here always counts as touched.
        return mOperation.setMute(mute, true);
    }

    public void shutDown() {
        // Subscribes here and only logs errors, so a failed shutdown never reaches the global Rx
        // error handler.
        mTalk.shutDown().subscribe(ok -> {}, e -> DLog.e(TAG, "shutDown error: " + e.getMessage()));
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        return mOperation.reconnect();
    }
}
