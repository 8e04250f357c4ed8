/*
 * Serves one command from a Flutter message channel, with kind choosing it: 0 resumes the camera
 * binding, 1 applies preview size, hue, saturation and a filter type, and any other value sets
 * linear zoom. Each branch replies with a one-element list holding null on success, or with
 * ErrorMapper's mapping of whatever Throwable the call raised.
 */
package app.camera

import app.media2.ErrorMapper
import io.flutter.plugin.common.BasicMessageChannel

class CameraCommandHandler(val camera: ActivityBinding, val kind: Int): BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        if (kind == 0) {
            val wrapped: List<Any?> = try {
                camera.onResume()
                listOf(null)
            } catch (exception: Throwable) {
                ErrorMapper.map(exception)
            }
            reply.reply(wrapped)
        } else if (kind == 1) {
            // The configure arguments arrive as a positional list: size, hue, saturation, then a
            // nullable filter type.
            val args = message as List<Any?>
            val previewSize = args[0] as PreviewSize
            val colorFilterHue = args[1] as Double
            val colorFilterSaturation = args[2] as Double
            val selectedCamera = args[3] as FilterType?
            val wrapped: List<Any?> = try {
                camera.configure(
                    previewSize,
                    colorFilterHue,
                    colorFilterSaturation,
                    selectedCamera
                )
                listOf(null)
            } catch (exception: Throwable) {
                ErrorMapper.map(exception)
            }
            reply.reply(wrapped)
        } else {
            val zoom = (message as List<Any?>)[0] as Double
            val wrapped: List<Any?> = try {
                // CameraX's setLinearZoom takes a Float from 0 to 1, so the channel's double is
                // narrowed here.
                camera.cameraState.cameraControl.setLinearZoom(zoom.toFloat())
                listOf(null)
            } catch (exception: Throwable) {
                ErrorMapper.map(exception)
            }
            reply.reply(wrapped)
        }
    }
}
