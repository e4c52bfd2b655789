/*
 * Draws a GLSurfaceView.Renderer into the view's SurfaceTexture on a separate thread that owns the
 * EGL display, context and window surface. The surface callbacks start a RenderThread when a
 * SurfaceTexture arrives, pass size changes to it, and stop it when the surface goes away.
 * render() and the thread hand over through the thread's monitor: the caller sets a request flag
 * and waits, and the thread draws, swaps and clears the flag. A size set through setSize is
 * applied with onSurfaceChanged just before the next frame.
 */
package com.velnenor.sonymap.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView that runs a GLSurfaceView.Renderer on its own GL thread. Frames are drawn only on
 * request: render() asks for one and blocks until it is drawn. While the view has no surface
 * there is no GL thread and render() returns at once.
 */
public class BlockingGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Attribute key for eglCreateContext; paired with 2 it asks for an OpenGL ES 2 context, and
     * EGL_OPENGL_ES2_BIT limits the chosen config to the same version.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private GLSurfaceView.Renderer mRenderer;
    /**
     * Set and cleared only by the surface callbacks; null while the view has no surface.
     */
    private RenderThread mRenderThread;

    public BlockingGLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Sets the renderer; it takes effect when the next surface arrives.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Draws one frame on the GL thread and returns once it is on the surface.
     */
    public void render() {
        RenderThread thread = mRenderThread;
        if (thread != null) {
            thread.renderAndWait();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each surface gets a new thread that keeps the renderer set at this moment, so a later
        // setRenderer does not reach it.
        mRenderThread = new RenderThread(surface, mRenderer);
        // Set before start so that the first frame calls onSurfaceChanged with the initial size.
        mRenderThread.setSize(width, height);
        mRenderThread.start();
        // The surface arrives during a draw pass, after that pass asked for its frame.
        post(new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mRenderThread != null) {
            // No frame is requested here; the new size is applied on the next render().
            mRenderThread.setSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mRenderThread != null) {
            // Blocks until the thread has destroyed its EGL surface, so nothing draws into the
            // SurfaceTexture any more when true lets the view release it.
            mRenderThread.finish();
            mRenderThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The size and flag fields are read and written only while holding this thread's monitor; the
     * EGL objects live only inside run().
     */
    private static class RenderThread extends Thread {
        private final SurfaceTexture mSurface;
        private final GLSurfaceView.Renderer mRenderer;
        private int mWidth;
        private int mHeight;
        /**
         * Set by setSize and cleared by the thread when it takes the size, so onSurfaceChanged
         * runs once per change.
         */
        private boolean mSizeChanged;
        private boolean mRenderRequested;
        private boolean mFinished;

        RenderThread(SurfaceTexture surface, GLSurfaceView.Renderer renderer) {
            super("BlockingGLTextureView");
            mSurface = surface;
            mRenderer = renderer;
        }

        synchronized void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
        }

        synchronized void renderAndWait() {
            // notifyAll wakes the thread waiting in run(); the caller then waits on the same
            // monitor until the thread clears the flag after its swap.
            mRenderRequested = true;
            notifyAll();
            // Also returns once the thread has finished, including after a failed setup, so a
            // caller does not wait on a thread that has stopped.
            while (mRenderRequested && !mFinished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * Stops the thread and waits until it has let go of the surface.
         */
        void finish() {
            synchronized (this) {
                // Set under the monitor so the draw loop sees it at its next check; a frame
                // already being drawn is completed first.
                mFinished = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            EGLContext context = EGL10.EGL_NO_CONTEXT;
            EGLSurface surface = EGL10.EGL_NO_SURFACE;
            try {
                egl.eglInitialize(display, new int[2]);
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Asks for 8 bits per color channel and alpha, a 16-bit depth buffer and ES 2
                // support; the first matching config is taken.
                int[] configSpec = {
                        EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
                if (!egl.eglChooseConfig(display, configSpec, configs, 1, numConfigs)
                        || numConfigs[0] == 0) {
                    throw new IllegalStateException("no EGL config");
                }
                EGLConfig config = configs[0];
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
                // The window surface draws into the view's SurfaceTexture; if it is missing or
                // make-current fails, the thread ends through the finally block.
                surface = egl.eglCreateWindowSurface(display, config, mSurface, null);
                if (surface == null || surface == EGL10.EGL_NO_SURFACE
                        || !egl.eglMakeCurrent(display, surface, surface, context)) {
                    throw new IllegalStateException("EGL error " + egl.eglGetError());
                }
                GL10 gl = (GL10) context.getGL();
                mRenderer.onSurfaceCreated(gl, config);
                while (true) {
                    boolean sizeChanged;
                    int width;
                    int height;
                    // Size and flags are copied under the lock and the renderer runs without it,
                    // so setSize from the main thread does not block on a frame.
                    synchronized (this) {
                        while (!mRenderRequested && !mFinished) {
                            wait();
                        }
                        if (mFinished) {
                            break;
                        }
                        sizeChanged = mSizeChanged;
                        mSizeChanged = false;
                        width = mWidth;
                        height = mHeight;
                    }
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(gl, width, height);
                    }
                    mRenderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                    synchronized (this) {
                        // Cleared only after the swap, so a waiting render() returns once the
                        // frame has been handed to the surface.
                        mRenderRequested = false;
                        notifyAll();
                    }
                }
            } catch (InterruptedException e) {
                // Ends the thread.
            } finally {
                // A failed frame or setup must not leave render() waiting.
                synchronized (this) {
                    // Reached on normal exit, on interruption and on any exception from setup or
                    // the renderer.
                    mFinished = true;
                    notifyAll();
                }
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                if (surface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(display, surface);
                }
                if (context != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(display, context);
                }
                egl.eglTerminate(display);
            }
        }
    }
}
