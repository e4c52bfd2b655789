package com.velnenor.nlp.shared.listener;

import com.velnenor.nlp.shared.api.ISensorManager;

/**
 * Listener of Gyroscope data.
 */
public class RotationListener implements ISensorManager.GyroListener, ISensorManager.GravityListener {
    private static final double BILLION = 1e9; // Nanoseconds per second
    private static final Object LOCK = new Object();

    private double mRot = 0;
    private double[] mAngV = {0, 0, 0};    // Instantaneous Angular velocity
    private double mPreOmega = 0;         // Angular velocity of previous timestep
    private long mPreT = 0;               // Time of last calculation, nanoTime
    private double[] mGravity = {0, 0, 0};

    /**
    * Class for estimating rotation of the mobile device using gyro
    * and the unit vector of the gravity. The unit vector is required
    * since we take the projection of the angular velocity to the
    * gravity vector to find the active rotation.
    */
    public RotationListener() {
    }

    // Gyro event callback.
    @Override
    public void onGyroChanged(long timestamp, double[] gyroReading) {
        // mPreT 0 marks the first sample. A reading with timestamp 0 is treated as first again.
        if (mPreT == 0) {
            // First time Initialization.
            mPreT = timestamp;
            mAngV[0] = gyroReading[0];
            mAngV[1] = gyroReading[1];
            mAngV[2] = gyroReading[2];
            // Projects angular velocity onto the gravity unit vector. Before any gravity event the
            // vector is zero, so this is 0.
            mPreOmega = mAngV[0] * mGravity[0] + mAngV[1] * mGravity[1] + mAngV[2] * mGravity[2];
        } else {
            // Nanoseconds to seconds.
            double dT = (timestamp - mPreT) / BILLION;
            mAngV[0] = gyroReading[0];
            mAngV[1] = gyroReading[1];
            mAngV[2] = gyroReading[2];
            double omega = mAngV[0] * mGravity[0] + mAngV[1] * mGravity[1] + mAngV[2] * mGravity[2];
            // Trapezoid rule. For example, 0.2 and 0.4 rad/s over 0.01 s give 0.003 rad.
            double theta = 0.5 * dT * (mPreOmega + omega);
            mPreOmega = omega;
            mPreT = timestamp;

            // Guard the accumulated angle against concurrent reads.
            synchronized (LOCK) {
                mRot += theta;
            }
        }
    }

    @Override
    public void onGravityChanged(long timestamp, double[] gravityReading) {
        // An all-zero reading gives norm 0, and the stored components become NaN.
        double norm = Math.sqrt(gravityReading[0] * gravityReading[0]
                + gravityReading[1] * gravityReading[1]
                + gravityReading[2] * gravityReading[2]);
        mGravity[0] = gravityReading[0] / norm;
        mGravity[1] = gravityReading[1] / norm;
        mGravity[2] = gravityReading[2] / norm;
    }

    /**
     * Reset estimate.
     * @return value of relatve rotation since last measurement 
     */
    public double getAndClearRotation() {
        // Returns the angle gathered since the previous call and starts a new sum, as one step
        // under the lock.
        synchronized (LOCK) {
            double temp = mRot;
            mRot = 0;
            return temp;
        }
    }
}
