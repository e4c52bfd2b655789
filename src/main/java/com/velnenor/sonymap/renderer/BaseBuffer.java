/*
 * Contract that BufferBatch uses to draw its buffers and to push dynamic data into them.
 */
package com.velnenor.sonymap.renderer;

abstract class BaseBuffer {

    abstract void draw(DrawContext drawContext, int program);

    abstract void applyDynamicData(DynamicData dynamicData);

}
