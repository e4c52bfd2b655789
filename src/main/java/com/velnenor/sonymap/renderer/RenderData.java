/*
 * Holds the render nodes of one map scene, keyed by arbitrary objects, together with a background
 * color. draw clears the color buffer to that color and then has every node draw with the same
 * program holder, world-to-clip value and pixel size. applyDynamicData forwards per-frame data to
 * every node. Node order follows the map's own iteration order.
 */
package com.velnenor.sonymap.renderer;

import android.graphics.Color;
import android.opengl.GLES20;

import com.velnenor.sonymap.floorplan.FloorPlan;

import java.util.HashMap;
import java.util.Map;

/**
 * Class with data required to render a map scene (based on its {@link FloorPlan}).
 */
public class RenderData {

    private final Map<Object, RenderNode> mRenderNodes;
    private final int mBackgroundColor;

    public RenderData(Map<Object, RenderNode> renderNodes, int backgroundColor) {
        this.mRenderNodes = renderNodes;
        this.mBackgroundColor = backgroundColor;
    }

    void applyDynamicData(DynamicData dynamicData) {
        for (RenderNode renderNode : mRenderNodes.values()) {
            renderNode.applyDynamicData(dynamicData);
        }
    }

    void draw(ProgramHolder programHolder, M worldToClip, float pxToWorld) {
        drawBackground(mBackgroundColor);

        for (RenderNode renderNode : mRenderNodes.values()) {
            renderNode.draw(programHolder, worldToClip, pxToWorld);
        }
    }

    private static void drawBackground(int color) {
        // The stored color's alpha is ignored and the clear is always opaque; for 0xfff2f3f5 the
        // red channel becomes 242/255, about 0.949.
        GLES20.glClearColor(
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Returns null for an object that has no node.
     */
    public RenderNode nodeForObject(Object object) {
        return mRenderNodes.get(object);
    }

    private static final Map<Object, RenderNode> EMPTY_RENDER_NODES = new HashMap<>();
    static {
        EMPTY_RENDER_NODES.put(FloorPlan.EMPTY, RenderNode.EMPTY);
    }
    public static final RenderData EMPTY = new RenderData(EMPTY_RENDER_NODES, 0xfff2f3f5);
}
