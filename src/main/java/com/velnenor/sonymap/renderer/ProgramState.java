/*
 * Links one program from two shader handles at construction; enable binds it with glUseProgram and
 * disable unbinds by binding program 0.
 */
package com.velnenor.sonymap.renderer;

import android.opengl.GLES20;

class ProgramState {
    private final int mProgram;

    ProgramState(int vShader, int fShader) {
        mProgram = RenderUtil.createProgram(vShader, fShader);
    }

    void enable() {
        GLES20.glUseProgram(mProgram);
    }

    void disable() {
        GLES20.glUseProgram(0);
    }

    int getProgram() {
        return mProgram;
    }
}
