/*
 * Renders a MapScene with OpenGL ES 2.0 as filled polygons with stroked polylines drawn over them.
 * setScene and setCamera write shared state under a lock. onDrawFrame takes a snapshot of that
 * state on the GL thread. When the scene has changed, it frees the old GL programs and rebuilds
 * all vertex data. Fills are triangulated with poly2tri into one shared buffer. Lines are grouped
 * by width and color into one buffer per group, and the groups are sorted so heavier lines draw
 * last. Chunked growable arrays collect vertices, colors and 16-bit indices, which are then copied
 * into direct native-order buffers for glVertexAttribPointer and glDrawElements.
 */
package com.ericsson.android.indoormaps.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Pair;

import com.velnenor.debug.Debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * MapRenderer can be used to render map scene objects.  The objects can be
 * drawn using a GLSurfaceView by binding it to the GLSurfaceView using
 * {@link GLSurfaceView#setRenderer(android.opengl.GLSurfaceView.Renderer)}.
 */
public class MapRenderer implements GLSurfaceView.Renderer {

    /**
     * Every vertex, fill or line, gets this z, so the whole map lies in one flat plane.
     */
    private static final float FLOOR_Z = 0.0f;

    /**
     * Guards mCamera, mScene and mSceneChanged, which setCamera and setScene may write from other
     * threads while onDrawFrame reads them on the GL thread.
     */
    private final Object LOCK = new Object();
    private final Resources mResources;
    private final float mDensity;
    private final Camera mCamera = new Camera();

    private MapScene mScene;
    /**
     * Set on every setScene call, even when the same scene object is passed again, so each call
     * forces a full rebuild on the next frame.
     */
    private boolean mSceneChanged = false;
    /**
     * Snapshot of mScene taken at the start of each frame; it and the buffers below are only used
     * from onDrawFrame and the methods it calls.
     */
    private MapScene mDrawnScene;

    /**
     * Null until the first non-null scene is prepared; replaced as a whole on each rebuild.
     */
    private PolyFillBuffer mPolyFillBuffer;
    private List<PolyLineBuffer> mPolyLineBuffers;

    /**
     * Reused every frame to receive the camera's model-to-clip matrix rather than allocating a new
     * one per frame.
     */
    private final M mMvpMatrix = new M();

    /**
     * Create a new instance.
     * @param context Used to get resources and the display density.
     */
    public MapRenderer(Context context) {
        mResources = context.getResources();
        // Kept so PolyLineBuffer can turn line widths into pixels when sizing round caps and
        // joins.
        mDensity = mResources.getDisplayMetrics().density;
    }

    /**
     * Set which {@link Camera} object will be used to control the
     * projection parameters.
     * @param camera New camera.
     */
    public void setCamera(Camera camera) {
        synchronized (LOCK) {
            mCamera.set(camera);
        }
    }

    /**
     * Set which {@link MapScene} object should be rendered.
     * @param scene New scene.
     */
    public void setScene(MapScene scene) {
        synchronized (LOCK) {
            mScene = scene;
            mSceneChanged = true;
        }
    }

    /**
     * Programs and buffers are created lazily in onDrawFrame when the scene changes, so nothing is
     * set up here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        /* No-op */
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float pxToWorld;
        boolean sceneChanged;
        // All shared values are copied in one locked block so a frame never mixes a new scene with
        // an old camera; clearing the flag here makes each setScene trigger exactly one rebuild.
        synchronized (LOCK) {
            mDrawnScene = mScene;
            sceneChanged = mSceneChanged;
            mSceneChanged = false;
            mCamera.getModelToClip(mMvpMatrix);
            pxToWorld = mCamera.getPxToWorldScale();
        }
        // With no scene the frame only clears to opaque gray, and the existing buffers are left
        // untouched.
        if (mDrawnScene == null) {
            drawBackground(0xFF808080);
            return;
        }
        // The first non-null scene always arrives with the flag set, because mScene starts null
        // and only setScene changes it, so the buffers exist before drawScene first uses them.
        if (sceneChanged) {
            prepareScene();
        }
        drawBackground(mDrawnScene.getBackgroundColor());
        // Fills are drawn first so that lines land on top of them.
        drawScene(mMvpMatrix, pxToWorld);
    }

    /**
     * Deletes the GL programs of the previous buffers before building new ones; the previous
     * vertex data lives in Java direct buffers and goes away with the old objects.
     */
    private void prepareScene() {
        if (mPolyFillBuffer != null) {
            mPolyFillBuffer.release();
        }
        if (mPolyLineBuffers != null) {
            for (PolyLineBuffer lineBuffer : mPolyLineBuffers) {
                lineBuffer.release();
            }
        }
        setupPolyFills();
        setupPolyLines();
    }

    private void drawBackground(int color) {
        // Only the RGB channels are taken from the color; the cleared alpha is always 1.
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private void setupPolyFills() {
        mPolyFillBuffer = new PolyFillBuffer(mResources, mDrawnScene.getPolyFills());
    }

    private void setupPolyLines() {
        // Groups polylines by equal width and color, so each group shares a single program,
        // uniform color and draw call.
        Map<LineSpec, List<PolyLine>> map = new HashMap<LineSpec, List<PolyLine>>();
        for (PolyLine poly : mDrawnScene.getPolyLines()) {
            LineSpec spec = new LineSpec(poly);
            List<PolyLine> vals = map.get(spec);
            if (vals == null) {
                vals = new ArrayList<PolyLine>();
                map.put(spec, vals);
            }
            vals.add(poly);
        }
        mPolyLineBuffers = new ArrayList<PolyLineBuffer>();
        for (Map.Entry<LineSpec, List<PolyLine>> e : map.entrySet()) {
            LineSpec spec = e.getKey();
            List<PolyLine> polys = e.getValue();
            PolyLineBuffer buf = new PolyLineBuffer(mResources, spec, polys, mDensity);
            mPolyLineBuffers.add(buf);
        }
        // Ascending order means thin and light groups are drawn first and wide or dark ones end up
        // on top.
        Collections.sort(mPolyLineBuffers, sLineWeightComparator);
    }

    /**
     * Orders by line width first; only on equal width does colorWeight break the tie, and
     * Float.compare against zero turns the difference into -1, 0 or 1.
     */
    private static final Comparator<PolyLineBuffer> sLineWeightComparator = new Comparator<PolyLineBuffer>() {
        @Override
        public int compare(PolyLineBuffer lhs, PolyLineBuffer rhs) {
            float weightDelta = lhs.mLineWidth - rhs.mLineWidth;
            if (weightDelta == 0) {
                weightDelta = colorWeight(lhs.mLineColor) - colorWeight(rhs.mLineColor);
            }
            return Float.compare(weightDelta, 0.0f);
        }
    };

    /**
     * Weight in the range of 0..1 with 1 = opaque black and 0 = transparent or white.
     */
    private static float colorWeight(float[] rgba) {
        // Example: opaque black (0,0,0,1) gives 1, opaque red (1,0,0,1) gives 2/3, opaque mid-gray
        // (0.5,0.5,0.5,1) gives 0.5, and white or alpha 0 gives 0.
        return (3 - rgba[0] - rgba[1] - rgba[2]) / 3 * rgba[3];
    }

    /**
     * Relies on prepareScene having run for mDrawnScene, so both buffers are non-null.
     */
    private void drawScene(M mvpMatrix, float pxToWorld) {
        mPolyFillBuffer.draw(mvpMatrix);
        for (PolyLineBuffer lineBuffer : mPolyLineBuffers) {
            lineBuffer.draw(mvpMatrix, pxToWorld);
        }
    }

    /**
     * Counted in elements per chunk, not bytes, for all three Simple*Buffer classes.
     */
    private static final int CHUNK_SIZE = 5024;

    /**
     * Append-only list stored as fixed-size chunks, so growing never copies earlier data; full
     * chunks go to mBuffers and the partly filled one stays in mCurrentBuffer.
     */
    private static class SimpleByteBuffer {
        private List<byte[]> mBuffers;
        private byte[] mCurrentBuffer;
        private int mNextPos;

        SimpleByteBuffer() {
            mBuffers = new ArrayList<byte[]>();
            allocBuffer();
        }

        private void allocBuffer() {
            mCurrentBuffer = new byte[CHUNK_SIZE];
            mNextPos = 0;
        }

        /**
         * A chunk is archived only when the next write needs room, so a completely filled current
         * chunk still counts as current.
         */
        void add(byte v) {
            if (mNextPos == CHUNK_SIZE) {
                mBuffers.add(mCurrentBuffer);
                allocBuffer();
            }
            mCurrentBuffer[mNextPos++] = v;
        }

        /**
         * Example: after 12000 adds there are 2 full chunks of 5024 and 1952 values in the current
         * one, and 2 * 5024 + 1952 = 12000.
         */
        int count() {
            return mBuffers.size() * CHUNK_SIZE + mNextPos;
        }

        ByteBuffer toByteBuffer() {
            ByteBuffer result;
            result = ByteBuffer.allocateDirect(count() * 2);
            // Native byte order is needed because GL reads the buffer memory directly.
            result.order(ByteOrder.nativeOrder());
            for (int i = 0; i < mBuffers.size(); i++) {
                result.put(mBuffers.get(i));
            }
            result.put(mCurrentBuffer, 0, mNextPos);
            // Rewinds so GL starts reading at the first element rather than at the write position.
            result.position(0);
            return result;
        }
    }

    /**
     * Same chunking as SimpleByteBuffer, holding the 16-bit triangle indices.
     */
    private static class SimpleShortBuffer {
        private List<short[]> mBuffers;
        private short[] mCurrentBuffer;
        private int mNextPos;

        SimpleShortBuffer() {
            mBuffers = new ArrayList<short[]>();
            allocBuffer();
        }

        private void allocBuffer() {
            mCurrentBuffer = new short[CHUNK_SIZE];
            mNextPos = 0;
        }

        void add(short v) {
            if (mNextPos == CHUNK_SIZE) {
                mBuffers.add(mCurrentBuffer);
                allocBuffer();
            }
            mCurrentBuffer[mNextPos++] = v;
        }

        /**
         * Appends one triangle's three vertex indices.
         */
        void add3(short v1, short v2, short v3) {
            add(v1);
            add(v2);
            add(v3);
        }

        int count() {
            return mBuffers.size() * CHUNK_SIZE + mNextPos;
        }

        ShortBuffer toShortBuffer() {
            // Two bytes per short, viewed as a ShortBuffer over direct native-order memory.
            ByteBuffer bb = ByteBuffer.allocateDirect(count() * 2);
            bb.order(ByteOrder.nativeOrder());
            ShortBuffer result = bb.asShortBuffer();
            for (int i = 0; i < mBuffers.size(); i++) {
                result.put(mBuffers.get(i));
            }
            result.put(mCurrentBuffer, 0, mNextPos);
            // The view's position must be back at 0 before glDrawElements reads it.
            result.position(0);
            return result;
        }
    }

    /**
     * Same chunking again, holding vertex positions or line offsets as floats.
     */
    private static class SimpleFloatBuffer {
        private List<float[]> mBuffers;
        private float[] mCurrentBuffer;
        private int mNextPos;

        SimpleFloatBuffer() {
            mBuffers = new ArrayList<float[]>();
            allocBuffer();
        }

        private void allocBuffer() {
            mCurrentBuffer = new float[CHUNK_SIZE];
            mNextPos = 0;
        }

        void add(float v) {
            if (mNextPos == CHUNK_SIZE) {
                mBuffers.add(mCurrentBuffer);
                allocBuffer();
            }
            mCurrentBuffer[mNextPos++] = v;
        }

        /**
         * Appends one three-component vertex attribute.
         */
        void add3(float v1, float v2, float v3) {
            add(v1);
            add(v2);
            add(v3);
        }

        int count() {
            return mBuffers.size() * CHUNK_SIZE + mNextPos;
        }

        FloatBuffer toFloatBuffer() {
            // Four bytes per float.
            ByteBuffer bb = ByteBuffer.allocateDirect(count() * 4);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer result = bb.asFloatBuffer();
            for (int i = 0; i < mBuffers.size(); i++) {
                result.put(mBuffers.get(i));
            }
            result.put(mCurrentBuffer, 0, mNextPos);
            result.position(0);
            return result;
        }
    }

    /**
     * Holds all polygon fills of a scene in one vertex, color and index buffer with one program,
     * so every fill is drawn in a single glDrawElements call.
     */
    private static class PolyFillBuffer {
        private final FloatBuffer mVertexBuffer; // Format is <x, y, z>
        private final ByteBuffer mColorBuffer; // Format is <r, g, b, a>
        private final ShortBuffer mIndexBuffer;
        /**
         * Number of indices, three per triangle, passed as the count to glDrawElements.
         */
        private final int mIndexBufferSize;
        private final int mProgram;

        PolyFillBuffer(Resources res, List<PolyFill> polys) {
            SimpleFloatBuffer vertices = new SimpleFloatBuffer();
            SimpleByteBuffer colors = new SimpleByteBuffer();
            // Every polygon point becomes its own vertex, and the polygon's fill color is repeated
            // on each of them because color is a per-vertex attribute here.
            for (PolyFill poly : polys) {
                for (int i = 0; i < poly.getPointCount(); i++) {
                    PointF node = poly.getPoint(i);
                    vertices.add3(node.x, node.y, FLOOR_Z);
                    int c = poly.getFillColor();
                    // Values 128..255 become negative bytes, but the bit pattern is kept, and GL
                    // reads them as unsigned, so 200 still means 200/255.
                    colors.add((byte)Color.red(c));
                    colors.add((byte)Color.green(c));
                    colors.add((byte)Color.blue(c));
                    colors.add((byte)Color.alpha(c));
                }
            }
            mVertexBuffer = vertices.toFloatBuffer();
            mColorBuffer = colors.toByteBuffer();

            SimpleShortBuffer indices = new SimpleShortBuffer();
            // Index of the current polygon's first vertex in the shared buffer; for polygons of 4
            // and 6 points, the second one starts at 4 and the sum ends at 10.
            int viBase = 0;
            for (int i = 0; i < polys.size(); i++) {
                PolyBase poly = polys.get(i);
                triangulate(poly, indices, viBase);
                // Advances by the full point count even when triangulation fails, so later
                // polygons' indices stay aligned with the vertices added above.
                viBase += poly.getPointCount();
            }
            mIndexBuffer = indices.toShortBuffer();
            mIndexBufferSize = indices.count();

            // Shaders are flagged for deletion right after linking; the program keeps what it
            // needs.
            int vertexShader = RenderUtil.loadShader(GLES20.GL_VERTEX_SHADER,
                    RenderUtil.readAsset(res, "glsl/poly_fill_vertex.glsl"));
            int fragmentShader = RenderUtil.loadShader(GLES20.GL_FRAGMENT_SHADER,
                    RenderUtil.readAsset(res, "glsl/poly_fill_fragment.glsl"));
            mProgram = RenderUtil.createProgram(vertexShader, fragmentShader);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "PolyFillBuffer polys=" + polys.size() + ", vertices=" + viBase);
        }

        /**
         * Triangulates one polygon and appends its triangles as indices into the shared vertex
         * buffer, offset by viBase.
         */
        private static void triangulate(PolyBase poly, SimpleShortBuffer indices, int viBase) {
            List<PolygonPoint> points = new ArrayList<PolygonPoint>();
            for (short i = 0; i < poly.getPointCount(); i++) {
                PointF node = poly.getPoint(i);
                // MyPoint carries the point's local index through poly2tri, because the triangles
                // come back as point objects rather than indices.
                points.add(new MyPoint(node.x, node.y, 0, i));
            }
            final Polygon polygon = new Polygon(points);
            // Any failure is logged and this polygon adds no triangles, so it is simply not
            // filled.
            try {
                Poly2Tri.triangulate(polygon);
            } catch (Throwable t) {
                Debug.D.logW(MapRenderer.class, "runtime exception in triangulate: " + t);
                return;
            }
            for (DelaunayTriangle t : polygon.getTriangles()) {
                // A point that is not a MyPoint has no index to map back, so the remaining
                // triangles of this polygon are skipped.
                if (!(t.points[0] instanceof MyPoint
                        && t.points[1] instanceof MyPoint && t.points[2] instanceof MyPoint)) {
                    Debug.D.logW(MapRenderer.class, "invalid point type after triangulate: " + Arrays.toString(t.points));
                    break;
                }
                MyPoint p0 = (MyPoint) t.points[0];
                MyPoint p1 = (MyPoint) t.points[1];
                MyPoint p2 = (MyPoint) t.points[2];
                // Local index plus viBase gives the vertex position in the shared buffer; the
                // result must fit the 16-bit unsigned index type used in draw.
                indices.add3((short)(p0.getIndex() + viBase),
                        (short)(p1.getIndex() + viBase),
                        (short)(p2.getIndex() + viBase));
            }
        }

        /**
         * PolygonPoint that also records the point's position in its PolyBase.
         */
        private static class MyPoint extends PolygonPoint {
            private final short mIndex;
            public MyPoint(double x, double y, double z, short index) {
                super(x, y, z);
                mIndex = index;
            }
            short getIndex() {
                return mIndex;
            }
        }

        /**
         * Only the program is a GL object; the vertex data stays in Java buffers.
         */
        void release() {
            GLES20.glDeleteProgram(mProgram);
        }

        public void draw(M mvp) {
            GLES20.glUseProgram(mProgram);

            int positionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            GLES20.glEnableVertexAttribArray(positionHandle);
            // Stride of 12 bytes covers the three floats x, y and z.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);

            int colorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
            GLES20.glEnableVertexAttribArray(colorHandle);
            // Normalized is true, so bytes 0..255 reach the shader as 0..1.
            GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, 4, mColorBuffer);

            int mvpUniform = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp.values, 0);

            // No blending is enabled here, so fill alpha does not blend with what is already
            // drawn.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexBufferSize, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(colorHandle);
            GLES20.glUseProgram(0);
        }
    }

    /**
     * Builds one triangle mesh for all polylines that share a width and color. Each point is
     * stored twice at its own position, and a separate offset attribute gives the direction and
     * side. The actual width comes from the uHalfLineWidth uniform in draw, so zoom changes need
     * no rebuild.
     */
    private static class PolyLineBuffer {
        private static final int MIN_ARC_SEGMENTS = 3;
        /**
         * Threshold on invLen below which a join is not mitered but drawn with a round fill.
         */
        private static final float MITER_LIMIT = 0.3f;
        /**
         * Target arc length in pixels per segment of a round cap or join.
         */
        private static final float ARC_SEGMENT_LENGTH_PX = 5.0f;

        private final FloatBuffer mVertexBuffer; // Format is <x, y, z>
        /**
         * d is 1 or -1 for the two sides of the line and 0 for an arc's center vertex.
         */
        private final FloatBuffer mOffsetBuffer; // Format is <dx, dy, d>
        private final ShortBuffer mIndexBuffer;
        private final int mIndexBufferSize;
        private final int mProgram;
        private final float mDensity;
        /**
         * mLineWidth and mLineColor are also read by the sort comparator in MapRenderer.
         */
        private final float mLineWidth;
        private final float[] mLineColor;

        public PolyLineBuffer(Resources res, LineSpec spec, List<PolyLine> polys, float density) {
            SimpleFloatBuffer mVertices = new SimpleFloatBuffer();
            SimpleFloatBuffer mOffsets = new SimpleFloatBuffer();
            SimpleShortBuffer mIndices = new SimpleShortBuffer();

            mDensity = density;
            mLineWidth = spec.getWidth();
            int viBase = 0; // Build is done in PolyLine pieces, buffer is overall cumulative index
            for (PolyLine poly : polys) {
                // A polyline needs at least two points; fewer aborts the whole build with this
                // exception.
                if (poly.getPointCount() < 2) {
                    throw new IllegalArgumentException("PolyLine with 1 point not supported");
                }
                int vi = 0; // Local PolyLine vertex index
                int count = poly.getPointCount();
                for (int iCurr = 0; iCurr < count; iCurr++) {
                    // Neighbors wrap around, which matters only for closed lines; open lines use
                    // only normB at their first point and only normA at their last.
                    int iPrev = (iCurr + count - 1) % count;
                    int iNext = (iCurr + 1) % count;
                    PointF pCurr = poly.getPoint(iCurr);
                    PointF pPrev = poly.getPoint(iPrev);
                    PointF pNext = poly.getPoint(iNext);
                    Vec2 cur = new Vec2(pCurr.x, pCurr.y);
                    Vec2 prev = new Vec2(pPrev.x, pPrev.y);
                    Vec2 next = new Vec2(pNext.x, pNext.y);
                    Vec2 dirA = Vec2.normalize(Vec2.subtract(cur, prev));
                    Vec2 dirB = Vec2.normalize(Vec2.subtract(next, cur));
                    Vec2 normA = Vec2.normal(dirA);
                    Vec2 normB = Vec2.normal(dirB);
                    Vec2 bisect = Vec2.normal(Vec2.normalize(Vec2.add(dirA, dirB)));
                    // Compares the bisector with normA; dividing by it later stretches the
                    // bisector so the miter corner meets both offset edges.
                    float invLen = Vec2.dot(bisect, normA);
                    boolean doSegment;
                    // Start cap of an open line: a half-circle arc from normB to -normB, then the
                    // point's pair of side vertices.
                    if (iCurr == 0 && !poly.isClosed()) {
                        Vec2 invNormB = Vec2.scale(normB, -1.0f);
                        vi = arcSegment(cur, normB, invNormB, (float)Math.PI, mVertices, mOffsets, mIndices, viBase, vi);
                        mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                        mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                        mOffsets.add3(normB.values[0], normB.values[1], 1.0f);
                        mOffsets.add3(-normB.values[0], -normB.values[1], -1.0f);
                        vi += 2;
                        doSegment = true;
                    } else if (iCurr == (count - 1) && !poly.isClosed()) {
                        mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                        mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                        mOffsets.add3(normA.values[0], normA.values[1], 1.0f);
                        mOffsets.add3(-normA.values[0], -normA.values[1], -1.0f);
                        vi += 2;
                        Vec2 invNormA = Vec2.scale(normA, -1.0f);
                        vi = arcSegment(cur, normA, invNormA, (float)-Math.PI, mVertices, mOffsets, mIndices, viBase, vi);
                        doSegment = false;
                    } else {
                        // Example: invLen 0.5 gives a miter offset of length 2; at 0.3 or less the
                        // offset would exceed about 3.3, so an arc join is used instead.
                        if (invLen > MITER_LIMIT) {
                            float len = 1.0f / invLen;
                            bisect.scale(len);
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mOffsets.add3(bisect.values[0], bisect.values[1], 1.0f);
                            mOffsets.add3(-bisect.values[0], -bisect.values[1], -1.0f);
                            vi += 2;
                        } else {
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mOffsets.add3(normA.values[0], normA.values[1], 1.0f);
                            mOffsets.add3(-normA.values[0], -normA.values[1], -1.0f);
                            vi += 2;
                            float angle = signedAngle(normA, normB);
                            // The turn's sign decides which side gets the arc: a positive angle
                            // sweeps between the negated normals, a negative one between the
                            // normals themselves.
                            if (angle > 0) {
                                Vec2 invNormA = Vec2.scale(normA, -1.0f);
                                Vec2 invNormB = Vec2.scale(normB, -1.0f);
                                vi = arcSegment(cur, invNormA, invNormB, angle, mVertices, mOffsets, mIndices, viBase, vi);
                            } else {
                                vi = arcSegment(cur, normA, normB, angle, mVertices, mOffsets, mIndices, viBase, vi);
                            }
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mVertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                            mOffsets.add3(normB.values[0], normB.values[1], 1.0f);
                            mOffsets.add3(-normB.values[0], -normB.values[1], -1.0f);
                            vi += 2;
                        }
                        doSegment = true;
                    }

                    // Adds a quad of two triangles from this point's last side pair to the next
                    // point's first pair, which the next iteration writes at vi and vi + 1.
                    if (doSegment) {
                        // For a closed line the last point's quad links back to vertex 0 of this
                        // polyline, closing the loop.
                        boolean closing = iCurr == (count - 1);
                        int viSrc = vi - 2;
                        int viDst = closing ? 0 : vi;
                        mIndices.add3((short)(viBase + viSrc + 0),
                                (short)(viBase + viDst + 0),
                                (short)(viBase + viSrc + 1));
                        mIndices.add3((short)(viBase + viSrc + 1),
                                (short)(viBase + viDst + 0),
                                (short)(viBase + viDst + 1));
                    }
                }
                // vi now counts every vertex this polyline added, caps and arcs included.
                viBase += vi;
            }
            mVertexBuffer = mVertices.toFloatBuffer();
            mOffsetBuffer = mOffsets.toFloatBuffer();
            mIndexBuffer = mIndices.toShortBuffer();
            mIndexBufferSize = mIndices.count();

            int vertexShader = RenderUtil.loadShader(GLES20.GL_VERTEX_SHADER,
                    RenderUtil.readAsset(res, "glsl/poly_line_vertex.glsl"));
            int fragmentShader = RenderUtil.loadShader(GLES20.GL_FRAGMENT_SHADER,
                    RenderUtil.readAsset(res, "glsl/poly_line_fragment.glsl"));
            mProgram = RenderUtil.createProgram(vertexShader, fragmentShader);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            // Stored as 0..1 floats for the uColor uniform and for colorWeight.
            mLineColor = new float[4];
            int c = spec.getColor();
            mLineColor[0] = Color.red(c) / 255f;
            mLineColor[1] = Color.green(c) / 255f;
            mLineColor[2] = Color.blue(c) / 255f;
            mLineColor[3] = Color.alpha(c) / 255f;

            if (Debug.DEBUGMODE)
                Debug.D.logD(getClass(), "PolyLineBuffer vertices=" + viBase + ", width=" + mLineWidth + ", color=" + Arrays.toString(mLineColor));
        }

        /**
         * Adds a triangle fan around cur, rotating src by angle toward dst, and returns the next
         * free local index. Example for 3 segments starting at local index 0: center 0, src 1,
         * rotated 2 and 3, dst 4, triangles (0,1,2), (0,2,3), (0,3,4), return value 5.
         */
        private int arcSegment(Vec2 cur, Vec2 src, Vec2 dst, float angle, SimpleFloatBuffer vertices, SimpleFloatBuffer offsets, SimpleShortBuffer indices, int viBase, int vi) {
            int viCenter = vi; // A solitary center vertex

            vertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
            // Zero offset keeps the center exactly on the line point.
            offsets.add3(0, 0, 0);

            int segments = segmentsForArc(angle);
            vertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
            offsets.add3(src.values[0], src.values[1], 1.0f);
            vi += 2;
            // Refers to index vi, the vertex the loop or the dst step writes next.
            indices.add3((short)(viBase + viCenter),
                    (short)(viBase + vi - 1),
                    (short)(viBase + vi));
            // Each step rotates src by step * angle / segments with a 2D rotation, so the steps
            // are evenly spaced between src and dst.
            for (int step = 1; step < segments; step++) {
                float da = step * angle / segments;
                float cosA = (float)Math.cos(da);
                float sinA = (float)Math.sin(da);
                float x = src.values[0] * cosA - src.values[1] * sinA;
                float y = src.values[1] * cosA + src.values[0] * sinA;
                vertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
                offsets.add3(x, y, 1.0f);
                vi += 1;
                // The last loop vertex gets no triangle here; the final triangle after the loop
                // connects it to dst.
                if (step + 1 < segments) {
                    indices.add3((short)(viBase + viCenter),
                            (short)(viBase + vi - 1),
                            (short)(viBase + vi));
                }
            }
            vertices.add3(cur.values[0], cur.values[1], FLOOR_Z);
            offsets.add3(dst.values[0], dst.values[1], 1.0f);
            vi += 1;
            indices.add3((short)(viBase + viCenter),
                    (short)(viBase + vi - 2),
                    (short)(viBase + vi - 1));

            // Returns the local index after segments + 2 new vertices: center, src, segments - 1
            // steps and dst.
            return vi;
        }

        /**
         * Example: width 4 at density 2 gives a 4 px radius, and a π arc gives 4 * 3.14 / 5 = 2.5,
         * truncated to 2 and raised to the minimum of 3; width 20 at density 3 gives 30 px and 18
         * segments.
         */
        private int segmentsForArc(float angle) {
            float pxRadius = getHalfLineWidth(1.0f); // Not exact since miter offset can be > 1
            int segments = (int)((pxRadius * Math.abs(angle)) / ARC_SEGMENT_LENGTH_PX);
            return Math.max(MIN_ARC_SEGMENTS, segments);
        }

        /**
         * Difference of the two directions wrapped into -π..π; for a at 170 degrees and b at -170
         * degrees the raw -340 degrees becomes +20 degrees.
         */
        private float signedAngle(Vec2 a, Vec2 b) {
            double atana = Math.atan2(a.values[1], a.values[0]);
            double atanb = Math.atan2(b.values[1], b.values[0]);
            double delta = atanb - atana;
            if (delta < -Math.PI) {
                delta += 2 * Math.PI;
            } else if (delta > Math.PI) {
                delta -= 2 * Math.PI;
            }
            return (float)delta;
        }

        public void draw(M mvp, float pxToWorld) {
            GLES20.glUseProgram(mProgram);
            RenderUtil.checkGlError("glUseProgram");

            int positionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, mVertexBuffer);

            int miterOffsetHandle = GLES20.glGetAttribLocation(mProgram, "aMiterOffset");
            GLES20.glEnableVertexAttribArray(miterOffsetHandle);
            GLES20.glVertexAttribPointer(miterOffsetHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, mOffsetBuffer);

            int colorHandle = GLES20.glGetUniformLocation(mProgram, "uColor");
            GLES20.glUniform4fv(colorHandle, 1, mLineColor, 0);

            // One screen pixel in world units is used as the antialiasing band width.
            float aaWidth = 1.0f * pxToWorld;
            // Half a pixel is taken off the half width so the antialiasing band stays within the
            // nominal width. Example: width 4, density 2, pxToWorld 0.1 gives 0.4 - 0.05 = 0.35.
            // Thin lines clamp at 0.
            float halfLineWidth = Math.max(getHalfLineWidth(pxToWorld) - 0.5f * aaWidth, 0.0f);

            int halfLineWidthHandle = GLES20.glGetUniformLocation(mProgram, "uHalfLineWidth");
            GLES20.glUniform1f(halfLineWidthHandle, halfLineWidth);

            int aaWidthHandle = GLES20.glGetUniformLocation(mProgram, "uAaWidth");
            GLES20.glUniform1f(aaWidthHandle, aaWidth);

            int mvpUniform = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp.values, 0);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
            // RGB blends source-over by source alpha, while the destination alpha is left
            // unchanged.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ZERO, GLES20.GL_ONE);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexBufferSize, GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);

            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(miterOffsetHandle);
            // Blending is turned off again so the next draw call does not inherit it.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glUseProgram(0);
        }

        void release() {
            GLES20.glDeleteProgram(mProgram);
        }

        /**
         * Half the line width in pixels, 0.5 * width * density, converted by pxToWorld;
         * segmentsForArc passes 1 to get plain pixels.
         */
        private float getHalfLineWidth(float pxToWorld) {
            float px = 0.5f * mLineWidth * mDensity;
            return pxToWorld * px;
        }
    }

    // Wraps line width and color to have a hashCode() and equals().
    private static class LineSpec extends Pair<Float, Integer> {
        /**
         * Width is boxed to Float and color to Integer, so polylines group together only when both
         * are equal under Float and Integer equals.
         */
        public LineSpec(PolyLine polyLine) {
            super(polyLine.getLineWidth(), polyLine.getLineColor());
        }
        public float getWidth() {
            return first;
        }
        public int getColor() {
            return second;
        }
    }
}
