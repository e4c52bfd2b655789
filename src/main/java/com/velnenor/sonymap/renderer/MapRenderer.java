/*
 * Acts as the GLSurfaceView renderer: onSurfaceCreated builds the shader programs,
 * onSurfaceChanged sets the viewport, and onDrawFrame draws the current RenderData using the
 * camera's world-to-clip matrix and pixel-to-world scale. Callers on other threads copy the camera
 * or swap the data under the same lock that a frame holds while drawing, so a frame never sees a
 * half-copied camera. setRenderData must run before the first frame and before applyDynamicData.
 */
package com.velnenor.sonymap.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Trace;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements GLSurfaceView.Renderer {
    public static final int CHUNK_SIZE = 5024;
    public static final float FLOOR_Z = 0.f;

    private final Object LOCK = new Object();
    private final Camera mCamera = new Camera();

    private final ApplicationContext mAppContext;

    private final M mWorldToClip = new M();

    private ProgramHolder mProgramHolder;

    private RenderData mRenderData;

    public MapRenderer(ApplicationContext appContext) {
        mAppContext = appContext;
    }

    public void setCamera(Camera camera) {
        synchronized (LOCK) {
            mCamera.set(camera);
        }
    }

    public void setRenderData(RenderData renderData) {
        synchronized (LOCK) {
            mRenderData = renderData;
        }
    }

    public void applyDynamicData(DynamicData dynamicData) {
        synchronized (LOCK) {
            // Needs setRenderData to have been called first; with no data set this dereferences
            // null.
            mRenderData.applyDynamicData(dynamicData);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The program map is built here, the first callback with the surface ready, and replaced
        // whenever the surface is created again.
        mProgramHolder = new ProgramHolder(mAppContext.getResources());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (Debug.DEBUGMODE) {
            Trace.beginSection("onDrawFrame");
        }

        final float pxToWorld;

        synchronized (LOCK) {
            if (mRenderData == null) {
                // Drawing before any data is set fails loudly instead of rendering an empty frame.
                throw new IllegalStateException("cannot draw - RenderData is null");
            }

            // mWorldToClip is reused every frame; the camera writes into it rather than allocating
            // a new matrix.
            mCamera.getWorldToClip(mWorldToClip);
            pxToWorld = mCamera.getPxToWorldScale();

            mRenderData.draw(mProgramHolder, mWorldToClip, pxToWorld);
        }

        if (Debug.DEBUGMODE) {
            Trace.endSection();
        }
    }
}
