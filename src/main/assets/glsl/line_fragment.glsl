// Solid inside the half width, fading out over the anti-aliasing strip beyond it.
precision mediump float;
uniform vec4 uColor;
uniform float uHalfLineWidth;
uniform float uAaWidth;
varying float vDistance;

void main() {
    float alpha = 1.0 - smoothstep(uHalfLineWidth, uHalfLineWidth + uAaWidth, abs(vDistance));
    gl_FragColor = vec4(uColor.rgb, uColor.a * alpha);
}
