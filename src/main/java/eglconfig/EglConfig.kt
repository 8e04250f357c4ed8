package eglconfig

import android.opengl.EGLConfig

/**
 * 内部配置封装
 *
 * @property native 原生 EGLConfig 对象
 */
internal data class EglConfig(
    val native: EGLConfig,
)
