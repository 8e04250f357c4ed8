/*
 * Reads the device's maximum texture size by briefly creating an EGL display, an offscreen pbuffer
 * surface and an ES 2 context, then querying the limit and unbinding and releasing them. Each step
 * depends on the one before it, so the calls must run in this order on one thread.
 */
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
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Requests an RGB, main-layer, ES 2 renderable config that supports pbuffers, which is
        // enough for an offscreen surface.
        int[] configAttributes = new int[]{EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER, EGL14.EGL_LEVEL, 0, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        if (configCount[0] == 0) {
            EGL14.eglTerminate(display);
            return 0;
        }
        EGLConfig config = configs[0];
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, new int[]{EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE}, 0);
        EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // glGetIntegerv reads from the thread's current context, so the context must be bound
        // before the query.
        EGL14.eglMakeCurrent(display, surface, surface, context);
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
        // Unbinding first lets the surface and context be destroyed at once rather than kept alive
        // while current.
        EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        return maxTextureSize[0];
    }
}
