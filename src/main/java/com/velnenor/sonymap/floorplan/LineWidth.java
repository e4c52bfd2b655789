/*
 * Represents a line width in density-independent pixels, in model-space units, or as the sum of
 * both. Each kind converts itself to model units for drawing and estimates the screen pixels it
 * spans around a point. The concrete kinds are AutoValue value types built through the static
 * factories. Ordering uses compareValue, which adds the raw numbers without unit conversion, so a
 * 1 dp width and a 1 model-unit width compare as equal.
 */
package com.velnenor.sonymap.floorplan;

import com.google.auto.value.AutoValue;

public abstract class LineWidth implements Comparable<LineWidth> {
    public static final LineWidth ZERO = LineWidth.dp(0);

    abstract float compareValue();

    @Override
    public int compareTo(LineWidth another) {
        // Mixed widths compare by the plain sum of their dp and model numbers.
        return Float.compare(compareValue(), another.compareValue());
    }

    public static LineWidth dp(float value) {
        return Dp.create(value);
    }

    public static LineWidth modelSpace(float value, Detail detail) {
        return ModelSpace.create(value, detail);
    }

    /**
     * Example: dpAndModelFine(1, 0.5) at density 2 estimates 0.5*10*2 + 1*2 = 12 px.
     */
    public static Mixed dpAndModelFine(float dp, float modelSpace) {
        return Mixed.create(Dp.create(dp), ModelSpace.create(modelSpace, Detail.FINE));
    }

    public static Mixed dpAndModelCoarse(float dp, float modelSpace) {
        return Mixed.create(Dp.create(dp), ModelSpace.create(modelSpace, Detail.COARSE));
    }

    /**
     * Converts this width to model space units.
     */
    public abstract float toModelSpace(float modelToCpx, float density);

    /**
     * Estimate the number of pixels around a point this {@link LineWidth} would take up.
     *
     * @param density the device density, can be one of {@link android.util.DisplayMetrics}.density* or a
     * factor above that like DENSITY_UHD.
     * @return the number of pixels it would extend on every side of a point.
     */
    public abstract float estimatePxRadius(float density);


    /**
     * Sets how many dp one model unit counts as. This scale is used only when estimating the pixel
     * radius: FINE uses 10 and COARSE uses 1.
     */
    public enum Detail {
        COARSE(1f),
        FINE(10f),
        ;

        private final float mModelToDp;

        Detail(float modelToDp) {
            mModelToDp = modelToDp;
        }

        public float modelToDp() {
            return mModelToDp;
        }
    }

    @AutoValue
    public static abstract class Dp extends LineWidth {
        @Override
        float compareValue() {
            return value();
        }
        @Override
        public float toModelSpace(float modelToCpx, float density) {
            // Example: 2 dp at density 3 with modelToCpx 0.5 gives 2*3*0.5 = 3 model units.
            return value() * density * modelToCpx;
        }
        @Override
        public float estimatePxRadius(float density) {
            return value() * density;
        }

        protected abstract float value();

        public static Dp create(float value) {
            return new AutoValue_LineWidth_Dp(value);
        }
    }

    @AutoValue
    public static abstract class ModelSpace extends LineWidth {
        @Override
        float compareValue() {
            return value();
        }
        @Override
        public float toModelSpace(float modelToCpx, float density) {
            // The value is already in model units, so the scale and density are ignored.
            return value();
        }
        @Override
        public float estimatePxRadius(float density) {
            // Example: 0.5 model units at FINE detail and density 2 gives 0.5*10*2 = 10 px.
            return value() * detail().modelToDp() * density;
        }

        protected abstract float value();
        protected abstract Detail detail();

        public static ModelSpace create(float value, Detail detail) {
            return new AutoValue_LineWidth_ModelSpace(value, detail);
        }
    }

    @AutoValue
    public static abstract class Mixed extends LineWidth {
        @Override
        float compareValue() {
            return dp().compareValue() + modelSpace().compareValue();
        }

        @Override
        public float toModelSpace(float modelToCpx, float density) {
            // Each part converts with its own rule and the results are added.
            return modelSpace().toModelSpace(modelToCpx, density)
                    + dp().toModelSpace(modelToCpx, density);
        }

        @Override
        public float estimatePxRadius(float density) {
            return modelSpace().estimatePxRadius(density) + dp().estimatePxRadius(density);
        }

        protected abstract LineWidth dp();
        protected abstract LineWidth modelSpace();

        public static LineWidth.Mixed create(LineWidth dp, LineWidth modelSpace) {
            return new AutoValue_LineWidth_Mixed(dp, modelSpace);
        }
    }
}
