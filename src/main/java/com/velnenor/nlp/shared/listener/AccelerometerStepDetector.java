package com.velnenor.nlp.shared.listener;

import com.velnenor.nlp.shared.api.ISensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Step detector based on filtered accelerometer data.
 */
public class AccelerometerStepDetector implements ISensorManager.AccelerometerListener {
    private static final double PEAK_THRESHOLD = 28929.72; // User set
    private static final int PEAK_LOC = 1; // User set
    private static final int IIR_ORDER = 3; // Filter Order
    private static final int MIN_PTP = 20; // User set
    private static final int MAX_PTP = 150; // User set
    private static final int FIRST_STEP_HOLD_OFF = 4; // User set

    /**
     * Rates in Hz that a measured rate is snapped to.
     */
    private static final int[] SUPPORTED_RATES = {16, 32, 64, 128, 256};
    /**
     * The filters and step thresholds work on samples at this rate. Other rates are resampled
     * toward it.
     */
    private static final int DESIRED_RATE = 64;

    // converting 1-sample delay in TF to IIR filter
    private static final double[] MA_COEFFICIENTS = {1, 0, -1};

    /**
     * Element 0 must stay 0. When the product is taken, out_buf[0] still holds the previous
     * output, which is also in out_buf[1].
     */
    private static final double[] AR_1_COEFFICIENTS = {0, -1.784381747245788574218750000000,
        0.872876822948455810546875000000};
    private static final double[] AR_2_COEFFICIENTS = {0, -1.924572944641113281250000000000,
        0.941998302936553955078125000000};
    private static final double[] AR_3_COEFFICIENTS = {0, -1.783046483993530273437500000000,
        0.820678770542144775390625000000};

    /**
     * Lazily created and not synchronized, and all callers share one filter state.
     */
    private static AccelerometerStepDetector sInstance;

    private int mHoldOff;
    private List<ISensorManager.StepListener> mStepListeners = Collections
        .synchronizedList(new ArrayList<ISensorManager.StepListener>());

    // Filter sample buffers:
    private double[] mInBuffer = new double[IIR_ORDER];
    private double[] mBetweenBuffer1 = new double[IIR_ORDER];
    private double[] mBetweenBuffer2 = new double[IIR_ORDER];
    private double[] mOutBuffer = new double[IIR_ORDER]; // output

    // Downsample sample buffers:
    private double[] mOutputDown = new double[IIR_ORDER]; // Output of down sampler
    /**
     * -1 means downsampling has not started. The first downsample call sets it to its factor.
     */
    private int mSamplesLeft = -1; // Samples left to average

    // Upsample sample buffers:
    private double[] mOutputUp = new double[IIR_ORDER]; // Output of up sampler

    // Peak Detection Parameters:
    private int mPTPDistance;

    //Sample rate parameters:
    private static final int TIMESTAMPS_SIZE = 100;
    private List<Long> mTimestampQueue = new ArrayList<>(TIMESTAMPS_SIZE);
    /**
     * -1 matches no rate, so the first sample always runs initializeSensor.
     */
    private int mCurrentRate = -1;

    private AccelerometerStepDetector() {}

    public static AccelerometerStepDetector getInstance() {
        if (sInstance == null) {
            sInstance = new AccelerometerStepDetector();
        }
        return  sInstance;
    }

    public void addListener(ISensorManager.StepListener listener) {
        mStepListeners.add(listener);
    }

    public void removeListener(ISensorManager.StepListener listener) {
        mStepListeners.remove(listener);
    }

    public boolean hasListeners() {
        return mStepListeners.size() > 0;
    }

    /**
     * Uses only the first IIR_ORDER (3) elements, here serving as a 3-axis vector length.
     */
    static double scalarProduct3Dof(double[] a, double[] b) {
        double result = 0;
        for (int i = 0; i < IIR_ORDER; i++) {
            result += a[i] * b[i];
        }
        return result;
    }

    /**
     * Standard IIR filter function.
     *
     * @param in_buf  buffer of input values.
     * @param out_buf buffer to write filtered values.
     * @param macoeff filter coefficients of the moving average (fir) part.
     * @param arcoeff filter coefficients of the autoregressive (iir) part.
     */
    static void iirFilter(double[] in_buf, double[] out_buf, double[] macoeff, double[] arcoeff) {
        // Shift the output buffer.
        out_buf[2] = out_buf[1];
        // Shift from the oldest slot down. Reversing these two lines would lose out_buf[1].
        out_buf[1] = out_buf[0];
        // Process the current sample.
        out_buf[0] = scalarProduct3Dof(in_buf, macoeff) - scalarProduct3Dof(out_buf, arcoeff);
    }

    /**
     * Peak detection given already processed buffer.
     *
     * @return true if there is a peak.
     */
    boolean peakDetection() {
        // mPTPDistance is the counter since last counted step
        return (mPTPDistance >= MIN_PTP
                && mOutBuffer[PEAK_LOC] > PEAK_THRESHOLD
                && mOutBuffer[PEAK_LOC] > mOutBuffer[PEAK_LOC - 1]
                && mOutBuffer[PEAK_LOC] > mOutBuffer[PEAK_LOC + 1]);
    }

    /**
     * Step detection given new data.
     *
     * @param input the input.
     * @return true if there is a step.
     */
    boolean checkStep(double[] input) {
        // Shift the input buffer
        mInBuffer[2] = mInBuffer[1];
        mInBuffer[1] = mInBuffer[0];
        // Process this sample to get bandpass component after the nonlinearity.
        mInBuffer[0] = scalarProduct3Dof(input, input);

        // mBetweenBuffer1 = bandpass component after the first filter.
        iirFilter(mInBuffer, mBetweenBuffer1, MA_COEFFICIENTS, AR_1_COEFFICIENTS);
        // mBetweenBuffer2 = bandpass component after the second filter.
        iirFilter(mBetweenBuffer1, mBetweenBuffer2, MA_COEFFICIENTS, AR_2_COEFFICIENTS);
        // mOutBuffer = final filtered value.
        iirFilter(mBetweenBuffer2, mOutBuffer, MA_COEFFICIENTS, AR_3_COEFFICIENTS);


        // Check if there's a peak detected
        // mPTPDistance is the counter since last counted step
        if (peakDetection()) {
            // A gap over MAX_PTP samples (about 2.3 s at 64 Hz) restarts the hold-off, so the next
            // FIRST_STEP_HOLD_OFF peaks are not reported.
            if (mPTPDistance > MAX_PTP) {
                mHoldOff = FIRST_STEP_HOLD_OFF; // Reset holdoff for first step
                mPTPDistance = 0;
                return false;
            } else if (mHoldOff > 0) {
                mHoldOff--;
                mPTPDistance = 0;
                return false; // Skip count if still holding off
            }

            // Reset counter and count step
            mPTPDistance = 0;
            return true;
        } else {
            mPTPDistance++;
            return false;
        }
    }

    /**
     * Runs steps iterations, each moving the estimate 1/steps of the remaining gap toward
     * input. After a step is found, the || short-circuits and later iterations update mOutputUp
     * without calling checkStep.
     */
    boolean upsample(int steps, double[] input) {
        boolean ret = false;
        for (int i = 0; i < steps; i++) {
            // Apply estimation
            mOutputUp[0] = mOutputUp[0] + (input[0] - mOutputUp[0]) / steps;
            mOutputUp[1] = mOutputUp[1] + (input[1] - mOutputUp[1]) / steps;
            mOutputUp[2] = mOutputUp[2] + (input[2] - mOutputUp[2]) / steps;
            // Call with new values
            if (ret || checkStep(mOutputUp)) {
                ret = true;
            }
        }
        return ret;
    }

    boolean downsample(int steps, double[] input) {
        boolean stepDetected = false;
        if (mSamplesLeft < 0) {
            mSamplesLeft = steps;
        }
        // Accumulates the mean of steps inputs. For example, with steps 4 each input adds a
        // quarter.
        mOutputDown[0] += input[0] / steps;
        mOutputDown[1] += input[1] / steps;
        mOutputDown[2] += input[2] / steps;
        mSamplesLeft--;
        if (mSamplesLeft == 0) {
            // If I'm the last sample, finish and call new sample
            // Call with new values
            stepDetected = checkStep(mOutputDown);
            mOutputDown[0] = mOutputDown[1] = mOutputDown[2] = 0.0;
            mSamplesLeft = steps;
        }
        return stepDetected;
    }

    /**
     * Does not touch mSamplesLeft or the timestamp history.
     */
    void initializeSensor() {
        mHoldOff = 0;
        // Clear the filter buffers.
        mInBuffer[0] = mInBuffer[1] = mInBuffer[2] = 0.0;
        mBetweenBuffer1[0] = mBetweenBuffer1[1] = mBetweenBuffer1[2] = 0.0;
        mBetweenBuffer2[0] = mBetweenBuffer2[1] = mBetweenBuffer2[2] = 0.0;
        mOutBuffer[0] = mOutBuffer[1] = mOutBuffer[2] = 0.0;
        mOutputDown[0] = mOutputDown[1] = mOutputDown[2] = 0.0;
        mOutputUp[0] = mOutputUp[1] = mOutputUp[2] = 0.0;

        mPTPDistance = 0;
    }

    private int clampToRate(int hz) {
        int minDist = Integer.MAX_VALUE;
        int closestRate = -1;
        // Strict < keeps the lower rate on a tie. For example, 48 Hz is 16 from both 32 and 64,
        // and 32 is chosen.
        for (int SUPPORTED_RATE : SUPPORTED_RATES) {
            int dist = Math.abs(hz - SUPPORTED_RATE);
            if (dist < minDist) {
                minDist = dist;
                closestRate = SUPPORTED_RATE;
            }
        }

        return closestRate;
    }

    private int findRate(long timestamp) {
        // Fifo management
        if (mTimestampQueue.size() == TIMESTAMPS_SIZE) {
            mTimestampQueue.remove(0);
        }
        mTimestampQueue.add(timestamp);

        // Until 20 timestamps exist, assume the desired rate.
        if (mTimestampQueue.size() < 20) {
            return DESIRED_RATE;
        }

        // Timestamps are taken as nanoseconds. For example, 99 intervals over 1.5e9 ns give 66 Hz,
        // which snaps to 64.
        double dT = mTimestampQueue.get(mTimestampQueue.size() - 1) - mTimestampQueue.get(0);
        int rawRate = (int) Math.round((mTimestampQueue.size() - 1) / (dT / TimeUnit.SECONDS.toNanos(1)));
        return clampToRate(rawRate);
    }

    private boolean newStep(long timestamp, double[] values) {
        boolean stepDetected = false;
        int rate = findRate(timestamp);
        // Filter state is tied to the sample rate, so a rate change clears it.
        if (rate != mCurrentRate) {
            initializeSensor();
            mCurrentRate = rate;
        }

        if (rate == DESIRED_RATE) {
            stepDetected = checkStep(values);
        } else if (rate > DESIRED_RATE) {
            int downSampleRate = (rate <= 128) ? 2 : 4;
            stepDetected = downsample(downSampleRate, values);
        } else {
            // Only 16 or 32 Hz reach here: 32 upsamples by 2 and 16 by 4.
            int upSampleRate = (rate >= 32) ? 2 : 4;
            stepDetected = upsample(upSampleRate, values);
        }

        return stepDetected;
    }

    @Override
    public void onAccelerationChanged(long timestamp, double[] values) {
        if (newStep(timestamp, values)) {
            // Hold the list lock while iterating. Each listener gets one step stamped with this
            // sample's timestamp.
            synchronized (mStepListeners) {
                for (ISensorManager.StepListener stepListener : mStepListeners) {
                    stepListener.onStepsTaken(new long[]{timestamp}, 1);
                }
            }
        }
    }
}
