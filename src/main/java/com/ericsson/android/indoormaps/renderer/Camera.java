package com.ericsson.android.indoormaps.renderer;

import com.ericsson.android.indoormaps.MapGestureDetector;
import com.ericsson.indoormaps.model.Bounds;
import com.ericsson.indoormaps.model.Point;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera {

    private static final float TRANSLATION_CLAMP = 0.4f;
    private static final float SCALE_CLAMP = 0.4f;
    // Ground plane through the world origin, normal pointing away from the camera
    private static final Plane GROUND = new Plane(new Vec3(0,0,0), new Vec3(0,0,-1));
    /**
     * Equals tan(45°) = 1, half of FOV_Y; it is computed separately, so changing FOV_Y without
     * changing this breaks every distance/scale conversion below.
     */
    private static final float TAN_FOV_HALF = (float)Math.tan(Math.toRadians(45.0f));

    private static final float MODEL_GROUND_Z = 0.0f;

    /** Vertical field of view, in degrees. */
    private static final float FOV_Y = 90.0f;

    /** Stuff smaller than EPSILON breaks matrix computations. */
    private static final float EPSILON = 0.0001f;

    /**
     * Zero until a viewport is given; updateMatrix throws while either is zero.
     */
    int mViewportWidth;
    int mViewportHeight;

    /** Eye location in world coordinates. */
    final Vec3 mEye = new Vec3();

    /** Point that we look at from eye, in world coordinates. */
    final Vec3 mLookAt = new Vec3();

    /** Vector pointing up, in world coordinates. */
    final Vec3 mUp = new Vec3();

    final M modelToWorld = new M();
    final M worldToModel = new M();
    final M worldToCamera = new M();
    final M cameraToWorld = new M();
    final M cameraToClip = new M();
    final M clipToCamera = new M();
    final M modelToClip = new M();

    /**
     * Only the fixed model/world matrices are set here; the view matrices stay unset until
     * setViewportSize is called.
     */
    public Camera(Vec3 eye, Vec3 target, Vec3 up) {
        mEye.set(eye);
        mLookAt.set(target);
        mUp.set(up);
        setModelWorld();
    }

    public Camera() {
        this( new Vec3(0, 0, 1), new Vec3(0,0,0), new Vec3(0, 1, 0) );
    }

    public void set(Camera other) {
        set(other, true, true);
    }

    /**
     * Without includeViewport the current viewport is kept; with update it must be non-zero or
     * updateMatrix throws.
     */
    public void set(Camera other, boolean includeViewport, boolean update) {
        mEye.set(other.mEye);
        mLookAt.set(other.mLookAt);
        mUp.set(other.mUp);
        if (includeViewport) {
            mViewportWidth = other.mViewportWidth;
            mViewportHeight = other.mViewportHeight;
        }
        if(update) {
            updateMatrix();
        }
    }

    public Camera(Vec3 eye, Vec3 target, Vec3 up, int viewportWidth, int viewportHeight) {
        this(eye, target, up);
        setViewportSize(viewportWidth, viewportHeight);
    }

    public void setViewportSize(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
        updateMatrix();
    }

    /**
     * True only when both eye and lookAt are at the world origin.
     */
    public boolean empty() {
        return mLookAt.length() == 0.0f && mEye.length() == 0.0f;
    }

    /**
     * Interpolates each vector linearly: t = 0 gives a, t = 1 gives b. This camera's own viewport
     * is used and must be non-zero.
     */
    public void lerp(Camera a, Camera b, float t) {
        lerp(mEye, a.mEye, b.mEye, t);
        lerp(mLookAt, a.mLookAt, b.mLookAt, t);
        lerp(mUp, a.mUp, b.mUp, t);
        updateMatrix();
    }

    private void lerp(Vec3 dst, Vec3 a, Vec3 b, float t) {
        dst.values[0] = lerp(a.values[0], b.values[0], t);
        dst.values[1] = lerp(a.values[1], b.values[1], t);
        dst.values[2] = lerp(a.values[2], b.values[2], t);
    }

    protected float lerp(float a, float b, float t) {
        return (1 - t) * a + b * t;
    }

    /**
     * A y flip is its own inverse, so worldToModel holds the same matrix.
     */
    private void setModelWorld() {
        // Model to world flips the y axis; x and z are kept as they are.

        float[] modelWorld = {
                1,  0,  0,  0,
                0, -1,  0,  0,
                0,  0,  1,  0,
                0,  0,  0,  1
        };
        modelToWorld.set(modelWorld);
        modelToWorld.invert(worldToModel);
    }

    /**
     * Throws while the viewport is zero or eye and lookAt are closer than EPSILON. Near and far
     * planes follow the eye distance: d = 10 gives near 5 and far 20, so the ground around lookAt
     * always lies in depth range.
     */
    private void updateMatrix() {
        if (mViewportWidth == 0 || mViewportHeight == 0) {
            throw new IllegalStateException("need a viewport size");
        }

        final Vec3 view = Vec3.subtract(mEye, mLookAt);
        if (view.length() < EPSILON) {
            throw new IllegalStateException("invalid camera " + this);
        }

        worldToCamera.lookAt(mEye, mLookAt, mUp);
        final float distance = getCameraDistance();
        final float near = distance / 2;
        final float far = distance * 2;
        cameraToClip.project3d(FOV_Y, (float)mViewportWidth/(float)mViewportHeight, near, far);

        worldToCamera.invert(cameraToWorld);
        cameraToClip.invert(clipToCamera);
        // Built in the order model→world, world→camera, camera→clip; the inverses above are used
        // to map screen points back to the world.
        M.setIdentity(modelToClip);
        modelToClip.postConcat(modelToWorld);
        modelToClip.postConcat(worldToCamera);
        modelToClip.postConcat(cameraToClip);
    }

    /** returns distance of the eye from the lookAt point */
    private float getCameraDistance() {
        Vec3 v = new Vec3(mEye);
        v.subtract(mLookAt);
        return v.length();
    }

    /**
     * Casts a ray from the camera position through the given clip coordinates (where CVV is [-1..1]).
     * @param clipX x coordinate in clip space
     * @param clipY y coordinate in clip space
     * @return the ray in world coordinates, starting at the camera position
     */
    private Ray rayCast(float clipX, float clipY) {
        // z = -1 is the near plane in clip space; dividing by w afterwards undoes the perspective.
        final Vec4 pClip = new Vec4(clipX, clipY, -1f, 1f);
        final Vec4 pCamera = new Vec4();
        clipToCamera.map(pCamera, pClip);
        final Vec4 pWorld = new Vec4();
        cameraToWorld.map(pWorld, pCamera);
        pWorld.scale(1f/pWorld.values[3]);
        final Vec4 cCamera = new Vec4(0,0,0, 1);
        final Vec4 cWorld = new Vec4();
        cameraToWorld.map(cWorld, cCamera);
        pWorld.subtract(cWorld);
        final Vec3 direction = pWorld.toVec3();
        direction.normalize();
        return new Ray(cWorld.toVec3(), direction);
    }

    /**
     * Only rays whose direction has a positive component along the plane normal hit; for GROUND
     * that means pointing toward -z, so parallel or upward rays give null. Distance is measured
     * from the world origin, which GROUND passes through. Example: origin (0,0,10), direction
     * (0,0,-1) gives d = 10 and the hit (0,0,0).
     */
    private static Vec3 findIntersection(Ray ray, Plane plane) {
        final float ldotn = Vec3.dot(ray.direction, plane.normal);
        if (ldotn > 0) {
            final Vec3 l0 = new Vec3(0,0,0);
            l0.subtract(ray.origin);
            final float l0dotn = Vec3.dot(l0, plane.normal);
            final float d = l0dotn / ldotn;
            final Vec3 out = new Vec3(ray.direction);
            out.scale(d); // f * direction
            out.add(ray.origin); // f * direction + origin
            return out;
        }
        else {
            return null;
        }
    }

    /**
     * Transforms screen coordinates to clip coordinates (-1.0 to 1.0).
     * @param outClip An output array of 2 elements for x and y clip coordinate interleaved (output)
     * @param deviceX device x coordinate
     * @param deviceY device y coordinate
     */
    private void screenToClip(float[] outClip, float deviceX, float deviceY) {
        // Screen y grows downward, clip y upward. Example: height 600, deviceY 0 gives clip y 1;
        // width 800, deviceX 400 gives clip x 0.
        deviceY = mViewportHeight - deviceY;
        outClip[0] = 2*deviceX/mViewportWidth -1f;
        outClip[1] = 2*deviceY/mViewportHeight -1f;
    }

    Vec3 screenToWorld(float screenX, float screenY, Plane targetPlane) {
        final float[] clip = new float[2];
        screenToClip(clip, screenX, screenY);
        final Ray ray = rayCast(clip[0], clip[1]);
        return findIntersection(ray, targetPlane);
    }

    /**
     * Moves the camera so the ground point under the gesture focus stays under the fingers while
     * scaling, rotating and panning. Returns true only if the scale or translation got softened at
     * a limit. If any screen point misses the ground, the camera is left unchanged and false is
     * returned. g.scale must be non-zero.
     */
    public boolean applyGesture(MapGestureDetector.Gesture g, Bounds bounds, float minm2v, float maxm2v) {
        boolean ret = false; // true if the scale or the translation got clamped
        boolean modified;
        final Vec3 eye = new Vec3(mEye);
        final Vec3 lookAt = new Vec3(mLookAt);
        final Vec3 up = new Vec3(mUp);

        // Take center of the screen before gesture starts, move to focus
        final float screenCenterX = mViewportWidth / 2f;
        final float screenCenterY = mViewportHeight / 2f;

        // map the viewport center to the ground plane before any transforms.
        final Vec3 screenCentroid = screenToWorld(screenCenterX, screenCenterY, GROUND);
        final Vec3 screenFocus = screenToWorld(g.focusX, g.focusY, GROUND);
        if (screenCentroid == null || screenFocus == null) {
            // cancel the gesture and don't apply any movement.
            ret = false;
        }
        else {
            // 1) Align our view so that the focus point will stay in place if we scale/rotate
            // screenCentroid - screenFocus = delta Vector
            final Vec3 delta = new Vec3(screenCentroid);
            delta.subtract(screenFocus);
            eye.subtract(delta);
            lookAt.subtract(delta);

            // 2) scale from focus point
            eye.subtract(lookAt); // eye is now relative to lookAt
            // Equal limits switch clamping off and the raw scale is applied.
            if (minm2v != maxm2v) {
                modified = applyScale(eye, g.scale, minm2v, maxm2v);
                ret = ret || modified;
            } else {
                eye.scale(1.f/g.scale);
            }

            // 3) Rotate eye and up around the Z axis

            final Vec4 eye4 = new Vec4(eye,1);
            final Vec4 up4 = new Vec4(up, 1);

            final M m = new M();
            m.rotateZ(g.rotation);
            final Vec4 eye4Rot = new Vec4();
            final Vec4 up4Rot = new Vec4();
            m.map(eye4Rot, eye4);
            m.map(up4Rot, up4);
            eye.set(eye4Rot);
            up.set(up4Rot);
            eye.add(lookAt);
            // Temporary camera with the scaled and rotated view.
            final Camera tmpCamera = new Camera(eye, lookAt, up, mViewportWidth, mViewportHeight);

            // The new camera position after 1,2,3.
            final Vec3 newFocalPoint = tmpCamera.screenToWorld(g.focusX, g.focusY, GROUND);
            if (newFocalPoint == null) {
                // reject the gesture
                ret = false;
            }
            else {
                // Apply "step 1) to the new camera.
                delta.set(screenFocus);
                delta.subtract(newFocalPoint);
                eye.add(delta);
                lookAt.add(delta);

                // 4) translate
                final Vec3 oldFocalPoint = tmpCamera.screenToWorld(g.focusX + g.translationX, g.focusY + g.translationY, GROUND);
                if (oldFocalPoint == null) {
                    ret = false;
                } else {
                    delta.set(newFocalPoint);
                    delta.subtract(oldFocalPoint);
                    // Keeping eye as an offset lets a clamped lookAt carry the eye with it, so the
                    // view direction and distance stay the same.
                    eye.subtract(lookAt); // normalize
                    if (bounds != null) {
                        modified = applyTranslation(lookAt, delta, bounds);
                        ret = ret || modified;
                    }
                    else {
                        lookAt.add(delta);
                    }
                    eye.add(lookAt); // de-normalize
                    mEye.set(eye);
                    mLookAt.set(lookAt);
                    mUp.set(up);

                    updateMatrix();
                }
            }
        }
        return ret;
    }

    /**
     * Zooms by dividing the eye distance by scale (scale 2 halves it) and soft-limits the result.
     * A larger bound gives a smaller distance, so MAX_d is passed as the lower limit and MIN_d as
     * the upper. Example: d0 = 10, scale 0.5, upper limit 15 gives raw 20, softened to 15 + 0.4 *
     * 5 = 17. Returns true when the limit changed the result; d0 must be non-zero.
     */
    private boolean applyScale(Vec3 eyeNormalisedToLookAt, float scale, float minWorldPerNDC, float maxWorldPerNDC) {
        final float d0 = eyeNormalisedToLookAt.length();
        // calculate distances from z and FOVy
        //   ndcToWorldUnits = tan(fov/2) * d
        //   wordUnitsToNdc = 1 / ndcToWorldUnits
        // so that for world units we have:
        //  wordUnitsToNdc = 1 / (tan(fov/2) * d)
        final float MAX_d = 1.0f / (TAN_FOV_HALF * maxWorldPerNDC);
        final float MIN_d = 1.0f / (TAN_FOV_HALF * minWorldPerNDC);
        final float d1_raw = d0 / scale;
        final float d1_clamped = softClamp(d0, d1_raw, MAX_d, MIN_d, SCALE_CLAMP);
        eyeNormalisedToLookAt.scale(d1_clamped / d0);
        return d1_clamped != d1_raw;
    }

    /**
     * Compares the old and moved lookAt in model coordinates, because bounds are in model units.
     * lookAt is already moved by delta on return, and is replaced only when an axis got damped.
     * Bounds top/bottom act as min/max of model y.
     */
    private boolean applyTranslation(Vec3 lookAt, Vec3 delta, Bounds bounds) {
        final Vec4 src = new Vec4(lookAt,1);
        final Vec4 tmp = new Vec4();
        worldToModel.map(tmp, src);
        lookAt.add(delta);
        final Vec4 dst = new Vec4(lookAt,1);
        final Vec4 final_ = new Vec4();
        worldToModel.map(final_, dst);
        boolean modified = false;
        float clampedX;
        if ((clampedX = softClamp(tmp.values[0], final_.values[0], bounds.getLeft(), bounds.getRight(), TRANSLATION_CLAMP)) != final_.values[0]) {
            // model x
            modified = true;
        }
        float clampedY;
        if ((clampedY = softClamp(tmp.values[1], final_.values[1], bounds.getTop(), bounds.getBottom(), TRANSLATION_CLAMP)) != final_.values[1]) {
            // model y
            modified = true;
        }
        if (modified) {
            final_.values[0] = clampedX;
            final_.values[1] = clampedY;
            modelToWorld.map(dst, final_);
            lookAt.set(dst.toVec3());
        }
        return modified;
    }

    /**
     * Damps only the part of a move that goes further out of [min, max]; moves back toward the
     * range pass unchanged. Example: start 5, target 15, max 10, factor 0.4 gives 10 + 0.4 * 5 =
     * 12. If start is already past max, the damping is measured from start instead.
     */
    private float softClamp(float modelStart, float modelTarget, float min, float max, float factor) {
        if((modelTarget > max) && (modelTarget > modelStart)) {
            // we are going out of bounds and modelTarget is "more outside" than modelStart
            float softMax = Math.max(modelStart, max);
            modelTarget = softMax + factor * (modelTarget - softMax);
        }
        else if ((modelTarget < min) && (modelTarget < modelStart)) {
            // we are going out of bounds
            float softMin = Math.min(modelStart, min);
            modelTarget = softMin - factor * (softMin - modelTarget);
        }
        return modelTarget;
    }

    /**
     * Hard clamp of lookAt to the model rectangle; the eye is moved by the same offset so the view
     * is only shifted.
     */
    public boolean clampToModelBounds(Bounds modelSize) {
        boolean ret = false;
        final Vec4 src = new Vec4(mLookAt,1);
        final Vec4 src_model = new Vec4();
        worldToModel.map(src_model, src);
        float clampedX;
        if ((clampedX = clamp(src_model.values[0], modelSize.getLeft(), modelSize.getRight())) != src_model.values[0]) {
            // model x
            ret = true;
        }
        float clampedY;
        if ((clampedY = clamp(src_model.values[1], modelSize.getTop(), modelSize.getBottom())) != src_model.values[1]) {
            // model y
            ret = true;
        }
        if (ret) {
            src_model.values[0] = clampedX;
            src_model.values[1] = clampedY;
            modelToWorld.map(src, src_model);
            Vec3 diff = src.toVec3();
            diff.subtract(mLookAt);
            mLookAt.add(diff);
            mEye.add(diff);
            updateMatrix();
        }
        return ret;
    }

    public boolean clampScale(float minNdcToWorld, float maxNdcToWorld) {
        final float ndcToWorld = getNdcToWorldScale();
        boolean ret;
        final float clampedNdcToWorld = clamp(ndcToWorld, minNdcToWorld, maxNdcToWorld);
        ret = clampedNdcToWorld != ndcToWorld;
        if (ret) {
            setNdcToWorldScale(clampedNdcToWorld);
        }
        return ret;
    }

    /**
     * Snaps rotation at multiples of givenScale, if the rotation is within range.
     * Example: snapRotation(180, 7) will snap at -180, 0, and 180, within +/-7 degree range.
     * @param givenScale The snap angle
     * @param range The +/- range that triggers a snapping
     */
    public boolean snapRotation(float givenScale, float range) {
        final float currentRotation = getWorldRotationZ();
        final float roundedRotation = Math.round(currentRotation / givenScale) * givenScale;
        final float distance = Math.abs(currentRotation - roundedRotation);
        final boolean ret;
        if (distance > EPSILON && distance < range) {
            ret = true;
        }
        else {
            ret = false;
        }
        if (ret) {
            setWorldRotationZ(roundedRotation);
        }
        return ret;
    }


    public void getModelToClip(M dst) {
        dst.set(modelToClip);
    }

    /**
     * Sets camera so that the given rectangle in model coordinates fits the entire viewport.
     * @param padding A scalar value to modify rect size. 1.0 - exact fit, <1.0 - fill more, >1.0 more space.
     */
    public void fitModelRect(float left, float top, float right, float bottom, float padding) {
        // eye is calculated
        final Vec4 topLeft = new Vec4(left, top,    MODEL_GROUND_Z, 1);
        final Vec4 topRight = new Vec4(right, top,   MODEL_GROUND_Z, 1);
        final Vec4 bottomRight = new Vec4(right, bottom, MODEL_GROUND_Z, 1);

        final Vec4 tmp1 = new Vec4();
        final Vec4 tmp2 = new Vec4();
        final Vec4 tmp3 = new Vec4();

        modelToWorld.map(tmp1, topLeft);
        modelToWorld.map(tmp2, topRight);
        modelToWorld.map(tmp3, bottomRight);

        final Vec3 cameraOrbitCenter = tmp1.toVec3();
        final Vec3 cameraOrbitRight  = tmp2.toVec3();
        final Vec3 cameraOrbitBottom = tmp3.toVec3();

        final Vec3 fovXVec = Vec3.subtract(cameraOrbitRight , cameraOrbitCenter);
        final Vec3 fovYVec = Vec3.subtract(cameraOrbitBottom, cameraOrbitRight);

        // Midpoint of the top-left/bottom-right diagonal.
        final Vec3 center = Vec3.add(cameraOrbitCenter, cameraOrbitBottom);
        center.scale(0.5f);

        mLookAt.set(center);
        if (fovXVec.length()  < EPSILON || fovYVec.length()  < EPSILON) {
            // plain top view from above
            final Vec4 axisZModel = new Vec4(0,0,1,1);
            final Vec4 axisZWorld = new Vec4();
            modelToWorld.map(axisZWorld, axisZModel);
            mEye.set(mLookAt);
            mEye.add(axisZWorld.toVec3());
            mUp.set(0, 1, 0);
        }
        else {
            final Vec3 cameraNormal = new Vec3();
            // Order fovY × fovX makes the normal point from the rectangle toward the eye.
            Vec3.cross(cameraNormal, fovYVec, fovXVec);
            cameraNormal.normalize(); // direction from lookAt into the camera.

            // fovX will be given by aspect.
            // the fovY is given by FOV_Y directly.
            // the wider we need to fit into the viewport, the farther away we have to *keep* the camera.

            final float aspect = (float)mViewportWidth / (float)mViewportHeight;
            // Visible height is 2 * TAN_FOV_HALF * distance. Example: rectangle 20 x 10 on an
            // aspect-2 viewport gives max(10, 10) = 10 and distance 5 * padding.
            final float widthAtFovX = fovXVec.length() / aspect;
            final float widthAtFovY = fovYVec.length();
            final float wideness = Math.max(widthAtFovX, widthAtFovY);

            final float cameraDistance = wideness / (2.0f * TAN_FOV_HALF) * padding;

            cameraNormal.scale(cameraDistance);
            mEye.set(mLookAt);
            mEye.add(cameraNormal);

            // Negated top-to-bottom edge, so the rectangle's top edge shows at the top of the
            // screen.
            mUp.set(fovYVec);
            mUp.scale(-1);
        }

        updateMatrix();
    }

    private static float clamp(float x, float min, float max) {
        return Math.min(Math.max(x, min), max);
    }

    public void snapToModelPos(float modelX, float modelY, float screenX, float screenY) {
        final Vec4 modelPos = new Vec4(modelX, modelY, 0, 1);
        final Vec4 worldPos = new Vec4();
        modelToWorld.map(worldPos, modelPos);
        final Vec3 screenPos = screenToWorld(screenX, screenY, GROUND);
        if (screenPos != null) {
            final Vec3 difference = Vec3.subtract(worldPos.toVec3(), screenPos);

            mEye.add(difference);
            mLookAt.add(difference);
            updateMatrix();
        }
    }

    /**
     * Maps a screen position onto the ground plane, in model coordinates.
     * @return model coordinates, or null if the screen position does not hit the ground.
     */
    public Vec3 screenToModel(float screenX, float screenY) {
        final Vec3 world = screenToWorld(screenX, screenY, GROUND);
        if (world == null) {
            return null;
        }
        final Vec4 model = new Vec4();
        worldToModel.map(model, new Vec4(world, 1));
        return model.toVec3();
    }

    /**
     * Set world rotation to specified value.
     * @param z Rotated along Z axis *in world coordinates*, in degrees.
     *          Rotation is counter-clockwise starting from 12 o'clock.
     */
    public void setWorldRotationZ(float z) {
        //  Again, this is *world* orientation.
        //  0  = up
        //  90 = left
        final double angleRad = (float)Math.toRadians(90f + z);
        final Vec3 worldUp = new Vec3((float)Math.cos(angleRad), (float)Math.sin(angleRad), 0);
        mUp.set(worldUp);
        updateMatrix();
    }

    /**
     * Return a euler Z rotation, from 12 o'clock facing + counter-clockwise,
     * in *world* coordinate system, in degrees.
     */
    public float getWorldRotationZ() {
        final float upX = mUp.values[0];
        final float upY = mUp.values[1];
        // Inverse of setWorldRotationZ; result lies in (-180, 180], and the z part of up is
        // ignored.
        return (float)Math.toDegrees(Math.atan2(-upX, upY));
    }

    /**
     * Transform a model position by current matrix, and returns where it lies on the screen.
     * @return screen coordinates, or null if out of bounds.
     */
    public Vec2 mapModelToScreen2D(Point pos) {
        final Vec4 posVec4 = new Vec4(pos.getX(), pos.getY(), 0, 1);
        final Vec4 clip = new Vec4();

        M matrix = new M();
        getModelToClip(matrix);
        matrix.map(clip, posVec4);

        // Only depth is checked (between near and far); points left or right of the viewport still
        // get screen coordinates.
        if (clip.values[2] > -1 * clip.values[3] && clip.values[2] < 1 * clip.values[3]) {
            float ndcX = clip.values[0] / clip.values[3];
            float ndcY = clip.values[1] / clip.values[3];
            // y is flipped back because screen y grows downward.
            return new Vec2((ndcX+1)*0.5f*mViewportWidth, (-ndcY+1)*0.5f*mViewportHeight);
        }
        else {
            return null;
        }
    }

    /**
     * World units from the screen center to the top edge at the lookAt distance. With TAN_FOV_HALF
     * = 1, a distance of 10 gives 10.
     */
    public float getNdcToWorldScale() {
        final Vec3 cameraToLookat = new Vec3(mLookAt); // vector from our eye, pointing towards the lookat point
        cameraToLookat.subtract(mEye);
        final float d = cameraToLookat.length(); // distance from lookAt plane, in world coordinates
        final float ndcToWorld = TAN_FOV_HALF * d;
        return ndcToWorld;
    }

    /**
     * Keeps the view direction and only changes the eye distance; eye and lookAt must differ.
     */
    private void setNdcToWorldScale(float ndcToWorld) {
        final float d = ndcToWorld / TAN_FOV_HALF;
        final Vec3 diff = new Vec3(mEye);
        diff.subtract(mLookAt);
        diff.scale(d / diff.length());
        mEye.set(mLookAt);
        mEye.add(diff);
        updateMatrix();
    }

    public float getPxToWorldScale() {
        // One NDC unit is half the viewport height. Example: height 800, ndcToWorld 10 gives 10 /
        // 400 = 0.025 world units per pixel.
        final float pxToNdc = 1.0f / (0.5f * (float)mViewportHeight);
        final float ndcToWorld = getNdcToWorldScale();
        final float pxToWorld = pxToNdc * ndcToWorld;
        return pxToWorld;
    }

    public void setPxToWorldScale(float pxToWorld) {
        final float ndcToPx = 0.5f * (float)mViewportHeight;
        final float ndcToWorld = ndcToPx * pxToWorld;
        setNdcToWorldScale(ndcToWorld);
    }

    public String toStringShort() {
        float[] e = mEye.values;
        return String.format(Locale.getDefault(), "{ Camera eye=[ %.2f %.2f %.2f] }", e[0], e[1], e[2]);
    }

    public String toString() {
        return "{ Camera eye="+mEye+", lookAt="+mLookAt+", mUp="+mUp+"\n m2w="+modelToWorld+"\n w2c="+worldToCamera+"\n c2c="+cameraToClip+" }";
    }

    // ----------- serialization ----------- //

    public String toJson() {
        String ret = null;
        try {
            JSONObject json = new JSONObject();
            json.put("eye", vectorToJson(mEye));
            json.put("lookAt", vectorToJson(mLookAt));
            json.put("up", vectorToJson(mUp));
            ret = json.toString();
        } catch (JSONException e) {
            // returns null
        }
        return ret;
    }

    private static JSONArray vectorToJson(Vec3 vec) throws JSONException {
        JSONArray ret = new JSONArray();
        ret.put(vec.values[0]);
        ret.put(vec.values[1]);
        ret.put(vec.values[2]);
        return ret;
    }

    /**
     * Returns null on malformed input or missing keys. The result has no viewport, so
     * setViewportSize must be called before use.
     */
    public static Camera fromJson(String json) {
        Camera ret = null;
        try {
            JSONObject jobj = new JSONObject(json);
            Vec3 eye = jsonToVector(jobj.getJSONArray("eye"));
            Vec3 lookAt = jsonToVector(jobj.getJSONArray("lookAt"));
            Vec3 up = jsonToVector(jobj.getJSONArray("up"));
            ret = new Camera(eye, lookAt, up);
        } catch (JSONException ignore) { }
        return ret;
    }

    private static Vec3 jsonToVector(JSONArray array) throws JSONException {
        return new Vec3((float)array.getDouble(0), (float)array.getDouble(1), (float)array.getDouble(2));
    }
}
