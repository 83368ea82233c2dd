/*
 * Keeps the user's chosen massage parameters in an OperationData and forwards changes to the
 * device through the shared BleDeviceTalk. The local copy is updated only after the device
 * confirms a change, or immediately when there is no connection or start is false. start sends the
 * stored parameters and runs a one-second countdown that publishes elapsed seconds on onPassTime
 * against the minutes held in onTotalTime. Refresh, lock and mute changes, and the device's own
 * playing flag, can end that countdown. Each pending watcher lives in its own Disposable field and
 * is cancelled before it is replaced.
 */
package com.evvirio.neckmassager.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * 封装对按摩仪的操作（模式、加热、强度、时间、刷新、老人锁、静音）以及按摩计时。
 * 已连接时通过 BleDeviceTalk 下发指令，未连接时只更新本地的操作数据。
 */
public class Operation {
    public static final String TAG = "Operation";
    private Context mContext;
    private OperationData mOperationData;

    /**
     * Current session length in minutes. It starts at the constructor's time and is updated by
     * setTime.
     */
    public final BehaviorSubject<Integer> onTotalTime;
    /**
     * Seconds elapsed in the running countdown. It is reset to 0 whenever the countdown stops.
     */
    public final BehaviorSubject<Integer> onPassTime;

    private BleDeviceTalk mTalk;
    private Disposable mRefreshStartDisposable;
    private Disposable mLockStartDisposable;
    private Disposable mMuteStartDisposable;
    private Disposable countdownDisposable;

    public Operation(Context context, MassageMode mode, HeatMode heat, int strength, int time) {
        this.mTalk = BleDeviceTalk.getInstance(context);
        this.mContext = context;
        this.mOperationData = new OperationData(strength, mode, heat, time);
        onTotalTime = BehaviorSubject.createDefault(time);
        onPassTime = BehaviorSubject.createDefault(0);

        // Whenever the device reports it is no longer playing, the countdown ends and the elapsed
        // time returns to 0, whoever stopped the device.
        mTalk.onPlaying.subscribe( playing -> {
            if (!playing) {
                stopCountdown();
                onPassTime.onNext(0);
            }
        });
    }

    public void start() {
        mTalk.start(mOperationData);
        // Disposing the previous countdown first keeps repeated start calls from running two
        // timers that both push onto onPassTime.
        if (countdownDisposable != null) countdownDisposable.dispose();
        // The chain waits for the first true playing value and then starts a main-thread interval
        // that emits 0 immediately and then once per second. The takeWhile ends the wait without a
        // timer if a playing value arrives while the manager reports no connection.
        countdownDisposable = mTalk.onPlaying
                .takeWhile(p -> BleDeviceManager.getInstance(mContext).onIsConnected.getValue())
                .filter(p -> p)
               .take(1)
               .flatMap(p -> Observable.interval(0L, 1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()))
               .doOnDispose(() -> {
                   DLog.e(TAG, "countdown disposable!");
               })
               .subscribe(p -> {
                   onPassTime.onNext(p.intValue());

                   // 距离设定时间还剩 5 秒时停止
                   if (p >= (onTotalTime.getValue() * 60 - 5)) {
                       DLog.e(TAG, String.format("countdown pass: %d, total: %d", p, onTotalTime.getValue() * 60));
                       stop();
                   }
               });
    }

    public void stop() {
        mTalk.stop();
        stopCountdown();
    }

    private void stopCountdown() {
        onPassTime.onNext(0);
        if (countdownDisposable != null){
            countdownDisposable.dispose();
        }
    }

    public MassageMode getMode() {
        return mOperationData.getMode();
    }

    /**
     * When connected and start is true, the stored mode changes only in the device call's success
     * callback, so a failed command leaves the old mode to be resent by the next start.
     */
    public void setMode(MassageMode mode, boolean start) {
        if (mTalk.onIsConnected.getValue() && start) {
            mTalk.setMode(mode)
                    .subscribe(
                            result -> mOperationData.setMode(mode),
                            e -> DLog.e(TAG, "setMode error: " + e.getMessage())
                    );
        } else {
            mOperationData.setMode(mode);
        }
    }

    public void setMode(MassageMode mode) {
        setMode(mode, true);
    }

    public HeatMode getHeat() {
        return mOperationData.getHeat();
    }

    public void setHeat(HeatMode heat, boolean start) {
        if (mTalk.onIsConnected.getValue() && start) {
            mTalk.setHeat(heat)
                    .subscribe(
                            result -> mOperationData.setHeat(heat),
                            e -> DLog.e(TAG, "setHeat error: " + e.getMessage())
                    );
        } else {
            mOperationData.setHeat(heat);
        }
    }

    public void setHeat(HeatMode heat) {
        setHeat(heat, true);
    }

    public int getStrength() {
        return mOperationData.getStrength();
    }

    public void setStrength(int strength, boolean start) {
        if (mTalk.onIsConnected.getValue() && start) {
            mTalk.setStrength(strength)
                    .subscribe(
                            result -> mOperationData.setStrength(strength),
                            e -> DLog.e(TAG, "setStrength error: " + e.getMessage())
                    );
        } else {
            mOperationData.setStrength(strength);
        }
    }

    public void setStrength(int strength) {
        setStrength(strength, true);
    }

    public void setTime(int minutes, boolean start) {
        // Offline or deferred changes only update local state. Re-emitting the unchanged elapsed
        // value makes onPassTime subscribers run again against the new total.
        if (!mTalk.onIsConnected.getValue() || !start) {
            mOperationData.setTime(minutes);
            onTotalTime.onNext(minutes);
            onPassTime.onNext(onPassTime.getValue());
            return;
        }
        // 正在刷新时先退出刷新并重新开始按摩
        if (mTalk.onRefreshChanged.getValue()) {
            cancelRefreshStart();
            mTalk.setRefresh(false).subscribe(r -> {},
                    e -> DLog.e(TAG, "setRefresh error: " + e.getMessage()));
            this.start();
        }
        mTalk.setTime(minutes)
                .doOnDispose(() -> DLog.e(TAG, "setTime disposed"))
                .subscribe(
                        result -> {
                            mOperationData.setTime(minutes);
                            onTotalTime.onNext(minutes);
                            onPassTime.onNext(onPassTime.getValue());
                        },
                        e -> DLog.e(TAG, "setTime error: " + e.getMessage())
                );
    }

    public void setTime(int minutes) {
        setTime(minutes, true);
    }

    public Observable<Optional<BluetoothDevice>> reconnect() {
        // Without a remembered device address no reconnect is tried, and callers receive an empty
        // Optional at once.
        if (AppUtil.getLastDeviceMac(mContext) == null) return Observable.just(Optional.empty());
        return BleDeviceManager.getInstance(mContext).reconnect(AppUtil.getLastDeviceMac(mContext), AppConfig.RECONNECT_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * 设置刷新模式。成功后停止计时；在刷新状态第一次变化时，如果是开启刷新，则重新下发按摩参数。
     *
     * @param refresh refresh openness
     * @return Single<Boolean>
     */
    public Single<Boolean> setRefresh(boolean refresh) {
        // These side effects run only when the returned Single is subscribed. Subscribing cancels
        // any earlier refresh watcher, and success stops the countdown. The first value then
        // delivered by onRefreshChanged resends the stored parameters when refresh is being turned
        // on, and the watcher disposes itself.
        return mTalk.setRefresh(refresh)
                .doOnSubscribe(p -> {
                    cancelRefreshStart();
                })
                .doOnSuccess(result -> {
                    stopCountdown();
                    mRefreshStartDisposable = mTalk.onRefreshChanged
                            .take(1)
                            .subscribe(p -> {
                                if (refresh) {
                                    mTalk.start(mOperationData);
                                }
                                cancelRefreshStart();
                            });
                });
    }

    private void cancelRefreshStart() {
        if (mRefreshStartDisposable != null) {
            mRefreshStartDisposable.dispose();
            mRefreshStartDisposable = null;
        }
    }

    public Single<Boolean> setLock(boolean lock, boolean start) {
        // Offline, the lock value is pushed straight onto onLockChanged so observers update, and
        // success is reported without contacting the device.
        if (!mTalk.onIsConnected.getValue() || !start) {
            mTalk.onLockChanged.onNext(lock);
            return Single.just(true);
        }
        return mTalk.setLock(lock)
                .doOnSubscribe(p -> {
                    cancelLockStart();
                    // This watcher only logs the first lock value delivered after subscribing and
                    // then cancels itself. A new subscription replaces any earlier watcher.
                    mLockStartDisposable = mTalk.onLockChanged
                            .take(1)
                            .subscribe(q -> {
                                DLog.e(TAG, String.format("设置老人锁%b完毕", lock));
                                cancelLockStart();
                            });
                })
                .doOnSuccess(result -> {
                    // A confirmed lock change also ends the countdown.
                    stopCountdown();
                });
    }

    private void cancelLockStart() {
        if (mLockStartDisposable != null) {
            mLockStartDisposable.dispose();
            mLockStartDisposable = null;
        }
    }

    /**
     * Follows the same pattern as setLock, except that a confirmed mute change leaves the
     * countdown running.
     */
    public Single<Boolean> setMute(boolean mute, boolean start) {
        if (!mTalk.onIsConnected.getValue() || !start) {
            mTalk.onMuteChanged.onNext(mute);
            return Single.just(true);
        }
        return mTalk.setMute(mute)
                .doOnSubscribe(p -> {
                    cancelMuteStart();
                    mMuteStartDisposable = mTalk.onMuteChanged
                            .take(1)
                            .subscribe(q -> {
                                DLog.e(TAG, String.format("设置静音%b完毕", mute));
                                cancelMuteStart();
                            });
                });
    }

    private void cancelMuteStart() {
        if (mMuteStartDisposable != null) {
            mMuteStartDisposable.dispose();
            mMuteStartDisposable = null;
        }
    }
}
