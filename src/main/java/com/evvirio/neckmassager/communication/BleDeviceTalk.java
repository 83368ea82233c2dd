/*
 * Drives a connected massager over Bluetooth LE by writing short command arrays to the OPERATION
 * characteristic and reading status from INFO notifications, on the connection held by
 * BleDeviceManager. The constructor subscribes to the manager's streams. A new connection starts
 * INFO listening, while a lost one resets all state and sends a stop. Most setters raise an
 * onSettingX flag and write through setParams. On success they publish the new value to onXChanged
 * after AppConfig.SETTING_PARAM_DELAY and clear the flag. Screens read the public
 * BehaviorSubjects, which replay their latest value to each new subscriber.
 */
package com.evvirio.neckmassager.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.OperationData;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleDeviceTalk {

    public static final String TAG = "BleDeviceTalk";
    /**
     * Holds the four-write chain built by start; stop disposes it so that a start sequence still
     * in progress sends no further writes.
     */
    private Disposable startDisposable;

    private static BleDeviceTalk sInstance;
    private BleDeviceManager mBleManager;

    /**
     * The subjects come in pairs: onXChanged holds the value the app last accepted, and onSettingX
     * is true from the setter call until that value is published.
     */
    public final BehaviorSubject<HeatMode> onHeatChanged = BehaviorSubject.createDefault(HeatMode.NONE);
    public final BehaviorSubject<Boolean> onSettingHeat = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<MassageMode> onModeChanged = BehaviorSubject.createDefault(MassageMode.CUSTOM);
    public final BehaviorSubject<Boolean> onSettingMode = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Integer> onStrengthChanged = BehaviorSubject.createDefault(1);
    public final BehaviorSubject<Boolean> onSettingStrength = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onRefreshChanged = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onSettingRefresh = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onLockChanged = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onSettingLock = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onMuteChanged = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onSettingMute = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Integer> onTimeChanged = BehaviorSubject.createDefault(1);
    public final BehaviorSubject<Boolean> onSettingTime = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onPlaying = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Optional<DeviceInfo>> onDeviceInfo = BehaviorSubject.createDefault(Optional.empty());
    public final BehaviorSubject<Boolean> onTouched = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Boolean> onIsStudentMode = BehaviorSubject.createDefault(false);
    /**
     * This is the manager's own subject object, so isConnected reads the manager's state directly.
     */
    public final BehaviorSubject<Boolean> onIsConnected;

    private Observable<RxBleConnection> mConnection;
    private List<Disposable> mDisposables;

    private BleDeviceTalk(Context context) {
        mBleManager = BleDeviceManager.getInstance(context);
        onIsConnected = mBleManager.onIsConnected;
        // Empty Optionals are filtered out, so take(1) on this stream waits for the next live
        // connection instead of ending on an empty one.
        mConnection = mBleManager.onConnection
                .filter(Optional::isNonempty)
                .map(Optional::get)
                .doOnError(e -> DLog.e(TAG, "talk onConnection error: " + e.getMessage()));
        // These subscriptions feed manager events into this singleton; the last one derives
        // onTouched, which is true only while device info is present and reports a touch.
        mDisposables = Arrays.asList(
                mBleManager.onConnected.subscribe(c ->
                        onIsStudentMode.onNext(isStudentMode())),
                mBleManager.onConnection.subscribe(c -> {
                    // An empty Optional means the link went away, so state is reset; a non-empty
                    // one is a fresh connection, so INFO notifications are set up again on it.
                    if (c.isEmpty()) dealWithLostConnection();
                    else startListenInfo();
                }),
                mBleManager.onDisconnectError.subscribe(c -> {
                    // stop writes only while isConnected is still true; otherwise it just disposes
                    // the start chain and clears onPlaying.
                    dealWithLostConnection();
                    stop();
                }),
                onDeviceInfo.subscribe(info -> onTouched.onNext(info.isNonempty() && info.get().isOnTouch()))
        );
    }

    public Boolean isConnected() {
        return onIsConnected.getValue();
    }

    /**
     * Compares the connected device's name, upper-cased, with each BuildConfig.STUDENT_MODE_PREFIX
     * entry. For example, name "Abc12" and prefix "ab" become "ABC12" and "AB", which gives true.
     * No connected device or a null name gives false.
     */
    public boolean isStudentMode() {
        Optional<BluetoothDevice> device = mBleManager.onConnected.getValue();
        if (!device.isEmpty()) {
            for (String prefix : BuildConfig.STUDENT_MODE_PREFIX) {
                if (device.get().getName() != null && device.get().getName().toUpperCase()
                        .startsWith(prefix.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first call builds the instance from the given context; every later call returns that
     * same instance and ignores its argument.
     */
    public static BleDeviceTalk getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BleDeviceTalk.class) {
                sInstance = new BleDeviceTalk(context);
            }
        }
        return sInstance;
    }

    private void dealWithLostConnection() {
        DLog.e(TAG, "dealWithLostConnection!");
        onPlaying.onNext(false);
        onDeviceInfo.onNext(Optional.empty());
        onLockChanged.onNext(false);
        onRefreshChanged.onNext(false);
        // Each pending delayed publish is disposed before its flag is cleared, so a delay that was
        // already scheduled cannot publish an old value after the reset. This covers mode, heat,
        // strength, lock, refresh and time.
        cancelModeDelay();
        onSettingMode.onNext(false);
        cancelHeatDelay();
        onSettingHeat.onNext(false);
        cancelStrengthDelay();
        onSettingStrength.onNext(false);
        cancelLockDelay();
        onSettingLock.onNext(false);
        cancelRefreshDelay();
        onSettingRefresh.onNext(false);
        cancelTimeDelay();
        onSettingTime.onNext(false);
        stopListenInfo();
        stop();
    }

    private Disposable mInfoDisposable;
    private void startListenInfo() {
        // Disposing the previous INFO subscription first keeps a reconnect from leaving two
        // listeners feeding onDeviceInfo.
        stopListenInfo();
        DLog.e(TAG, "startListenInfo...");
        // setupNotification emits one Observable of notification byte arrays, and flatMap(it ->
        // it) flattens it. throttleLatest then passes at most one array per
        // DEVICE_INFO_UPDATE_INTERVAL ms, always the newest, through the main-thread scheduler
        // before it is parsed.
        mInfoDisposable = mConnection.take(1)
                .flatMap(conn -> conn.setupNotification(MassagerCharacteristic.INFO.getValue()))
                .flatMap(it -> it)
                .throttleLatest(AppConfig.DEVICE_INFO_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(arr -> {
                    DeviceInfo info = new DeviceInfo(arr);
                    onDeviceInfo.onNext(Optional.of(info));
                }, e -> DLog.e(TAG, "startListenInfo error: " + e.getMessage()));
    }

    private void stopListenInfo() {
        DLog.e(TAG, "stopListenInfo...");
        // Publishing empty also drives onTouched to false through the constructor's subscription.
        onDeviceInfo.onNext(Optional.empty());
        if (mInfoDisposable != null) {
            mInfoDisposable.dispose();
        }
    }

    public void start(OperationData data) {
        UUID uuid = MassagerCharacteristic.OPERATION.getValue();
        // The writes run in order: mode, heat, strength, time. Each flatMap starts only after the
        // previous write succeeds. A failure at any step skips the rest and goes to the error
        // logger, so onPlaying stays false. With no connection, take(1) waits until one appears.
        startDisposable = mConnection.take(1)
                .flatMap(rxBleConnection -> {
                    byte[] arr = data.getModeData();
                    DLog.e(TAG, "1 set mode, data: " + arr);
                    return rxBleConnection.writeCharacteristic(uuid, arr)
                            .toObservable()
                            .map(res -> rxBleConnection);
                })
                .flatMap(rxBleConnection -> {
                    byte[] arr = data.getHeatData();
                    DLog.e(TAG, "2 set heat, data: " +arr);
                    return rxBleConnection.writeCharacteristic(uuid, arr)
                            .toObservable()
                            .map(res -> rxBleConnection);
                })

                .flatMap(rxBleConnection -> {
                    byte[] arr = data.getStrengthData();
                    DLog.e(TAG, "3 set strength, data: " + arr);
                    return rxBleConnection.writeCharacteristic(uuid, arr)
                            .toObservable()
                            .map(res -> rxBleConnection);
                })
                .flatMap(rxBleConnection -> {
                    byte[] arr = data.getTimeData();
                    DLog.e(TAG, "4 set time data: " + data.getTime());
                    return rxBleConnection.writeCharacteristic(uuid, arr)
                            .toObservable();
                })
                .subscribe(bytes -> {
                    // setRunning and onPlaying run only once the fourth write has succeeded.
                    setRunning(true);
                    onPlaying.onNext(true);
                }, err -> DLog.e(TAG, "start error: " + err.getMessage()));
    }

    public void stop() {
        if (isConnected()) {
            // The STOP mode data is written first. setRunning(false) and the refresh check follow
            // only if that write succeeds.
            setParams(MassageMode.STOP.getData()).subscribe(res -> {
                setRunning(false);
                // setRefresh(false) calls stop again once its delay ends. That second stop finds
                // onRefreshChanged already false, so the chain ends there.
                if (onRefreshChanged.getValue()) setRefresh(false).subscribe(r -> {},
                        e -> DLog.e(TAG, "stop refresh error: " + e.getMessage()));
            }, e -> DLog.e(TAG, "stop error: " + e.getMessage()));
        }
        if (startDisposable != null) {
            startDisposable.dispose();
        }
        onPlaying.onNext(false);
    }

    public void setRunning(boolean running) {
        // Fire-and-forget: the write result is dropped, and errors are only logged.
        setParams(new byte[]{(byte) 0xf1, (byte) (running ? 1 : 0), 0}).subscribe(r -> {},
                e -> DLog.e(TAG, "setRunning error: " + e.getMessage()));
    }

    /**
     * Returns false at once when offline. Otherwise it writes params to OPERATION on the next
     * connection and maps the result to true. single(false) yields false if the stream completes
     * empty, and write errors reach the subscriber. params needs at least two bytes, since the log
     * reads indexes 0 and 1.
     */
    public Single<Boolean> setParams(byte[] params) {
        if (!isConnected()) return Single.just(false);
        // 0xFF & turns a signed byte into 0..255, so (byte) 0xf3 logs as 243, not -13.
        DLog.e(TAG, "setParams, flag: " + (0xFF & params[0])
                + ", value1 = " + (0xFF & params[1])
                + (params.length <= 2 ? "" : " value2 = " + (0xFF & params[2])));
        return mConnection.take(1)
                .flatMap(rxBleConnection -> rxBleConnection
                        .writeCharacteristic(MassagerCharacteristic.OPERATION.getValue(), params)
                        .doOnError(e -> DLog.e(TAG, "write char error: " + e))
                        .toObservable())
                .map(res -> true)
                .single(false);
    }

    private Disposable mModeDelayDisposable;
    /**
     * Like each setter here, it changes its flag at call time, but the write waits until the
     * Single is subscribed. There is no offline branch. setParams then yields false, yet
     * doOnSuccess still runs on false. So the mode is published and strength reset to 1 even
     * without a device.
     */
    public Single<Boolean> setMode(MassageMode mode) {
        onSettingMode.onNext(true);
        return setParams(mode.getData())
                .doOnSuccess(s -> {
                    cancelModeDelay();
                    mModeDelayDisposable = Observable.just(true)
                            .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                            .subscribe(it -> {
                                onSettingMode.onNext(false);
                                // The mode is published once right after the write and again when
                                // the delay ends, and strength is reset to 1 after every mode
                                // change.
                                onModeChanged.onNext(mode);
                                setStrength(1).subscribe(r -> {},
                                        e -> DLog.e(TAG, "reset strength error: " + e.getMessage()));
                            });
                    onModeChanged.onNext(mode);
                });
    }

    /**
     * Nulling after dispose makes repeated cancel calls harmless.
     */
    private void cancelModeDelay() {
        if (mModeDelayDisposable != null) {
            mModeDelayDisposable.dispose();
            mModeDelayDisposable = null;
        }
    }

    private Disposable mHeatDelayDisposable;
    /**
     * When offline, the value is published at once and true is returned, so callers cannot tell
     * this case from a real write.
     */
    public Single<Boolean> setHeat(HeatMode mode) {
        DLog.e(TAG, "setHeat: " + mode + " value: " + mode.getByte());
        if (isConnected()) {
            onSettingHeat.onNext(true);
            return setParams(mode.getData())
                    .doOnSuccess(s -> {
                        cancelHeatDelay();
                        mHeatDelayDisposable = Observable.just(true)
                                .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                                .subscribe(it -> {
                                    onSettingHeat.onNext(false);
                                    onHeatChanged.onNext(mode);
                                });
                    });
        } else {
            onSettingHeat.onNext(false);
            onHeatChanged.onNext(mode);
            return Single.just(true);
        }
    }

    private void cancelHeatDelay() {
        if (mHeatDelayDisposable != null) {
            mHeatDelayDisposable.dispose();
            mHeatDelayDisposable = null;
        }
    }

    private Disposable mStrengthDelayDisposable;
    public Single<Boolean> setStrength(int strength) {
        DLog.ce(TAG, "setStrength: " + strength);
        if (isConnected()) {
            onSettingStrength.onNext(true);
            // The (byte) cast keeps only the low 8 bits: strength 300 would be sent as 44.
            return setParams(new byte[]{(byte) 0xf3, (byte) strength, 0}).doOnSuccess(s -> {
                cancelStrengthDelay();
                mStrengthDelayDisposable = Observable.just(true)
                        .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(it -> {
                            onSettingStrength.onNext(false);
                            onStrengthChanged.onNext(strength);
                        });
            });
        } else {
            onSettingStrength.onNext(false);
            onStrengthChanged.onNext(strength);
            return Single.just(true);
        }
    }

    private void cancelStrengthDelay() {
        if (mStrengthDelayDisposable != null) {
            mStrengthDelayDisposable.dispose();
            mStrengthDelayDisposable = null;
        }
    }

    private Disposable mLockDelayDisposable;
    /**
     * Offline, lock is forced to false whatever was asked, and false is returned.
     */
    public Single<Boolean> setLock(boolean locked) {
        if (isConnected()) {
            onSettingLock.onNext(true);
            return setParams(new byte[]{(byte) 0xf5, (byte) (locked ? 1 : 0), 0}).doOnSuccess(s -> {
                cancelLockDelay();
                DLog.e(TAG, String.format("setLock %b ok", locked));
                mLockDelayDisposable = Observable.just(true)
                        .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(it -> {
                            onSettingLock.onNext(false);
                            onLockChanged.onNext(locked);
                        });
            });
        } else {
            onSettingLock.onNext(false);
            onLockChanged.onNext(false);
            return Single.just(false);
        }
    }

    private void cancelLockDelay() {
        if (mLockDelayDisposable != null) {
            mLockDelayDisposable.dispose();
            mLockDelayDisposable = null;
        }
    }

    private Disposable mRefreshDelayDisposable;
    /**
     * Offline, refresh is forced off and false is returned. Turning refresh off while connected
     * also calls stop once the delay ends.
     */
    public Single<Boolean> setRefresh(boolean refresh) {
        if (isConnected()) {
            onSettingRefresh.onNext(true);
            return setParams(new byte[]{(byte) 0xf6, (byte) (refresh ? 1 : 0), 0}).doOnSuccess(s -> {
                cancelRefreshDelay();
                mRefreshDelayDisposable = Observable.just(true)
                        .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(it -> {
                            onSettingRefresh.onNext(false);
                            onRefreshChanged.onNext(refresh);
                            if (!refresh) stop();
                        });
            });
        } else {
            onSettingRefresh.onNext(false);
            onRefreshChanged.onNext(false);
            return Single.just(false);
        }
    }

    private void cancelRefreshDelay() {
        if (mRefreshDelayDisposable != null) {
            mRefreshDelayDisposable.dispose();
            mRefreshDelayDisposable = null;
        }
    }

    /**
     * Sends only when connected and changes none of the state subjects.
     */
    public Single<Boolean> shutDown() {
        if (isConnected()) {
            return setParams(new byte[]{(byte) 0xf9, 0, 0})
                    .doOnSuccess(s -> DLog.e(TAG, "shutDown complete"));
        } else {
            return Single.just(false);
        }
    }

    private Disposable mTimeDelayDisposable;
    /**
     * Offline, the time is still published locally but false is returned. The log's %b prints the
     * write result.
     */
    public Single<Boolean> setTime(int time) {
        if (isConnected()) {
            onSettingTime.onNext(true);
            return setParams(new byte[]{(byte) 0xf7, (byte) time, 0}).doOnSuccess(s -> {
                cancelTimeDelay();
                DLog.e(TAG, String.format("setTime %b ok", s));
                mTimeDelayDisposable = Observable.just(true)
                        .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(it -> {
                            onSettingTime.onNext(false);
                            onTimeChanged.onNext(time);
                        });
            });
        } else {
            onSettingTime.onNext(false);
            onTimeChanged.onNext(time);
            return Single.just(false);
        }
    }

    private void cancelTimeDelay() {
        if (mTimeDelayDisposable != null) {
            mTimeDelayDisposable.dispose();
            mTimeDelayDisposable = null;
        }
    }

    private Disposable mMuteDelayDisposable;
    /**
     * Sends a two-byte array whose second byte is 1 when mute is false and 0 when mute is true.
     * Offline, the value is published and false is returned.
     */
    public Single<Boolean> setMute(boolean mute) {
        if (isConnected()) {
            onSettingMute.onNext(true);
            return setParams(new byte[]{(byte) 0xf8, (byte) (!mute ? 1 : 0)}).doOnSuccess(s -> {
                cancelMuteDelay();
                DLog.e(TAG, String.format("setMute: %b, ok: %b", mute, s));
                mMuteDelayDisposable = Observable.just(true)
                        .delay(AppConfig.SETTING_PARAM_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(it -> {
                            onSettingMute.onNext(false);
                            onMuteChanged.onNext(mute);
                        });
            });
        } else {
            onSettingMute.onNext(false);
            onMuteChanged.onNext(mute);
            return Single.just(false);
        }
    }

    private void cancelMuteDelay() {
        if (mMuteDelayDisposable != null) {
            mMuteDelayDisposable.dispose();
            mMuteDelayDisposable = null;
        }
    }

    /**
     * Like calibrate and syncLanguage, this is a direct setParams call with no state subject. It
     * returns false when offline.
     */
    public Single<Boolean> beginTalk() {
        return setParams(new byte[]{(byte) 0xfb, 1, 0});
    }

    public Single<Boolean> calibrate() {
        return setParams(new byte[]{(byte) 0xfc, 0, 0});
    }

    /**
     * The (byte) cast keeps only the low 8 bits of language.
     */
    public Single<Boolean> syncLanguage(int language) {
        DLog.e(TAG, "sync language: " + language);
        return setParams(new byte[]{(byte) 0xfa, (byte) language, 0});
    }

    public void disconnect() {

    }

}
