/*
 * Plain holder for the massage parameters that Operation keeps and sends when a session starts.
 * Each get*Data method builds a three-byte command: an opcode (0xf2 mode, 0xf3 strength, 0xf4
 * heat, 0xf7 time), the value, and a trailing zero.
 */
package com.evvirio.neckmassager.model;

public class OperationData {
    //按摩强度
    private int mStrength;
    //工作模式
    private MassageMode mMode;
    //加热模式
    private HeatMode mHeat;
    //按摩时间
    private int mTime;

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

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

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public OperationData(int strength, MassageMode mode, HeatMode heat, int time) {
        mStrength = strength;
        mMode = mode;
        mHeat = heat;
        mTime = time;
    }

    public byte[] getModeData() {
        // Produces the same bytes as MassageMode.getData for the stored mode.
        byte[] data = {(byte) 0xf2, mMode.getByte(), (byte) 00};
        return data;
    }

    public byte[] getHeatData() {
        byte[] data = {(byte) 0xf4, mHeat.getByte(), (byte) 00};
        return data;
    }

    public byte[] getStrengthData() {
        // The cast keeps only the low 8 bits, so a strength of 300 would be sent as 44.
        byte[] data = {(byte) 0xf3, (byte) mStrength, (byte) 0x00};
        return data;
    }

    public byte[] getTimeData() {
        // The time is in minutes, as set through Operation.setTime. The same 8-bit truncation
        // applies, so 256 minutes would be sent as 0.
        byte[] data = {(byte) 0xf7, (byte) mTime, (byte) 0x00};
        return data;
    }
}
