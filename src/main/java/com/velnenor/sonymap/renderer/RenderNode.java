/*
 * Draws one part of a floor plan from a collection of buffer batches placed by a model-to-world
 * value, and converts points between model, world and screen space. The constructor also stores
 * the inverse and a scale derived from it. draw uses that scale to turn a world size per pixel
 * into a model size per pixel, then builds one DrawContext shared by all batches. Helpers map
 * single points and axis-aligned rectangles, always placing model points at MODEL_GROUND_Z.
 */
package com.velnenor.sonymap.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Collection;
import java.util.Collections;

/**
 * Class with data required to render a part of a floor plan.
 */
public class RenderNode {
    public static final float MODEL_GROUND_Z = 0f;

    private final Collection<BufferBatch> mBatches;
    private final M mModelToWorld;
    private final M mWorldToModel;
    private M mTempMatrix = new M();
    private final float mWorldToModelScale;

    RenderNode(Collection<BufferBatch> batches, M modelToWorld) {
        this.mBatches = batches;
        this.mModelToWorld = modelToWorld;
        this.mWorldToModel = new M();
        // screenToModel and the scale both depend on the inverse, so a value whose invert fails is
        // rejected here rather than at use.
        if (!modelToWorld.invert(mWorldToModel)) {
            throw new IllegalArgumentException("matrix not invertible: " + modelToWorld);
        }

        mWorldToModelScale = calculateWorldToModelScale(mWorldToModel);
    }

    // Length of the mapped unit x-axis vector.
    private static float calculateWorldToModelScale(M worldToModel) {
        Vec4 src = new Vec4(1.0f, 0.0f, 0.0f, 0.0f);
        Vec4 dst = new Vec4();
        worldToModel.map(dst, src);
        return dst.toVec3().length();
    }

    void applyDynamicData(DynamicData dynamicData) {
        for (BufferBatch batch : mBatches) {
            batch.applyDynamicData(dynamicData);
        }
    }

    public void draw(ProgramHolder programHolder, M worldToClip, float pxToWorld) {
        // The product is built in mTempMatrix, which every draw call overwrites instead of
        // allocating a new one per frame.
        M modelToClip = mTempMatrix;
        modelToClip.set(mModelToWorld);
        modelToClip.postConcat(worldToClip);

        // Example: with pxToWorld 0.5 and a world-to-model scale of 2, one pixel spans 1.0 model
        // units.
        float pxToModel = pxToWorld * mWorldToModelScale;
        DrawContext drawContext = DrawContext.create(modelToClip, pxToModel);

        for (BufferBatch batch : mBatches) {
            batch.draw(programHolder, drawContext);
        }
    }

    public float worldToModelScale() {
        return mWorldToModelScale;
    }

    public Vec4 modelToWorld(float x, float y, float w) {
        Vec4 model = new Vec4(x, y, MODEL_GROUND_Z, w);
        Vec4 world = new Vec4();
        mModelToWorld.map(world, model);
        return world;
    }

    /**
     * Returns null whenever camera.screenToWorld does; otherwise the world point is taken with w =
     * 1 before mapping it back into model space.
     */
    public Vec3 screenToModel(Camera camera, float x, float y) {
        Vec3 world = camera.screenToWorld(x, y);
        if (world == null) {
            return null;
        }

        Vec4 model = new Vec4();
        mWorldToModel.map(model, new Vec4(world, 1));
        return model.toVec3();
    }

    public Vec2 mapModelToScreen2D(Camera camera, PointF modelPos) {
        Vec4 world = modelToWorld(modelPos.x, modelPos.y, 1);
        return camera.mapWorldToScreen2D(world);
    }

    public void modelToWorldAABB(RectF src, RectF dst) {
        transform2dAABB(mModelToWorld, src, dst, RenderNode.MODEL_GROUND_Z);
    }

    private static void transform2dAABB(M m, RectF src, RectF dst, float srcZ) {
        // All four corners are read from src before dst is written, so src and dst may be the same
        // RectF.
        Vec4[] corners = {
                new Vec4(src.left,  src.top,    srcZ, 1),
                new Vec4(src.right, src.top,    srcZ, 1),
                new Vec4(src.left,  src.bottom, srcZ, 1),
                new Vec4(src.right, src.bottom, srcZ, 1),
            };

        Vec4 transformed = new Vec4();
        // The first mapped corner seeds dst, so its earlier contents never leak into the result.
        // Only x and y of each mapped corner are used, with top taking the smallest y and bottom
        // the largest.
        boolean first = true;
        for (Vec4 corner : corners) {
            m.map(transformed, corner);

            float x = transformed.values[0];
            float y = transformed.values[1];

            dst.left = first ? x : Math.min(dst.left, x);
            dst.right = first ? x : Math.max(dst.right, x);
            dst.top = first ? y : Math.min(dst.top, y);
            dst.bottom = first ? y : Math.max(dst.bottom, y);

            first = false;
        }
    }

    /**
     * Has no batches, so drawing it issues no batch draws; the constructor throws unless new M()
     * is invertible.
     */
    public static final RenderNode EMPTY = new RenderNode(Collections.<BufferBatch>emptyList(), new M());
}
