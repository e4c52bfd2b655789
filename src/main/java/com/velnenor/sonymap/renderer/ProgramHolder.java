/*
 * Builds one shader program per batch type, fill and line, when constructed in
 * MapRenderer.onSurfaceCreated, and hands out the matching ProgramState; getProgram returns null
 * for a type with no entry.
 */
package com.velnenor.sonymap.renderer;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

class ProgramHolder {
    private final Map<BatchType, ProgramState> mPrograms = new HashMap<>();

    ProgramHolder(Resources res) {
        mPrograms.put(BatchType.FILL, FillBuffer.createProgramState(res));
        mPrograms.put(BatchType.LINE, LineBuffer.createProgramState(res));
    }

    ProgramState getProgram(BatchType type) {
        return mPrograms.get(type);
    }
}
