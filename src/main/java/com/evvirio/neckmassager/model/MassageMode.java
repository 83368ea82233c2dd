/*
 * Converts between massage modes and the single-byte codes the device uses, and builds the
 * three-byte mode command. Codes 1 to 6 map to KNOCK through STOP, and any other value falls back
 * to CUSTOM.
 */
package com.evvirio.neckmassager.model;

public enum MassageMode {
    CUSTOM,
    KNOCK,
    GUA_SHA,
    ACUPUNCTURE,
    MASSAGE,
    PHYSICAL_THERAPY,
    STOP,
    ;

    public static MassageMode fromByte(byte code) {
        switch (code) {
            case 1:
                return KNOCK;
            case 2:
                return GUA_SHA;
            case 3:
                return ACUPUNCTURE;
            case 4:
                return MASSAGE;
            case 5:
                return PHYSICAL_THERAPY;
            case 6:
                return STOP;
            case 0:
            // An unexpected status code such as 7 reads as CUSTOM rather than failing.
            default:
                return CUSTOM;
        }
    }

    public byte getByte() {
        // Reordering or inserting constants would change the code sent for every later mode,
        // because it is the ordinal.
        return (byte) ordinal();
    }

    /**
     * 发送给设备的按摩模式指令
     * 【f2】指令，【00】自定义 【01】敲击 【02】刮痧 【03】针疗 【04】按摩 【05】物理治疗 【06】停止
     *
     * @return byte array
     */
    public byte[] getData() {
        byte[] data = {(byte) 0xf2, this.getByte(), 0x00};
        return data;
    }
}
