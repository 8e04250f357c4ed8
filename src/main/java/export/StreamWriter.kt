package export

import android.app.Activity
import helpers.StorageHelper
import org.json.JSONObject
import java.io.OutputStream

/**
 * Writes the saved-files map to the chosen document as JSON indented by [indent].
 */
class StreamWriter(
    private val out: OutputStream,
    private val activity: Activity,
    private val savedFiles: Map<String, String>,
    private val indent: Int,
) : Runnable {
    override fun run() {
        try {
            out.bufferedWriter().use { it.write(JSONObject(savedFiles).toString(indent)) }
        } catch (e: Exception) {
            activity.runOnUiThread { StorageHelper.showError(activity, e) }
        }
    }
}
