/*
 * Converts between heat levels and the single-byte codes the device uses, and builds the
 * three-byte heat command. Codes 1, 2 and 3 map to LOW, MIDDLE and HIGH. Every other code,
 * including negative bytes, maps to NONE.
 */
package com.evvirio.neckmassager.model;

public enum HeatMode {
    NONE,
    LOW,
    MIDDLE,
    HIGH,
    ;

    public static HeatMode fromByte(byte code) {
        switch (code) {
            case 1:
                return LOW;
            case 2:
                return MIDDLE;
            case 3:
                return HIGH;
            case 0:
            default:
                return NONE;
        }
    }

    public byte getByte() {
        // The wire code is the ordinal, so the constant order NONE, LOW, MIDDLE, HIGH must stay
        // aligned with codes 0 to 3.
        return (byte) ordinal();
    }

    /**
     * 发送给设备的加热模式指令
     * 【f4】指令，【00】无加热 【01】低热度 【02】中热度 【03】高热度
     *
     * @return byte array
     */
    public byte[] getData() {
        byte[] data = {(byte) 0xf4, this.getByte(), (byte) 00};
        return data;
    }
}
