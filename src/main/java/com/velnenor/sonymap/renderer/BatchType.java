/*
 * Chooses which program BufferBatch asks ProgramHolder for when it draws.
 */
package com.velnenor.sonymap.renderer;

public enum BatchType {
    FILL,
    LINE
}
