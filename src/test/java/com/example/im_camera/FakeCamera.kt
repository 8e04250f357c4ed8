/*
 * Registers with Robolectric's shadow codec list and camera manager the hardware CameraX looks
 * for: one H.264 encoder and two cameras. install does nothing once any camera is listed, so
 * calling it again in the same test adds neither cameras nor a second encoder. Each camera gets
 * the same three output sizes in three formats, a sensor orientation of 90, the FULL hardware
 * level and the backward-compatible capability.
 */
package com.example.im_camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * A back (id 0) and a front (id 1) camera and an H.264 encoder made from Robolectric's shadows, so that
 * CameraX finds a device to bind Preview, ImageCapture and VideoCapture to.
 */
object FakeCamera {
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        if (manager.cameraIdList.isNotEmpty()) return
        // Declares High profile at level 4.1 as the encoder's only profile and level pair.
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
            level = MediaCodecInfo.CodecProfileLevel.AVCLevel41
        }
        // The encoder takes surface input and is described by a 1920 by 1080 AVC video format.
        val encoder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
            .setProfileLevels(arrayOf(level)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
            .setCapabilities(encoder).build())
        // The list index becomes the camera id, so the back camera is 0 and the front camera is 1.
        listOf(CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val map = StreamConfigurationMapBuilder.newBuilder()
            // The map takes HAL formats: JPEG is stored as BLOB (0x21).
            listOf(0x21, ImageFormat.YUV_420_888, ImageFormat.PRIVATE).forEach { format ->
                listOf(Size(1920, 1080), Size(640, 480), Size(320, 240)).forEach { map.addOutputSize(format, it) }
            }
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            }
            // Each camera is added under its index written as a string.
            shadowOf(manager).addCamera("$id", characteristics)
        }
    }
}
