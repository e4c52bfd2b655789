package com.velnenor.sonymap.renderer;

import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Trace;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.floorplan.LineWidth;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.Locale;

/**
 * Tessellates polylines into triangles for the line shader. Each vertex has a position (x, y, 0)
 * in mVertexBuffer and an offset (dx, dy, side) in mOffsetBuffer. The shader scales the offset by
 * the half line width at draw time, so the geometry does not depend on zoom.
 */
public class LineBuffer extends BaseBuffer {
    /**
     * Smallest cosine of half the turn angle that still gets a mitered corner. 0.3 allows miters
     * up to about 3.3 half widths, which means turns up to about 145 degrees; sharper turns get a
     * round corner.
     */
    private static final float MITER_LIMIT = 0.3f;
    private static final float ARC_SEGMENT_LENGTH_PX = 5.f;
    private static final int MIN_ARC_SEGMENTS = 3;

    private final LineWidth mLineWidth;
    private final int mLineColor;
    private final int mIndexBufferSize;
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mOffsetBuffer;
    private final ShortBuffer mIndexBuffer;
    private final float mDensity;

    public LineBuffer(RenderNodeBuilder.LineSpec spec, List<PolyLine> polyLines, float density) {
        if (Debug.DEBUGMODE) {
            Trace.beginSection("iLine");
        }
        final SimpleFloatBuffer b = new SimpleFloatBuffer();
        final SimpleFloatBuffer o = new SimpleFloatBuffer();
        final SimpleShortBuffer i = new SimpleShortBuffer();

        mDensity = density;
        mLineWidth = spec.getWidth();
        // First vertex of the current polyline in the shared buffers. Indices are stored in 16
        // bits and drawn as unsigned shorts, so all polylines together must stay below 65536
        // vertices.
        int viOffset = 0;
        for (PolyLine polyLine : polyLines) {
            // Empty lines throw here too, not only single-point ones.
            if (polyLine.getPointCount() < 2) {
                throw new IllegalArgumentException("PolyLine with 1 point not supported");
            }

            // the vertex index *within* this individual line
            int vi = 0;

            final int count = polyLine.getPointCount();
            for (int idx = 0; idx < count; idx++) {
                // Neighbours wrap so that a closed line joins its last point to its first. At the
                // ends of an open line the wrapped neighbour is computed, but only n1 (start) or
                // n0 (end) is used.
                final int prev = (idx + count - 1) % count;
                final int next = (idx + 1) % count;

                final PointF pCurr = polyLine.getPoint(idx);
                final PointF pPrev = polyLine.getPoint(prev);
                final PointF pNext = polyLine.getPoint(next);

                final Vec2 v0 = new Vec2(pCurr.x, pCurr.y);
                final Vec2 v1 = new Vec2(pPrev.x, pPrev.y);
                final Vec2 v2 = new Vec2(pNext.x, pNext.y);

                // first and second line segment
                final Vec2 s0 = Vec2.normalize(Vec2.subtract(v0, v1));
                final Vec2 s1 = Vec2.normalize(Vec2.subtract(v2, v0));

                // unit normal of first and second segment
                final Vec2 n0 = Vec2.normal(s0);
                final Vec2 n1 = Vec2.normal(s1);

                // miter vector
                final Vec2 m1 = Vec2.normalize(Vec2.add(s0, s1));
                // m is perpendicular to the bisector of both segment directions. d is the cosine
                // of half the turn angle: 1 on a straight run, near 0 on a reversal.
                final Vec2 m = Vec2.normal(m1);
                final float d = Vec2.dot(m, n0);

                // append to vertex & offset buffers
                final boolean appendIndices;
                if (idx == 0 && polyLine.isClosed() == false) {
                    // append: start of open line
                    final Vec2 v0Neg = Vec2.scale(n1, -1.f);
                    // Open start: a PI cap from n1 to -n1 around the first point, then the edge
                    // pair that the first quad starts from.
                    vi = arcSegment(v0, n1, v0Neg, (float) Math.PI, b, o, i, viOffset, vi);
                    b.add3(v0.values[0], v0.values[1], 0);
                    b.add3(v0.values[0], v0.values[1], 0);
                    o.add3(n1.values[0], n1.values[1], 1);
                    o.add3(-n1.values[0], -n1.values[1], -1);
                    // vi counts this line's vertices. Every vertex goes into both b and o, so the
                    // two buffers stay the same length.
                    vi += 2;
                    appendIndices = true;
                } else if (idx == count - 1 && polyLine.isClosed() == false) {
                    // append: end of open line
                    b.add3(v0.values[0], v0.values[1], 0);
                    b.add3(v0.values[0], v0.values[1], 0);
                    o.add3(n0.values[0], n0.values[1], 1);
                    o.add3(-n0.values[0], -n0.values[1], -1);
                    vi += 2;
                    final Vec2 v0Neg = Vec2.scale(n0, -1.f);
                    vi = arcSegment(v0, n0, v0Neg, -(float) Math.PI, b, o, i, viOffset, vi);
                    // An open end has no following segment, so no quad is indexed from here.
                    appendIndices = false;
                } else if (d > MITER_LIMIT) {
                    // compute actual miter offset based on normal/miter dot product
                    // only append the miter vector
                    m.scale(1.f / d);
                    // Dividing by d keeps the edge one half width from each segment. A 90-degree
                    // turn gives d = 0.707 and a miter of length 1.414.
                    b.add3(v0.values[0], v0.values[1], 0);
                    b.add3(v0.values[0], v0.values[1], 0);
                    o.add3(m.values[0], m.values[1], 1);
                    o.add3(-m.values[0], -m.values[1], -1);
                    vi += 2;
                    appendIndices = true;
                } else {
                    // append: miter vector is too long, fall back to round corner
                    b.add3(v0.values[0], v0.values[1], 0);
                    b.add3(v0.values[0], v0.values[1], 0);
                    o.add3(n0.values[0], n0.values[1], 1);
                    o.add3(-n0.values[0], -n0.values[1], -1);
                    vi += 2;
                    // The n0 pair ends the incoming quad and the n1 pair below starts the outgoing
                    // one. The arc fills the wedge between them, on the side given by the sign of
                    // the turn.
                    final float angle = signedAngle(n0, n1);
                    // Starting at -n0 or n0 means that rotating by angle ends at -n1 or n1, as
                    // arcSegment requires.
                    if (angle > 0) {
                        // arc on the reflected side, from -n0 to -n1
                        final Vec2 neg0 = Vec2.scale(n0, -1.f);
                        final Vec2 neg1 = Vec2.scale(n1, -1.f);
                        vi = arcSegment(v0, neg0, neg1, angle, b, o, i, viOffset, vi);
                    } else {
                        // arc from n0 to n1
                        vi = arcSegment(v0, n0, n1, angle, b, o, i, viOffset, vi);
                    }
                    // append: offsets for the other edge of this corner
                    b.add3(v0.values[0], v0.values[1], 0);
                    b.add3(v0.values[0], v0.values[1], 0);
                    o.add3(n1.values[0], n1.values[1], 1);
                    o.add3(-n1.values[0], -n1.values[1], -1);
                    vi += 2;
                    appendIndices = true;
                }

                if (appendIndices) {
                    // indices into the vertex buffer, offset by 'viOffset'
                    // final line segment wraps around to initial indices
                    // vi is at least 2 when we append indices, therefore subtract 2
                    final boolean last = idx == count - 1;
                    final int viA = vi - 2;
                    // For the last point of a closed line, the quad wraps to vertices 0 and 1 of
                    // this line. Those are always the first point's edge pair, because closed
                    // lines get no cap.
                    final int viB = last ? 0 : vi;

                    // Triangles (A0, B0, A1) and (A1, B0, B1) cover the quad between this point's
                    // last edge pair and the next point's first.
                    i.add3((short) (viOffset + viA + 0),
                            (short) (viOffset + viB + 0),
                            (short) (viOffset + viA + 1));

                    i.add3((short) (viOffset + viA + 1),
                            (short) (viOffset + viB + 0),
                            (short) (viOffset + viB + 1));
                }
            }

            // the vertex index offset *for* the next per-line vertices
            viOffset += vi;
        }

        mVertexBuffer = b.toFloatBuffer();
        mOffsetBuffer = o.toFloatBuffer();
        mIndexBuffer = i.toShortBuffer();
        mIndexBufferSize = i.count();
        mLineColor = spec.getColor();

        if (Debug.DEBUGMODE) {
            // viOffset now holds the total vertex count of all lines.
            Debug.D.logD(getClass(), "LineBuffer vertices=" + viOffset +
                    ", width=" + mLineWidth +
                    ", color=" + colorToString(mLineColor));
        }

        if (Debug.DEBUGMODE) {
            Trace.endSection();
        }
    }

    static String colorToString(int color) {
        // Locale.US keeps the digits ASCII. Negative ints print as their unsigned bit pattern,
        // e.g. 0xff00ffff.
        return String.format(Locale.US, "0x%08x", color);
    }

    // construct an arc, pivot at 'pos', from boundary 'n0' to 'n1' in unit space
    // return index following the last added vertex
    private int arcSegment(Vec2 pos, Vec2 n0, Vec2 n1, float ang,
                           SimpleFloatBuffer b, SimpleFloatBuffer o, SimpleShortBuffer i,
                           int viOffset, int vi) {
        // Builds a fan around a pivot vertex with zero offset and side 0. It emits segs + 2
        // vertices (pivot, n0, segs - 1 interior, n1) and segs triangles. n1 must equal n0 rotated
        // by ang.
        final int viPivot = vi;
        b.add3(pos.values[0], pos.values[1], 0);
        o.add3(0, 0, 0);

        final int segs = segmentsForArc(ang);

        b.add3(pos.values[0], pos.values[1], 0);
        o.add3(n0.values[0], n0.values[1], 1);
        vi += 2;
        // Each triangle references the next vertex before that vertex is added, so vertices and
        // indices must keep this order.
        i.add3((short) (viOffset + viPivot), (short) (viOffset + vi - 1), (short) (viOffset + vi));

        // 0 < ang <= PI, positive/clockwise rotation, or
        // -PI <= ang < 0, negative/ccw rotation
        // vertex rotates from 'n0' to 'n1' over all segments
        for (int s = 1; s < segs; s++) {
            // The steps are even. For example, ang = PI and segs = 3 rotate n0 by PI/3 and 2PI/3.
            final float c = s * ang / segs;
            final float cos = (float) Math.cos(c);
            final float sin = (float) Math.sin(c);

            // Standard 2D rotation of n0 by c.
            final float x = cos * n0.values[0] - sin * n0.values[1];
            final float y = cos * n0.values[1] + sin * n0.values[0];

            b.add3(pos.values[0], pos.values[1], 0);
            o.add3(x, y, 1);
            vi++;

            // all indices added except last one (added below)
            if (s + 1 < segs) {
                i.add3((short) (viOffset + viPivot),
                        (short) (viOffset + vi - 1),
                        (short) (viOffset + vi));
            }
        }

        b.add3(pos.values[0], pos.values[1], 0);
        o.add3(n1.values[0], n1.values[1], 1);
        vi++;
        i.add3((short) (viOffset + viPivot), (short) (viOffset + vi - 2), (short) (viOffset + vi - 1));

        return vi;
    }

    // for the given angle (radians), the number of segments should be
    // the total perimeter length (radius * angle) in pixels divided by segmentLength
    // TODO: Since line width is only dependent on px density, segmentsForArc could be pre-computed at the start of the line.
    private int segmentsForArc(float ang) {
        // The radius depends only on line width and density, not on zoom, so arc detail is fixed
        // when the buffer is built.
        final float r = mLineWidth.estimatePxRadius(mDensity);
        // For example, a 12 px radius over PI gives 12 * 3.14 / 5 = 7.5, truncated to 7. Small
        // radii fall back to 3.
        final int segs = (int) (r * Math.abs(ang) / ARC_SEGMENT_LENGTH_PX);
        return Math.max(MIN_ARC_SEGMENTS, segs);
    }

    // signed angle between two unit vectors
    // return value in [-PI, PI]
    private float signedAngle(Vec2 normal0, Vec2 normal1) {
        final double atan0 = Math.atan2(normal0.values[1], normal0.values[0]);
        final double atan1 = Math.atan2(normal1.values[1], normal1.values[0]);
        final double angleInRadians = atan1 - atan0;
        // Wraps the difference into [-PI, PI]. For example, atan0 = 3.0 and atan1 = -3.0 give
        // -6.0, which is returned as about 0.28.
        if (angleInRadians < -Math.PI) {
            return (float) (angleInRadians + 2.0 * Math.PI);
        } else if (angleInRadians > Math.PI) {
            return (float) (angleInRadians - 2.0 * Math.PI);
        }
        return (float) angleInRadians;
    }

    @Override
    void applyDynamicData(DynamicData dynamicData) {
        // not supported/no-op
    }

    @Override
    void draw(DrawContext ctx, int mProgram) {
        RenderUtil.checkGlError("glUseProgram");

        // vertex coordinates: x, y, z
        // offset vector and direction: dx, dy, d
        final int aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);

        final int aMiterOffset = GLES20.glGetAttribLocation(mProgram, "aMiterOffset");
        GLES20.glEnableVertexAttribArray(aMiterOffset);
        GLES20.glVertexAttribPointer(aMiterOffset, 3, GLES20.GL_FLOAT, false, 3 * 4, mOffsetBuffer);

        // Uniforms go to the program currently in use, so mProgram must already be bound.
        final int uColor = GLES20.glGetUniformLocation(mProgram, "uColor");
        RenderUtil.colorAsUniform4f(uColor, mLineColor);

        // the anti-aliasing shader effect applies between (HALF_LINE_WIDTH - 0.5 * AA_WIDTH) .. (HALF_LINE_WIDTH + 0.5 * AA_WIDTH)
        // leaving a strip of AA_WIDTH for the anti-aliasing effect to run with HALF_LINE_WIDTH in the center

        // shader computes +- anti-aliasing effect at 1 pixel away from the hard edge
        final float aaWidth = 1.f /*px*/ * ctx.pxToModel();

        // half-line-width relative to the model space coordinates,
        // reduced by 0.5 * AA_WIDTH for the anti-aliasing effect, as described above
        final float halfLineWidth = Math.max(getHalfLineWidth(ctx.pxToModel()) - 0.5f * aaWidth, 0.f);

        // The clamp at 0 stops lines thinner than the anti-aliasing strip from getting a negative
        // half width.
        final int uHalfLineWidth = GLES20.glGetUniformLocation(mProgram, "uHalfLineWidth");
        GLES20.glUniform1f(uHalfLineWidth, halfLineWidth);

        final int uAaWidth = GLES20.glGetUniformLocation(mProgram, "uAaWidth");
        GLES20.glUniform1f(uAaWidth, aaWidth);

        final int uMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, ctx.mvp().values, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
        // Color channels blend by source alpha. Alpha factors 0 and 1 leave the destination alpha
        // unchanged.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, 0, 1);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexBufferSize, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);

        // Restores attribute and blend state for the next batch.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aMiterOffset);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private float getHalfLineWidth(float pxToModel) {
        return 0.5f * mLineWidth.toModelSpace(pxToModel, mDensity);
    }

    static ProgramState createProgramState(Resources res) {
        // Needs a current GL context.
        final int vShader = RenderUtil.loadShader(GLES20.GL_VERTEX_SHADER, RenderUtil.readAsset(res, "glsl/line_vertex.glsl"));
        final int fShader = RenderUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, RenderUtil.readAsset(res, "glsl/line_fragment.glsl"));
        return new ProgramState(vShader, fShader);
    }
}
