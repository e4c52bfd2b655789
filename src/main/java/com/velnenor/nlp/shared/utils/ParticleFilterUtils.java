package com.velnenor.nlp.shared.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map.Entry;

/**
 * Class containing helper classes for particle filtering.
 *
 */
public class ParticleFilterUtils {

    /**
     * Constants.
     */
    public final static double STEP_LENGTH = 0.65;

    /**
     * Helper class holding particle data for particle filtering.
     */
    public static class Particle extends MathUtils.Point {
        /**
         * Weight of the particle.
         */
        public double mWeight;
        /**
         * Constructor.
         * @param e Easting.
         * @param n Northing.
         * @param z Height.
         * @param w The weight of the particle.
         */
        public Particle(double e, double n, double z, double w) {
            super(e, n, z);
            mWeight = w;
        }
        /**
         * Copy constructor.
         * @param pa An existing particle.
         */
        public Particle(Particle pa) {
            // Copies position and weight, so the copy can be moved or reweighted without touching
            // the original.
            super(pa.mE, pa.mN, pa.mZ);
            mWeight = pa.mWeight;
        }
    }

    /**
     * Helper class holding directed particle data for dead reckoning particle filtering in
     * addition to regular particle data.
     */
    public static class DirectedParticle extends Particle {
        public double mHeading;
        /**
         * Constructor.
         * @param e Easting.
         * @param n Northing.
         * @param z Height.
         * @param h Heading.
         * @param w The weight of the particle.
         */
        public DirectedParticle(double e, double n, double z, double h, double w) {
            super(e, n, z, w);
            mHeading = h;
        }
        
        /**
         * Copy constructor.
         * @param pa An existing directed particle.
         */
        public DirectedParticle(DirectedParticle pa) {
            // Copies the heading as well as position and weight.
            super(pa.mE, pa.mN, pa.mZ, pa.mWeight);
            mHeading = pa.mHeading;
        }
    }

    /**
     * Help classes for bearing direction calculations.
     */
    public static class ResultAdditionals {
        /**
         * Running sums start at zero so callers can add to them directly.
         */
        public double mCumX = 0;
        public double mCumY = 0;
        public double mCumSin = 0;
        public double mCumCos = 0;
    }

    /**
     * Helper class holding weight adjustment data.
     */
    public static class WeightAdditionals {
        public ArrayList<Double> mCumSum = new ArrayList<Double>();
        public double mScale = 0;
    }

    /**
     * Helper comparator class used to sort floorId with float hypothesis score, highest first
     */
    public static class ValueComparator implements
            Comparator<Entry<Integer, Float>>, Serializable {
        /**
         * Sorts descending by value, so index 0 holds the highest score. Values are unboxed, so a
         * null score throws NullPointerException.
         */
        @Override
        public int compare(Entry<Integer, Float> lhs, Entry<Integer, Float> rhs) {
            return lhs.getValue() < rhs.getValue() ? 1 :
                lhs.getValue() > rhs.getValue() ? -1 : 0;
        }
    }

    /**
     * Helper comparator class used to sort entries by floorId, highest first
     */
    public static class KeyComparator implements Comparator<Entry<Integer, Float>>, Serializable {
        /**
         * Sorts descending by key, so index 0 holds the highest floor number after sorting.
         */
        @Override
        public int compare(Entry<Integer, Float> lhs, Entry<Integer, Float> rhs) {
            return lhs.getKey() < rhs.getKey() ? 1 : lhs.getKey() > rhs.getKey() ? -1 : 0;
        }
    }

}
