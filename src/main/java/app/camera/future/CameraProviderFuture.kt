package app.camera.future

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

/**
 * The future that ProcessCameraProvider.getInstance hands out.
 */
typealias CameraProviderFuture = ListenableFuture<ProcessCameraProvider>
