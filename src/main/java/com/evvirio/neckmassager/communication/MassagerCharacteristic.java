package com.evvirio.neckmassager.communication;

import java.util.UUID;

/**
 * The massager's two GATT characteristics: INFO notifies status frames, OPERATION takes commands.
 */
public enum MassagerCharacteristic {
    INFO("0000fff1-0000-1000-8000-00805f9b34fb"),
    OPERATION("0000fff2-0000-1000-8000-00805f9b34fb"),
    ;

    private final UUID mValue;

    MassagerCharacteristic(String uuid) {
        mValue = UUID.fromString(uuid);
    }

    public UUID getValue() {
        return mValue;
    }
}
