/*
 * Holds one patch operation: an operation name and a target path, with subclasses carrying either
 * a String or a boolean value. All fields are final and package-private, set once by the
 * constructors.
 */
package com.velnenor.sonymap.cloud;

public abstract class PatchData {
    final String op;
    final String path;

    public PatchData(String op, String path) {
        this.op = op;
        this.path = path;
    }

    public static class StringValue extends PatchData {
        final String value;

        public StringValue(String op, String path, String value) {
            super(op, path);
            this.value = value;
        }
    }

    public static class BooleanValue extends PatchData {
        final boolean value;

        public BooleanValue(String op, String path, boolean value) {
            super(op, path);
            this.value = value;
        }
    }
}
