/*
 * Immutable pair of the matrix that a buffer's draw uploads as uMVPMatrix and a pixel-to-model
 * scale.
 */
package com.velnenor.sonymap.renderer;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class DrawContext {
    abstract M mvp();
    abstract float pxToModel();

    static DrawContext create(M mvp, float pxToModel) {
        return new AutoValue_DrawContext(mvp, pxToModel);
    }
}
