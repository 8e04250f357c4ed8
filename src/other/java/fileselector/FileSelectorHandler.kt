/*
 * Answers one file selector channel message by launching a system document picker, with kind
 * choosing between a single file, several files or a directory tree. Each branch unpacks the
 * argument list, builds the Intent and starts it through FileSelectorApiImpl. A
 * FileSelectorResultListener carrying the same kind and a callback that writes the reply goes
 * along with the Intent. The reply is sent when that callback runs, either from the listener or at
 * once when the launch throws.
 */
package fileselector

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import io.flutter.plugin.common.BasicMessageChannel

/**
 *
 * @property api FileSelectorApi
 * @property kind 0 -> FileSelectorApi.openFile 1 -> FileSelectorApi.openFiles 2 -> FileSelectorApi.getDirectoryPath
 */
@Suppress("UNCHECKED_CAST")
class FileSelectorHandler(private val api: FileSelectorApi, private val kind: Int) :
    BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Any kind other than 0 or 1 takes the directory branch.
        when (kind) {
            0 -> {
                // The arguments are positional: index 0 is an optional initial directory URI
                // string and index 1 is the accepted FileTypes. A message of the wrong shape
                // throws a cast exception.
                val args = message as List<Any?>
                val initialDirectoryArg = args[0] as String?
                val acceptedTypeGroupsArg = args[1] as FileTypes
                // A failure is replied through wrapError. A success is wrapped in a one-element
                // list, which may hold null when the result is null.
                val callback: (Result<FileResponse?>) -> Unit = { outcome ->
                    val error = outcome.exceptionOrNull()
                    if (error != null) {
                        reply.reply(wrapError(error))
                    } else {
                        reply.reply(listOf<Any?>(outcome.getOrNull()))
                    }
                }
                // The cast throws ClassCastException for any other FileSelectorApi implementation,
                // and it runs before the try below.
                val impl = api as FileSelectorApiImpl
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                FileSelectorApiImpl.setMimeTypes(intent, acceptedTypeGroupsArg)
                if (initialDirectoryArg != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialDirectoryArg))
                }
                // 请求码 221：选择单个文件
                try {
                    impl.tryStartActivityForResult(intent, 221, FileSelectorResultListener(impl, callback, 0))
                } catch (exception: Exception) {
                    // A launch failure is replied at once, so the channel is answered even when no
                    // picker opens.
                    callback(Result.failure(exception))
                }
            }

            1 -> {
                val args = message as List<Any?>
                val initialDirectoryArg = args[0] as String?
                val acceptedTypeGroupsArg = args[1] as FileTypes
                val callback: (Result<List<FileResponse>>) -> Unit = { outcome ->
                    val error = outcome.exceptionOrNull()
                    if (error != null) {
                        reply.reply(wrapError(error))
                    } else {
                        reply.reply(listOf<Any?>(outcome.getOrNull()))
                    }
                }
                val impl = api as FileSelectorApiImpl
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // This is the same as the single-file branch, except that the picker is asked to
                // allow multiple selection.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                FileSelectorApiImpl.setMimeTypes(intent, acceptedTypeGroupsArg)
                if (initialDirectoryArg != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialDirectoryArg))
                }
                // 请求码 222：选择多个文件
                try {
                    impl.tryStartActivityForResult(intent, 222, FileSelectorResultListener(impl, callback, 1))
                } catch (exception: Exception) {
                    callback(Result.failure(exception))
                }
            }

            else -> {
                val args = message as List<Any?>
                val initialDirectoryArg = args[0] as String?
                val callback: (Result<String?>) -> Unit = { outcome ->
                    val error = outcome.exceptionOrNull()
                    if (error != null) {
                        reply.reply(wrapError(error))
                    } else {
                        reply.reply(listOf<Any?>(outcome.getOrNull()))
                    }
                }
                val impl = api as FileSelectorApiImpl
                // Directory picking uses the tree action with no category or MIME filter, and this
                // branch does not read a second argument even if one is sent.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                if (initialDirectoryArg != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialDirectoryArg))
                }
                // 请求码 223：选择目录
                try {
                    impl.tryStartActivityForResult(intent, 223, FileSelectorResultListener(impl, callback, 2))
                } catch (exception: Exception) {
                    callback(Result.failure(exception))
                }
            }
        }
    }
}
