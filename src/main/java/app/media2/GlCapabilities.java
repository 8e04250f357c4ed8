package app.media2;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public abstract class GlCapabilities {

    // Creates a temporary 64x64 pbuffer context to read GL_MAX_TEXTURE_SIZE; returns 0 if no config matches.
    public static int queryMaxTextureSize() {
        // Uses the default display; eglInitialize writes the major version to version[0] and the
        // minor version to version[1].
        EGLDisplay display = EGL14.eglGetDisplay(0);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = new int[]{12351, 12430, 12329, 0, 12352, 4, 12339, 1, 12344};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        if (configCount[0] == 0) {
            EGL14.eglTerminate(display);
            return 0;
        }
        EGLConfig config = configs[0];
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[]{12375, 64, 12374, 64, 12344}, 0);
        EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{12440, 2, 12344}, 0);
        // A context must be current on this thread before glGetIntegerv returns a meaningful
        // value.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(3379, maxTextureSize, 0);
        EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
        // Releases the context from this thread first, so that destroying the surface and context
        // is not deferred, then terminates the display.
        EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        return maxTextureSize[0];
    }
}
