/*
 * Turns filled polygons with holes into one indexed triangle mesh drawn through GLES20. The
 * constructor packs every outer and hole point as an xyz float with z set to 0, records one
 * ColorRef per vertex, and triangulates each polygon into 16-bit indices offset by its first
 * vertex. applyDynamicData must run before draw: it resolves each ColorRef to a four-byte color,
 * and draw throws until that has happened. createProgramState compiles the fill vertex and
 * fragment shaders read from assets.
 */
package com.velnenor.sonymap.renderer;

import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Trace;

import com.velnenor.debug.Debug;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

class FillBuffer extends BaseBuffer {
    private final FloatBuffer mVertexBuffer;
    private final int mIndexBufferSize;
    private final ShortBuffer mIndexBuffer;
    private final List<ColorRef> mColorRef;
    private ByteBuffer mColorBuffer;

    FillBuffer(List<PolyFill> polys) {
        if (Debug.DEBUGMODE) {
            Trace.beginSection("iFill");
        }

        // Vertices are added in a fixed order: the outer points of each polygon, then the points
        // of each of its holes.
        SimpleFloatBuffer vertices = new SimpleFloatBuffer();
        mColorRef = new ArrayList<ColorRef>();
        for (PolyFill poly : polys) {

            for (int i = 0; i < poly.getPointCount(); i++) {
                PointF node = poly.getPoint(i);
                vertices.add3(node.x, node.y, 0);
                mColorRef.add(poly.getFillColor());
            }
            for (PolyBase hole : poly.getHoles()) {
                for (int i = 0; i < hole.getPointCount(); i++) {
                    PointF node = hole.getPoint(i);
                    vertices.add3(node.x, node.y, 0);
                    // Hole vertices take the enclosing polygon's fill color, which keeps mColorRef
                    // parallel to the vertex list, one entry per vertex.
                    mColorRef.add(poly.getFillColor());
                }
            }

        }
        mVertexBuffer = vertices.toFloatBuffer();
        // Stays null until applyDynamicData fills it; draw checks for this.
        mColorBuffer = null;

        SimpleShortBuffer indices = new SimpleShortBuffer();
        // offset is the index of each polygon's first vertex in the shared buffer and must advance
        // in the same order the vertices were added. For example, a 4-point square with a 3-point
        // hole moves offset from 0 to 7.
        int offset = 0;
        for (int i = 0; i < polys.size(); i++) {
            PolyFill poly = polys.get(i);
            PolyUtils.triangulate(poly, indices, offset);
            offset += poly.getPointCount();
            for (PolyBase hole : poly.getHoles()) {
                offset += hole.getPointCount();
            }
        }
        mIndexBuffer = indices.toShortBuffer();
        mIndexBufferSize = indices.count();

        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "FillBuffer polys=" + polys.size()
                    + ", vertices=" + offset);
        }

        if (Debug.DEBUGMODE) {
            Trace.endSection();
        }
    }

    @Override
    void applyDynamicData(DynamicData dynamicData) {
        SimpleByteBuffer colors = new SimpleByteBuffer();
        for (ColorRef colorRef : mColorRef) {
            // Dynamic refs are looked up in the given data on each call, so colors can change
            // without rebuilding the vertices.
            int color = colorRef.isDynamic() ? colorRef.getDynamic(dynamicData) : colorRef.getStatic();
            colors.addColor(color);
        }
        mColorBuffer = colors.toByteBuffer();
    }

    @Override
    void draw(DrawContext ctx, int program) {
        throwIfNoColorBuffer();
        int aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        // The stride is 12 bytes: three 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);
        int aColorHandle = GLES20.glGetAttribLocation(program, "aColor");
        GLES20.glEnableVertexAttribArray(aColorHandle);
        // Each vertex color is four unsigned bytes, which the GL scales to the range 0 to 1.
        GLES20.glVertexAttribPointer(aColorHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, 4, mColorBuffer);
        int uMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(uMVPMatrixHandle, 1, false, ctx.mvp().values, 0);
        // Indices are unsigned shorts, so every vertex they address must fall within 0 to 65535.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexBufferSize, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);
        // Both attribute arrays are disabled again once the draw call returns.
        GLES20.glDisableVertexAttribArray(aPositionHandle);
        GLES20.glDisableVertexAttribArray(aColorHandle);
    }

    private void throwIfNoColorBuffer() {
        if (mColorBuffer == null) {
            throw new IllegalStateException("missing call to applyDynamicData before draw");
        }
    }

    static ProgramState createProgramState(Resources res) {
        int vx = RenderUtil.loadShader(GLES20.GL_VERTEX_SHADER,
                RenderUtil.readAsset(res, "glsl/fill_vertex.glsl"));
        int fg = RenderUtil.loadShader(GLES20.GL_FRAGMENT_SHADER,
                RenderUtil.readAsset(res, "glsl/fill_fragment.glsl"));
        return new ProgramState(vx, fg);
    }
}
