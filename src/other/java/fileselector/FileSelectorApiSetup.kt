/*
 * Registers the three file selector message channels on a messenger, each bound to a
 * FileSelectorHandler whose kind number selects the operation. Passing a null api clears all three
 * handlers instead. One lazily built FileSelectorApiCodec is shared by every channel.
 */
package fileselector

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * file_selector API 接口注册类.
 *
 */
object FileSelectorApiSetup {
    /** The codec used by FileSelectorApi. */
    private val codec: MessageCodec<Any?> by lazy {
        FileSelectorApiCodec()
    }

    fun setUp(binaryMessenger: BinaryMessenger, api: FileSelectorApi?) {
        run {
            // The channel string is the address the Dart side sends to, so both ends must use the
            // same name and codec.
            val channel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.file_selector_android.FileSelectorApi.openFile",
                codec
            )
            if (api != null) {
                // Kinds 0, 1 and 2 must stay paired with openFile, openFiles and getDirectoryPath,
                // because the handler chooses its branch from that number alone.
                channel.setMessageHandler(FileSelectorHandler(api, 0))
            } else {
                channel.setMessageHandler(null)
            }
        }
        run {
            val channel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.file_selector_android.FileSelectorApi.openFiles",
                codec
            )
            if (api != null) {
                channel.setMessageHandler(FileSelectorHandler(api, 1))
            } else {
                channel.setMessageHandler(null)
            }
        }
        run {
            val channel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.file_selector_android.FileSelectorApi.getDirectoryPath",
                codec
            )
            if (api != null) {
                channel.setMessageHandler(FileSelectorHandler(api, 2))
            } else {
                channel.setMessageHandler(null)
            }
        }
    }
}
