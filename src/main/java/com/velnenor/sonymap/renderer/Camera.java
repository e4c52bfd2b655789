package com.velnenor.sonymap.renderer;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.velnenor.debug.Debug;
import com.velnenor.sonymap.mapview.MapGestureDetector;

/**
 * Perspective camera looking at the ground plane z=0. Every pose change ends in updateMatrix,
 * which throws until a positive viewport size is set, so only the viewport-taking constructor or
 * setViewportSize makes a camera usable.
 */
public class Camera {
    private static final float SCALE_CLAMP = 0.4f;
    private static final float TRANSLATION_CLAMP = 0.4f;
    private static final float EPSILON = 0.0001f;
    private static final float FOV_Y = 90f;
    /**
     * Plane through the origin facing -z. findIntersection only accepts rays with negative z
     * direction, so only a camera above the ground looking down can hit it.
     */
    private static final Plane GROUND = new Plane(new Vec3(0, 0, 0), new Vec3(0, 0, -1));
    int mViewportWidth;
    int mViewportHeight;
    final Vec3 mEye = new Vec3();
    final Vec3 mLookAt = new Vec3();
    final Vec3 mUp = new Vec3();
    final M worldToCamera = new M();
    final M cameraToWorld = new M();
    final M cameraToClip = new M();
    final M clipToCamera = new M();
    final M worldToClip = new M();

    /**
     * Matrices are not computed here because the viewport is still 0x0 and updateMatrix would
     * throw.
     */
    public Camera(Vec3 eye, Vec3 lookAt, Vec3 up) {
        mEye.set(eye);
        mLookAt.set(lookAt);
        mUp.set(up);
    }

    public Camera() {
        this(new Vec3(0, 0, 1), new Vec3(0, 0, 0), new Vec3(0, 1, 0));
    }

    /**
     * Sets /this/ to an identical copy of /other/.
     */
    public void set(Camera o) {
        set(o, true);
    }

    /**
     * Sets /this/ to an identical copy of /other/.
     * @param copyViewport Whether or not the viewport size should be copied.
     */
    public void set(Camera o, boolean copyViewport) {
        mEye.set(o.mEye);
        mLookAt.set(o.mLookAt);
        mUp.set(o.mUp);
        if (copyViewport) {
            mViewportWidth = o.mViewportWidth;
            mViewportHeight = o.mViewportHeight;
        }
        // With copyViewport false, this camera must already have a viewport size or this throws.
        updateMatrix();
    }

    public Camera(Vec3 eye, Vec3 lookAt, Vec3 up, int viewportWidth, int viewportHeight) {
        this(eye, lookAt, up);
        setViewportSize(viewportWidth, viewportHeight);
    }

    /**
     * Returns true if the viewport width and height has been set.
     */
    public boolean hasViewportSize() {
        return (mViewportWidth > 0 && mViewportHeight > 0);
    }

    /**
     * Sets the viewport size (used to compute aspect)
     */
    public void setViewportSize(int w, int h) {
        mViewportWidth = w;
        mViewportHeight = h;
        updateMatrix();
    }

    /**
     * Sets this camera pose to a linear interpolation between src and dst.
     */
    public void lerp(Camera src, Camera dst, float t) {
        lerp(mEye, src.mEye, dst.mEye, t);
        lerp(mLookAt, src.mLookAt, dst.mLookAt, t);
        lerp(mUp, src.mUp, dst.mUp, t);
        updateMatrix();
    }

    private void lerp(Vec3 dst, Vec3 a, Vec3 b, float t) {
        dst.values[0] = lerp(a.values[0], b.values[0], t);
        dst.values[1] = lerp(a.values[1], b.values[1], t);
        dst.values[2] = lerp(a.values[2], b.values[2], t);
    }

    protected float lerp(float a, float b, float t) {
        return (1 - t) * a + t * b;
    }

    private void updateMatrix() {
        if (!hasViewportSize()) {
            throw new IllegalStateException("need a viewport size");
        }
        // Eye and lookAt closer than EPSILON leave no view direction for lookAt.
        float distance = Vec3.subtract(mEye, mLookAt).length();
        if (distance < EPSILON) {
            throw new IllegalStateException("invalid camera " + this);
        }
        worldToCamera.lookAt(mEye, mLookAt, mUp);
        float cameraDistance = getCameraDistance();
        // Depth range follows the eye distance. At distance 10, near is 5 and far is 20, so
        // mapWorldToScreen2D rejects points outside that band.
        float zNear = cameraDistance / 2f;
        float zFar = cameraDistance * 2f;
        cameraToClip.project3d(FOV_Y, (float) mViewportWidth / mViewportHeight, zNear, zFar);
        worldToCamera.invert(cameraToWorld);
        cameraToClip.invert(clipToCamera);
        // worldToCamera is applied first, then cameraToClip. Swapping the two calls projects
        // before transforming.
        M.setIdentity(worldToClip);
        worldToClip.postConcat(worldToCamera);
        worldToClip.postConcat(cameraToClip);

        if (Debug.DEBUGMODE) {
            debugSanityCheck();
        }
    }

    private void debugSanityCheck() {
        if (invalid(mEye.values) || invalid(mLookAt.values) || invalid(mUp.values)
                || invalid(worldToClip.values)) {
            Debug.D.logD(getClass(), "NaN/Infinity values in camera=" + this);
            printShortStack();
        }
    }

    private void printShortStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Skip the first two elements (getStackTrace + printShortStack).
        System.err.println("Short stack trace:");
        for (int i = 2; i < stack.length; i++) {
            StackTraceElement frame = stack[i];
            System.err.println("    at " + frame.toString());
            if (!isAppClass(frame.getClassName())) {
                // Print only one line of framework code - not more.
                break;
            }
        }
    }

    private boolean isAppClass(String className) {
        return className.startsWith("com.velnenor") || className.startsWith("com.ericsson");
    }

    private static boolean invalid(float[] values) {
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(values[i]) || Float.isInfinite(values[i])) {
                return true;
            }
        }
        return false;
    }

    private float getCameraDistance() {
        Vec3 v = new Vec3(mEye);
        v.subtract(mLookAt);
        return v.length();
    }

    /**
     * Unprojects the clip point on the near plane (z=-1). The ray runs from the eye (camera origin
     * mapped to world) through that point.
     */
    private Ray rayCast(float clipX, float clipY) {
        Vec4 pClip = new Vec4(clipX, clipY, -1, 1);
        Vec4 pCamera = new Vec4();
        clipToCamera.map(pCamera, pClip);
        Vec4 pWorld = new Vec4();
        cameraToWorld.map(pWorld, pCamera);
        // The perspective divide comes after the world transform.
        pWorld.scale(1f / pWorld.values[3]);
        Vec4 cCamera = new Vec4(0, 0, 0, 1);
        Vec4 cWorld = new Vec4();
        cameraToWorld.map(cWorld, cCamera);
        pWorld.subtract(cWorld);
        Vec3 direction = pWorld.toVec3();
        direction.normalize();
        return new Ray(cWorld.toVec3(), direction);
    }

    /**
     * Returns null when the ray is parallel to the plane or points away from it, for example above
     * the horizon. The distance formula takes the plane as passing through the world origin, as
     * GROUND does. Example: origin (0,0,10), direction (0,0,-1), normal (0,0,-1) gives d=10 and
     * the point (0,0,0).
     */
    private static Vec3 findIntersection(Ray ray, Plane plane) {
        float ldotn = Vec3.dot(ray.direction, plane.normal);
        if (ldotn > 0) {
            Vec3 negOrigin = new Vec3(0, 0, 0);
            negOrigin.subtract(ray.origin);
            float ddotn = Vec3.dot(negOrigin, plane.normal);
            float d = ddotn / ldotn;
            Vec3 vec = new Vec3(ray.direction);
            vec.scale(d);
            vec.add(ray.origin);
            return vec;
        } else {
            return null;
        }
    }

    /**
     * Screen y grows downward and clip y grows upward. On a 1080x1920 viewport, screen (540,0)
     * maps to clip (0,1).
     */
    private void screenToClip(float[] clip, float screenX, float screenY) {
        float f = mViewportHeight - screenY;
        clip[0] = screenX * 2f / mViewportWidth - 1;
        clip[1] = f * 2f / mViewportHeight - 1;
    }

    /**
     * Translates /screenX/ and /screenY/ to world coordinates and returns the
     * intersection or /null/ if no intersection is found.
     */
    public Vec3 screenToWorld(float screenX, float screenY) {
        return screenToWorld(screenX, screenY, GROUND);
    }

    private Vec3 screenToWorld(float screenX, float screenY, Plane plane) {
        float[] clip = new float[2];
        screenToClip(clip, screenX, screenY);
        Ray ray = rayCast(clip[0], clip[1]);
        return findIntersection(ray, plane);
    }

    /**
     * Applies a gesture to the camera.
     * @param gesture Gesture.
     * @param worldBounds The world bounds in which the world center must stay. /null/ means
     *                    no bounds.
     * @param minWorldToNdc The minimum world-to-ndc scale factor. This corresponds to the
     *                      maximum scale/zoom factor.
     * @param maxWorldToNdc The maximum world-to-ndc scale factor. This corresponds to the
     *                      minimum scale/zoom factor.
     * @return true if the scale or translation of the gesture was clamped.
     */
    public boolean applyGesture(MapGestureDetector.Gesture gesture,
            RectF worldBounds, float minWorldToNdc, float maxWorldToNdc) {
        boolean modified = false;
        Vec3 v = new Vec3();
        Vec3 eye = new Vec3(mEye);
        Vec3 lookAt = new Vec3(mLookAt);
        Vec3 up = new Vec3(mUp);
        // translation aliases v and is reused by every step below.
        Vec3 translation = v;
        float centerX = mViewportWidth / 2f;
        float centerY = mViewportHeight / 2f;
        Vec3 centerWorld = screenToWorld(centerX, centerY);
        Vec3 focusWorld = screenToWorld(gesture.focusX, gesture.focusY);
        // Leaves the camera untouched if either point misses the ground.
        if (centerWorld == null || focusWorld == null) {
            return false;
        }

        // Compute the camera's eye position which is the eye vector offset
        // relative to the world origin and modify this vector as we apply
        // scale, rotation and concurrent (two-finger) translation.

        // 1. Move world so that the center is translated to the focus screen position so that we can
        // now scale and rotate typically over (0,0). (NDC->WORLD)
        translation.set(centerWorld);
        translation.subtract(focusWorld);
        eye.subtract(translation);
        lookAt.subtract(translation);

        // 2. Translate camera center to [0,0], i.e. the new eye vector is relative to search point.
        eye.subtract(lookAt);

        // 3. Scale.
        if (minWorldToNdc != maxWorldToNdc) {
            // Equal bounds mean no zoom limit, so the plain scale below applies. A scale above 1
            // shortens the eye distance.
            modified |= applyScale(eye, gesture.scale, minWorldToNdc, maxWorldToNdc);
        } else {
            eye.scale(1f / gesture.scale);
        }

        // 4. Rotation.
        Vec4 eye4 = new Vec4(eye, 1); // promote to 4-component vector
        Vec4 up4 = new Vec4(up, 1);
        M m = new M();
        // eye is still relative to lookAt, so this orbits around lookAt and keeps the tilt.
        m.rotateZ(gesture.rotation);
        Vec4 eye4Rotated = new Vec4();
        Vec4 up4Rotated = new Vec4();
        m.map(eye4Rotated, eye4);
        m.map(up4Rotated, up4);
        eye.set(eye4Rotated);
        up.set(up4Rotated);
        eye.add(lookAt); // the new eye vector is relative to (0,0,0)

        // Create a temp camera so that we can simulate moving the world around.
        Camera tmp = new Camera(eye, lookAt, up, mViewportWidth, mViewportHeight);

        // 5. Compensate world center translation caused by rotation and scale.
        // Now move the world so that the search point and focus overlap.
        Vec3 newFocusWorld = tmp.screenToWorld(gesture.focusX, gesture.focusY);
        // tmp is never moved by step 5. Both points lie on z=0, so that horizontal shift moves
        // them equally and step 6's difference is unaffected.
        if (newFocusWorld == null) {
            // no intersection between focus and plane
            return false;
        }
        translation.set(focusWorld);
        translation.subtract(newFocusWorld);
        eye.add(translation);
        lookAt.add(translation);

        // 6. Compute the world translation that is the result of applying the new eye vector. We
        // need to cancel this out in order to apply the two-finger translation. (WORLD->NDC)
        Vec3 newTranslateWorld = tmp.screenToWorld(gesture.focusX + gesture.translationX,
                gesture.focusY + gesture.translationY);
        if (newTranslateWorld == null) {
            // no intersection between focus and plane
            return false;
        }
        // Camera moves opposite to the finger drag so the map follows the fingers.
        translation.set(newFocusWorld);
        translation.subtract(newTranslateWorld);

        // 7. Apply clamped translation. Adjust for expected translations when
        // crossing the world bounds.
        eye.subtract(lookAt);
        if (worldBounds != null) {
            modified |= applyTranslation(lookAt, translation, worldBounds);
        } else {
            lookAt.add(translation);
        }
        eye.add(lookAt);

        // Commit the changes
        mEye.set(eye);
        mLookAt.set(lookAt);
        mUp.set(up);
        updateMatrix();

        return modified;
    }

    /**
     * Converts world-to-ndc limits to eye distances, since ndc-to-world equals
     * distance*TAN_FOV_HALF. With TAN_FOV_HALF 1 and maxWorldToNdc 2, minDistance is 0.5. Returns
     * true if the soft clamp changed the result.
     */
    private boolean applyScale(Vec3 v, float scale, float minWorldToNdc, float maxWorldToNdc) {
        float currentDistance = v.length();
        float minDistance = (1f / (TAN_FOV_HALF * maxWorldToNdc));
        float maxDistance = (1f / (TAN_FOV_HALF * minWorldToNdc));
        float distance = currentDistance / scale;
        float clampedDistance = softClamp(currentDistance, distance,
                minDistance, maxDistance, SCALE_CLAMP);
        v.scale(clampedDistance / currentDistance);
        return clampedDistance != distance;
    }

    /**
     * Moves v by translation in place, then soft-clamps only x and y. bounds.top is used as the
     * lower y limit and bottom as the upper.
     */
    private boolean applyTranslation(Vec3 v, Vec3 translation, RectF worldBounds) {
        Vec4 src = new Vec4(v, 1);
        v.add(translation);
        Vec4 dst = new Vec4(v, 1);
        boolean changed = false;
        float clampedX = softClamp(src.values[0], dst.values[0],
                worldBounds.left, worldBounds.right, TRANSLATION_CLAMP);
        float clampedY = softClamp(src.values[1], dst.values[1],
                worldBounds.top, worldBounds.bottom, TRANSLATION_CLAMP);
        changed = (clampedX != dst.values[0] || clampedY != dst.values[1]);
        if (changed) {
            dst.values[0] = clampedX;
            dst.values[1] = clampedY;
            v.set(dst.toVec3());
        }
        return changed;
    }

    /**
     * Rubber-band clamp. Only motion past the limit, or past cur if cur is already outside, is
     * scaled by clampFactor. Motion back toward the range is never damped. cur 8, val 12, max 10,
     * factor 0.4 gives 10.8. cur 11 and val 12 give 11.4.
     */
    private float softClamp(float cur, float val, float min, float max, float clampFactor) {
        if (val > max && val > cur) {
            float base = Math.max(cur, max);
            val = base + (val - base) * clampFactor;
        } else if (val < min && val < cur) {
            float base = Math.min(cur, min);
            val = base - (base - val) * clampFactor;
        }
        return val;
    }

    /**
     * Moves the camera to ensure that the world is within the world rect.
     * @param worldBounds The world bounds in which the world center must stay.
     * @return true if the camera was modified.
     */
    public boolean clampToWorldBounds(RectF worldBounds) {
        // Hard clamp of lookAt x/y. Eye shifts by the same delta, so orientation and distance are
        // kept and delta z is 0.
        final Vec4 world = new Vec4(mLookAt, 1);
        float clampedX = clamp(world.values[0], worldBounds.left, worldBounds.right);
        float clampedY = clamp(world.values[1], worldBounds.top, worldBounds.bottom);
        boolean changed = (clampedX != world.values[0] || clampedY != world.values[1]);
        if (changed) {
            world.values[0] = clampedX;
            world.values[1] = clampedY;
            Vec3 delta = world.toVec3();
            delta.subtract(mLookAt);
            mLookAt.add(delta);
            mEye.add(delta);
            updateMatrix();
        }
        return changed;
    }

    /**
     * Clamps the ndc-to-world scale factor.
     */
    public boolean clampScale(float ndcToWorldMin, float ndcToWorldMax) {
        // Bounds here are ndc-to-world, the inverse of applyGesture's world-to-ndc bounds.
        float ndcToWorld = getNdcToWorldScale();
        float clamped = clamp(ndcToWorld, ndcToWorldMin, ndcToWorldMax);
        boolean changed = (clamped != ndcToWorld);
        if (changed) {
            setNdcToWorldScale(clamped);
        }
        return changed;
    }

    /**
     * Snaps the camera rotation to the closest step around the target rotation
     * @param targetRotationZ Where snapping centers (zero point)
     * @param snapStep Snap to steps this size upwards and downwards from target rotation
     * @param snapAngleMax Maximum angle rotation to snap within
     * @return true if a snap happened
     */
    public boolean snapRotation(float targetRotationZ, float snapStep, float snapAngleMax) {
        // Example: rotation 47, target 0, step 45 gives snapTo 45 and snapAngle 2. It snaps if 2 <
        // snapAngleMax. Already on a step (under EPSILON) counts as no change.
        float rot = getWorldRotationZ() - targetRotationZ;
        float snapTo = Math.round(rot / snapStep) * snapStep;
        float snapAngle = Math.abs(rot - snapTo);
        boolean changed = snapAngle > EPSILON && snapAngle < snapAngleMax;
        if (changed) {
            setWorldRotationZ(snapTo + targetRotationZ);
        }
        return changed;
    }

    private static float clamp(float val, float min, float max) {
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Fit the world rectangle around the world center along the x and y axes. The center will be
     * placed in the middle of the view.
     * @param center The world coordinate of the center.
     * @param width The width in world coordinates; corresponds to the x axis of the world rect.
     * @param height The height in world coordinates; corresponds to the y axis of the world
     *               rect.
     * @param objectSpaceRotation The rotation of the world rect around its center. Defined as the
     *                            rotation angle around the world z axis.
     */
    public void fitWorldRect(Vec4 center, float width, float height, float objectSpaceRotation) {
        mLookAt.set(center);
        // Degenerate size falls back to an eye one unit above the center.
        if (width < EPSILON || height < EPSILON) {
            // reset to default distance (one unit above the center)
            Vec4 worldCam = new Vec4(0, 0, 1, 1);
            mEye.set(mLookAt);
            mEye.add(worldCam.toVec3());
        } else {
            // Rectangle bounds
            Vec3 ab = new Vec3(width, 0, 0);
            Vec3 bc = new Vec3(0, height, 0);

            // Compute the normal
            Vec3 dir = new Vec3();
            // x cross y is +z, so the eye sits straight above the rect. The rotation is applied
            // afterwards through up only.
            Vec3.cross(dir, ab, bc);
            dir.normalize();

            // Compute the fit distance
            float aspect = (float) mViewportWidth / mViewportHeight;
            // Width is turned into an equivalent height. Viewport 1080x1920 (aspect 0.5625) with a
            // 100x100 rect gives fitX 177.8, so distance = 177.8/2/TAN_FOV_HALF = 88.9 at 90
            // degrees.
            float fitX = ab.length() / aspect;
            float fitY = bc.length();
            float maxSide = Math.max(fitX, fitY);
            float distance = maxSide / (2 * TAN_FOV_HALF);
            dir.scale(distance);
            mEye.set(mLookAt);
            mEye.add(dir);
        }
        // This is the only updateMatrix call for the whole fit.
        setWorldRotationZ(objectSpaceRotation);
    }

    public void getWorldToClip(M m) {
        m.set(worldToClip);
    }

    /**
     * Snaps the camera to a given world position.
     */
    public void snapToWorldPos(Vec3 world, float screenX, float screenY) {
        // Shifts the camera so that world appears at (screenX, screenY). Nothing happens if that
        // screen point misses the ground.
        Vec3 dstWorld = screenToWorld(screenX, screenY);
        if (dstWorld != null) {
            Vec3 deltaWorld = Vec3.subtract(world, dstWorld);
            mEye.add(deltaWorld);
            mLookAt.add(deltaWorld);
            updateMatrix();
        }
    }

    /**
     * Sets the world rotation in degrees around the world z axis. The rotation is unbounded.
     * @param degrees The rotation angle in degrees.
     */
    public void setWorldRotationZ(float degrees) {
        // The +90 makes 0 degrees give up (0,1,0), the default camera up. 90 degrees gives
        // (-1,0,0).
        double rad = (float) Math.toRadians(90+ degrees);
        Vec3 worldUp = new Vec3((float) Math.cos(rad), (float) Math.sin(rad), 0f);
        mUp.set(worldUp);
        updateMatrix();
    }

    /**
     * @return The world rotation in degrees around the world z axis.
     */
    public float getWorldRotationZ() {
        float x = mUp.values[0];
        float y = mUp.values[1];
        // Inverse of setWorldRotationZ, in (-180,180]. Setting 270 reads back as -90.
        return (float) Math.toDegrees(Math.atan2(-x, y));
    }

    /**
     * Maps the world coordinate to the screen (x,y) coordinate.
     * @return A Vec2 or null if the world coordinate is outside the frustum.
     */
    public Vec2 mapWorldToScreen2D(Vec4 world) {
        Vec4 clip = new Vec4();
        M vpMatrix = new M();
        getWorldToClip(vpMatrix);
        vpMatrix.map(clip, world);
        float clipZ = clip.values[2];
        float clipW = clip.values[3];
        // Only depth is tested. Points beside the screen still get off-screen coordinates. A
        // negative clipW fails this test, so points behind the eye are rejected.
        if (!(clipZ > -1.0f * clipW && clipZ < 1.0f * clipW)) {
            // world object is outside of frustum
            return null;
        }
        float ndcX = clip.values[0] / clipW;
        float ndcY = clip.values[1] / clipW;
        Vec2 vec = new Vec2(((ndcX + 1f) * 0.5f) * mViewportWidth,
                            ((-ndcY + 1f) * 0.5f) * mViewportHeight);
        return vec;
    }

    /**
     * Equals 1 for the 90 degree FOV, so ndc-to-world scale equals the eye distance.
     */
    private static final float TAN_FOV_HALF = (float) Math.tan(Math.toRadians(FOV_Y / 2.0));

    /**
     * Gets the scale factor between world scale and ndc scale, which
     * is a fraction of half the viewport height.
     *
     * Note that the scale factor is available for ANY point in world space,
     * not just a single unique absolute scale.
     *
     * A factor above 1 means that the camera has further away than where the
     * world scale is 1 to 1 of NDC.
     */
    public float getNdcToWorldScale() {
        Vec3 v = new Vec3(mLookAt);
        v.subtract(mEye);
        float cameraDist = v.length();
        // One NDC unit is half the view height. At distance 50 it covers 50 world units at lookAt
        // depth.
        float worldHalfHeight = cameraDist * TAN_FOV_HALF;
        return worldHalfHeight;
    }

    /**
     * Keeps the view direction and changes only the distance. With TAN_FOV_HALF 1, scale 20 gives
     * distance 20.
     */
    private void setNdcToWorldScale(float scale) {
        float cameraDist = scale / TAN_FOV_HALF;
        Vec3 v = new Vec3(mEye);
        v.subtract(mLookAt);
        v.scale(cameraDist / v.length());
        mEye.set(mLookAt);
        mEye.add(v);
        updateMatrix();
    }

    /**
     * Gets the number of world units per screen pixel.
     */
    public float getPxToWorldScale() {
        // Half the viewport height spans one NDC unit. Height 1920 and ndc-to-world 48 give 48/960
        // = 0.05 world units per pixel.
        float ndcToPx = 1 / (mViewportHeight / 2f);
        float pxToWorld = ndcToPx * getNdcToWorldScale();
        return pxToWorld;
    }

    /**
     * Sets the number of world units per screen pixel.
     */
    public void setPxToWorldScale(float scale) {
        float ndcToPx = 1 * (mViewportHeight / 2f);
        setNdcToWorldScale(ndcToPx * scale);
    }

    public String toStringShort() {
        return "{ "
                + "Camera eye=" + mEye
                + ", mLookAt=" + mLookAt
                + ", mUp=" + mUp
                + " }";
    }

    @Override
    public String toString() {
        return "{ "
                + "Camera eye=" + mEye
                + ", lookAt=" + mLookAt
                + ", mUp=" + mUp
                + "\n w2c=" + worldToCamera
                + "\n c2c=" + cameraToClip
                + " }";
    }

    public abstract static class State {
        public abstract Vec3 eye();
        public abstract Vec3 lookAt();
        public abstract Vec3 up();
        public abstract float pxToWorldScale();

        public static State ofCamera(Camera camera) {
            if (!camera.hasViewportSize()) {
                throw new IllegalArgumentException("no viewport size - cannot capture state");
            }
            // Stores pixel scale rather than distance, so applying it to another viewport keeps
            // pixel density.
            return create(camera.mEye, camera.mLookAt, camera.mUp, camera.getPxToWorldScale());
        }

        public static State create(Vec3 eye, Vec3 lookAt, Vec3 up, float pxToWorldScale) {
            return new AutoValue_Camera_State(eye, lookAt, up, pxToWorldScale);
        }

        public void applyTo(Camera camera) {
            if (!camera.hasViewportSize()) {
                throw new IllegalArgumentException("no viewport size - cannot apply state");
            }
            // The viewport-less temp camera computes no matrices. Only its pose is copied, and the
            // target keeps its own viewport.
            camera.set(new Camera(eye(), lookAt(), up()), false);
            camera.setPxToWorldScale(pxToWorldScale());
        }

        public static TypeAdapter<State> typeAdapter(Gson gson) {
            return new AutoValue_Camera_State.GsonTypeAdapter(gson);
        }
    }
}
