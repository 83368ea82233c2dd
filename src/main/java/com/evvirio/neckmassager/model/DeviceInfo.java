/*
 * Holds one snapshot of the massager's state, either assembled from explicit values or parsed from
 * a status byte array the device reports. The byte-array constructor reads positions 1 to 5
 * unconditionally and treats later positions as optional, filling defaults when the array is
 * short. Setters let callers adjust a snapshot after parsing.
 */
package com.evvirio.neckmassager.model;

/**
 * 描述设备的状态信息，由设备回传的 byte[] 解析而来。
 */
public class DeviceInfo {
    public static final String TAG = "DeviceInfo";
    //工作模式
    private MassageMode mMode;
    //加热模式
    private HeatMode mHeat;

    //按摩强度
    private int mStrength;
    private int mBattery;
    private boolean mCharging;
    //老人锁是否打开
    private boolean mLocking;
    //是否正在刷新
    private boolean mRefresh;

    //设置的剩余按摩时间
    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    private int mTime;
    //检测机器是否拿起标志
    private boolean mOnTouch;

    public boolean isOnTouch() {
        return mOnTouch;
    }

    public void setOnTouch(boolean onTouch) {
        mOnTouch = onTouch;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setIsRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    private boolean mIsRunning;

    public boolean hasRunningStatus() {
        return mHasRunningStatus;
    }

    public void setHasRunningStatus(boolean hasRunningStatus) {
        mHasRunningStatus = hasRunningStatus;
    }

    private boolean mHasRunningStatus;

    public MassageMode getMode() {
        return mMode;
    }

    public void setMode(MassageMode mode) {
        mMode = mode;
    }

    public HeatMode getHeat() {
        return mHeat;
    }

    public void setHeat(HeatMode heat) {
        mHeat = heat;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public boolean isCharging() {
        return mCharging;
    }

    public void setCharging(boolean charging) {
        mCharging = charging;
    }

    public boolean isLockMode() {
        return mLocking;
    }

    public void setLocking(boolean locking) {
        mLocking = locking;
    }

    public boolean isRefreshMode() {
        return mRefresh;
    }

    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
    }

    public DeviceInfo(MassageMode mode, HeatMode heat, int strength, int battery, boolean charging, boolean locking) {
        mMode = mode;
        mHeat = heat;
        mStrength = strength;
        mBattery = battery;
        mCharging = charging;
        mLocking = locking;
    }

    /**
     * Index 0 is never read, and positions 1 to 5 are read without a length check, so an array
     * shorter than 6 throws ArrayIndexOutOfBoundsException.
     */
    public DeviceInfo(byte[] info) {
        // 字节含义：[1]电量 [2]是否充电 [3]按摩模式 [4]强度 [5]热敷级别 [6]老人锁 [7]刷新模式 [8]剩余时间 [9]是否拿起 [11]是否运行中
        mMode = MassageMode.fromByte(info[3]);
        mHeat = HeatMode.fromByte(info[5]);
        // Java bytes are signed, so a raw strength or battery value above 127 arrives here as a
        // negative number.
        mStrength = info[4];
        mBattery = info[1];
        mCharging = info[2] == 1;
        mLocking = info.length > 6 && info[6] == 1;
        mRefresh = info.length > 7 && info[7] == 1;
        // An array of 8 bytes or fewer leaves the remaining time at 0.
        mTime = info.length > 8 ? info[8] : 0;
        // A missing touch byte counts as picked up: with a 9-byte array this is true, while a
        // 10-byte array takes it from info[9].
        mOnTouch = info.length < 10 || info[9] == 1;
        // Running status exists only from 12 bytes upward; info[10] is skipped. For a 10-byte
        // array, hasRunningStatus and isRunning are both false.
        mHasRunningStatus = info.length > 11;
        mIsRunning = mHasRunningStatus && info[11] == 1;
    }

    @Override
    public String toString() {
        // The running fields are left out of this text, so two snapshots that differ only in
        // running status print the same apart from the hash.
        return String.format("<DeviceInfo@%d mode=%s, heat=%s, strength=%d, battery=%d, charging=%b, locking=%b, refresh=%b, time=%d, touched=%b>",
                hashCode(), mMode, mHeat, mStrength, mBattery, mCharging, mLocking, mRefresh, mTime, mOnTouch);
    }
}
