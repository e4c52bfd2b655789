/*
 * Describes a fill color that is either fixed or taken per frame from DynamicData; callers check
 * isDynamic to choose between getStatic and getDynamic.
 */
package com.velnenor.sonymap.renderer;

public interface ColorRef {
    public int getStatic();
    public boolean isDynamic();
    public int getDynamic(DynamicData data);

    public static class StaticColorRef implements ColorRef {
        private final int mColor;
        public StaticColorRef(int color) {
            mColor = color;
        }
        @Override
        public int getStatic() {
            return mColor;
        }
        @Override
        public boolean isDynamic() {
            return false;
        }
        @Override
        public int getDynamic(DynamicData data) {
            // A fixed color has no dynamic form, so asking for one is an error.
            throw new RuntimeException("no dynamic color available");
        }
    }
}
