/*
 * Sensor access contract with one listener type per sensor. Each sensor has a presence check, a
 * start call taking its listener and a stop call taking the same listener. Callbacks carry a
 * timestamp with a value array or a heading, or step timestamps with a count.
 */
package com.velnenor.nlp.shared.api;

public interface ISensorManager {

    public interface AccelerometerListener {
        public void onAccelerationChanged(long time, double[] values);
    }

    public interface StepListener {
        public void onStepsTaken(long[] timestamps, int totalStepCount);
    }

    public interface CompassListener {
        public void onCompassChanged(long time, double heading);
    }

    public interface GravityListener {
        public void onGravityChanged(long time, double[] values);
    }

    public interface GyroListener {
        public void onGyroChanged(long time, double[] values);
    }

    boolean hasAccelerometer();
    void startProvidingAccelerometer(ISensorManager.AccelerometerListener listener, int sampleRate);
    void stopProvidingAccelerometer(ISensorManager.AccelerometerListener listener);

    /**
     * Steps are the only stream that starts without a sample rate or precision argument.
     */
    boolean hasStepDetector();
    void startProvidingSteps(ISensorManager.StepListener listener);
    void stopProvidingSteps(ISensorManager.StepListener listener);

    boolean hasCompass();
    void startProvidingCompass(ISensorManager.CompassListener listener, int precision);
    void stopProvidingCompass(ISensorManager.CompassListener listener);

    boolean hasGravitySensor();
    void startProvidingGravity(ISensorManager.GravityListener listener, int sampleRate);
    void stopProvidingGravity(ISensorManager.GravityListener listener);

    boolean hasGyro();
    void startProvidingGyro(ISensorManager.GyroListener listener, int sampleRate);
    void stopProvidingGyro(ISensorManager.GyroListener listener);
}
