// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. A PC has no vibrator
// or backlight to drive, so it keeps what the phone would be doing: when the vibration ends and
// the lights' level.
package com.nokia.mid.ui;

public class DeviceControl
{
    private static long vibraUntil;
    private static int lightLevel = 100;

    public static void startVibra(int frequency, long duration)
    {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra()
    {
        vibraUntil = 0L;
    }

    /**
     * num is ignored here, while Nokia's setLights changes only the light that num selects.
     */
    public static void setLights(int num, int level)
    {
        lightLevel = level;
    }
}
