package com.velnenor.nlp;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.velnenor.nlp.shared.api.ISensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One SensorEventListener serves all five sensor types. Each type is registered with the platform
 * when its first listener arrives and unregistered when its last one leaves.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SensorManagerImpl implements ISensorManager{

    Context mContext;

    public SensorManagerImpl(Context context) {
        // Holding the application context keeps this object from pinning a shorter-lived context
        // such as an Activity.
        mContext = context.getApplicationContext();
    }

    SensorManager mAndroidSensorManager;

    /**
     * Fetched lazily on first use. Every has and start method calls this before touching the
     * platform manager.
     */
    private void initAndroidSensorManager() {
        if (mAndroidSensorManager == null) {
            mAndroidSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    private final List<GyroListener> mGyroListeners
            = Collections.synchronizedList(new ArrayList()); 

    @Override
    public boolean hasGyro() {
        initAndroidSensorManager();
        return mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public void startProvidingGyro(GyroListener gyroListener, int minRateNanos) {
        initAndroidSensorManager();
        // Only the first listener registers the sensor, so its minRateNanos sets the rate. Values
        // passed by later callers are not applied while the sensor stays registered.
        synchronized (mGyroListeners) {
            if (mGyroListeners.size() == 0) {
                mAndroidSensorManager.registerListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 
                        minRateNanos);
            }
            // Duplicates are kept and remove() drops one occurrence, so each start needs its own
            // matching stop.
            mGyroListeners.add(gyroListener);
        }
    }

    @Override
    public void stopProvidingGyro(GyroListener gyroListener) {
        initAndroidSensorManager();
        synchronized (mGyroListeners) {
            mGyroListeners.remove(gyroListener);
            // Unregisters whenever the list is empty after removal, including when the listener was
            // never added.
            if (mGyroListeners.size() == 0) {
                mAndroidSensorManager.unregisterListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
            }
        }
    }

    private final List<GravityListener> mGravityListeners
            = Collections.synchronizedList(new ArrayList());

    @Override
    public boolean hasGravitySensor() {
        initAndroidSensorManager();
        return mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
    }

    @Override
    public void startProvidingGravity(GravityListener gravityListener, int minRateNanos) {
        initAndroidSensorManager();
        synchronized (mGravityListeners) {
            if (mGravityListeners.size() == 0) {
                mAndroidSensorManager.registerListener(
                        mSensorEventListener,
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                        minRateNanos);
            }
            mGravityListeners.add(gravityListener);
        }
    } 

    @Override
    public void stopProvidingGravity(GravityListener gravityListener) {
        initAndroidSensorManager();
        synchronized (mGravityListeners) {
            mGravityListeners.remove(gravityListener);
            if (mGravityListeners.size() == 0) {
                mAndroidSensorManager.unregisterListener(
                        mSensorEventListener,
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY));
            }
        }
    }

    private final List<StepListener> mStepListeners
            = Collections.synchronizedList(new ArrayList());

    @Override
    public boolean hasStepDetector() {
        initAndroidSensorManager();
        return mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;
    }

    @Override
    public void startProvidingSteps(StepListener stepListener) {
        initAndroidSensorManager();
        synchronized (mStepListeners) {
            if (mStepListeners.size() == 0) {
                mAndroidSensorManager.registerListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), 
                        SensorManager.SENSOR_DELAY_UI);
            }
            mStepListeners.add(stepListener);
        }
    }

    @Override
    public void stopProvidingSteps(StepListener stepListener) {
        initAndroidSensorManager();
        synchronized (mStepListeners) {
            mStepListeners.remove(stepListener);
            if (mStepListeners.size() == 0) {
                mAndroidSensorManager.unregisterListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR));
            }
        }
    }

    private final List<AccelerometerListener> mAccelerometerListeners
            = Collections.synchronizedList(new ArrayList());

    @Override
    public boolean hasAccelerometer() {
        initAndroidSensorManager();
        return mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    @Override
    public void startProvidingAccelerometer(AccelerometerListener accelerometerListener,
                                            int minRateNanos) {
        initAndroidSensorManager();
        synchronized (mAccelerometerListeners) {
            if (mAccelerometerListeners.size() == 0) {
                mAndroidSensorManager.registerListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
                        minRateNanos);
            }
            mAccelerometerListeners.add(accelerometerListener);
        }
    }

    @Override
    public void stopProvidingAccelerometer(AccelerometerListener accelerometerListener) {
        initAndroidSensorManager();
        synchronized (mAccelerometerListeners) {
            mAccelerometerListeners.remove(accelerometerListener);
            if (mAccelerometerListeners.size() == 0) {
                mAndroidSensorManager.unregisterListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }
        }
    }

    private final List<CompassListener> mCompassListeners
            = Collections.synchronizedList(new ArrayList());

    @Override
    public boolean hasCompass() {
        initAndroidSensorManager();
        // The compass is backed by the rotation vector sensor, not the magnetometer.
        return mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
    }

    @Override
    public void startProvidingCompass(CompassListener compassListener, int minRateNanos) {
        initAndroidSensorManager();
        synchronized (mCompassListeners) {
            if (mCompassListeners.size() == 0) {
                mAndroidSensorManager.registerListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 
                        minRateNanos);
            }
            mCompassListeners.add(compassListener);
        }
    }

    @Override
    public void stopProvidingCompass(CompassListener compassListener) {
        initAndroidSensorManager();
        synchronized (mCompassListeners) {
            mCompassListeners.remove(compassListener);
            if (mCompassListeners.size() == 0) {
                mAndroidSensorManager.unregisterListener(
                        mSensorEventListener, 
                        mAndroidSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
            }
        }
    }

    SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // One copy is made per event and shared by every accelerometer, gravity and gyro
            // listener. A listener that writes into it changes what the next listener sees.
            double[] doubles = new double[event.values.length];
            for (int i = 0; i < doubles.length; i++) {
                doubles[i] = event.values[i];
            }
            // Sensor types with no case here are ignored.
            switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_DETECTOR:                
                // Iterating a synchronizedList needs the list's own lock. Without it, a concurrent
                // start or stop call can break the loop with ConcurrentModificationException.
                synchronized (mStepListeners) {
                    for (StepListener listener : mStepListeners) {
                        // Each event carries one timestamp, and the count is values[0] cast to
                        // int.
                        listener.onStepsTaken(new long[] {event.timestamp}, (int) event.values[0]);
                    }
                }
                break;

            case Sensor.TYPE_ROTATION_VECTOR:
                synchronized (mCompassListeners) {
                    float[] rotationMatrix = new float[9];
                    float[] orientationVector = new float[3];
                    float[] rotationVector;
                    // On API 18 only the first four values are passed on, because
                    // getRotationMatrixFromVector on that release rejects longer arrays.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 
                            && event.values.length > 4) {
                        rotationVector = Arrays.copyOfRange(event.values, 0, 4);
                    } else {
                        rotationVector = event.values;
                    }
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                    // orientationVector[0] is the azimuth in radians, from -π to π, and it is the
                    // only value listeners receive.
                    SensorManager.getOrientation(rotationMatrix, orientationVector);
                    for (CompassListener listener : mCompassListeners) {
                        listener.onCompassChanged(event.timestamp, orientationVector[0]);
                    }
                }
                break;

            case Sensor.TYPE_ACCELEROMETER:
                synchronized (mAccelerometerListeners) {
                    for (AccelerometerListener listener : mAccelerometerListeners) {
                        listener.onAccelerationChanged(event.timestamp, doubles);
                    }
                }
                break;

            case Sensor.TYPE_GRAVITY:
                synchronized (mGravityListeners) {
                    for (GravityListener listener : mGravityListeners) {
                        listener.onGravityChanged(event.timestamp, doubles);
                    }
                }
                break;

            case Sensor.TYPE_GYROSCOPE:
                synchronized (mGyroListeners) {
                    for (GyroListener listener : mGyroListeners) {
                        listener.onGyroChanged(event.timestamp, doubles);
                    }
                }
            }
        }

        // Accuracy changes are not forwarded to any listener.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
