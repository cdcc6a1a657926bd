/*
 * Stand-in for the device's sensor hub service (system service "sensorhub").
 * No sensor is read: it keeps the movement listeners that the app registers, with their
 * durations, so that the host's side can report movement to them as the device would.
 */
package com.motorola.sensorhub;

import java.util.LinkedHashMap;
import java.util.Map;

public class SensorHub {
    public interface MovementListener {
        void onStartMovement();

        void onEndMovement();
    }

    /** Each registered listener with its start and end durations. */
    public final Map<MovementListener, int[]> listeners = new LinkedHashMap<>();

    public boolean registerMovementListener(MovementListener listener, int startDuration, int endDuration) {
        listeners.put(listener, new int[] {startDuration, endDuration});
        return true;
    }

    public void unregisterMovementListener(MovementListener listener) {
        listeners.remove(listener);
    }
}
