/*
 * Constants shared across the app: string keys for an application id, the last device's MAC and a
 * mute flag, plus fixed delay, reconnect retry, timeout, update-interval and maximum-strength
 * numbers.
 */
package com.evvirio.neckmassager.config;

public class AppConfig {

    public static final String APPLICATION_ID = "APPLICATION_ID_NECK_MASSAGER";

    public static final String LAST_DEVICE_MAC = "LAST_DEVICE_MAC";

    public static final String MUTE = "MUTE";

    public static final int SETTING_PARAM_DELAY = 500;

    public static final int RECONNECT_DELAY = 1;

    public static final int RECONNECT_RETRY = 30;

    public static final int RECONNECT_TIMEOUT = 30;

    public static final int DEVICE_INFO_UPDATE_INTERVAL = 1000;

    public static final int MAX_STRENGTH_LEVEL = 18;
}
