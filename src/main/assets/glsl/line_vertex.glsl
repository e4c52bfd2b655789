// Lines (LineBuffer): each vertex is pushed out from the line along its offset, to the half
// width plus the anti-aliasing strip. vDistance is the signed distance from the centre line.
uniform mat4 uMVPMatrix;
uniform float uHalfLineWidth;
uniform float uAaWidth;
attribute vec3 aPosition;
attribute vec3 aMiterOffset;
varying float vDistance;

void main() {
    float extent = uHalfLineWidth + uAaWidth;
    vDistance = aMiterOffset.z * extent;
    gl_Position = uMVPMatrix * vec4(aPosition.xy + aMiterOffset.xy * extent, aPosition.z, 1.0);
}
