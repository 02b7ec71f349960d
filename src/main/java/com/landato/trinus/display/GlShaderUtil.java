/*
 * Wraps the GLES20 steps that turn shader source into a linked program and that poll for GL
 * errors, logging failures under one tag. createProgram compiles the vertex and then the fragment
 * shader through loadShader, and it links them only when both compiled. Each failure path deletes
 * the GL object it made and returns 0, a handle GL never gives a real object. Every call needs a
 * current GL context on the calling thread.
 */
package com.landato.trinus.display;

import android.opengl.GLES20;
import android.util.Log;

public class GlShaderUtil {
    /**
     * Switching this off silences only checkGlError's log; compile and link failures are always
     * logged.
     */
    private static boolean debugLogging = true;

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    /**
     * Returns true when GL reports an error, which is logged while debug logging is on.
     */
    public static boolean checkGlError(String op) {
        // glGetError takes one queued error per call, so one check can leave more errors for the
        // next check.
        int error = GLES20.glGetError();
        if (error == GLES20.GL_NO_ERROR) {
            return false;
        }
        if (debugLogging) {
            Log.e("trinuscb", op + ": glError " + error);
        }
        return true;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // 0 means glCreateShader failed, and that 0 is returned as it is.
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("trinuscb", "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
                // The failed shader is deleted, so this method hands back either a compiled shader
                // or 0.
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Compiles both shaders and links them. Returns 0 on any failure.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Linking is skipped when either shader failed to compile.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // The link status is read into a one-element array, as GLES20's query calls require.
            if (linked[0] != GLES20.GL_TRUE) {
                Log.e("trinuscb", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }
}
