/*
 * Sends method calls on the image_editor channel through MainActivity's Flutter engine, then
 * drives the PictureEditActivity that editImage starts, as a user would. Each test gets a fresh
 * activity and a fresh 240 by 160 solid blue PNG. The PNG's starting bytes are kept so that the
 * cancel and empty-text runs can show the file was not rewritten. Calls must go in order:
 * openEditor first, then typeText, then the done or cancel button, then close. close only passes
 * once the editor is finishing and the pending reply is still unanswered.
 */
package app.imageedit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView
import app.draw.PathSettings
import com.vachel.editor.PictureEditActivity
import com.zallenor.im.MainActivity
import com.zallenor.im.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.Reply
import ui.colorpicker.TextInputDialog
import java.io.File

/** The `image_editor` plugin through MainActivity's engine as Dart calls it, and the editor it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the text is drawn into the picture's pixels
class ImageEditorPluginTest {
    /**
     * JUnit 4 builds a new instance for each test, so this activity, its engine and the temporary
     * picture are never shared between tests.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val picture = File.createTempFile("picture", ".png").apply {
        val bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    /**
     * Read before any edit, so that contentEquals against it later proves the file was left byte
     * for byte as written.
     */
    private val original = picture.readBytes()

    /**
     * Idling the main looper once runs the handler work that the call posted. A reply the plugin
     * gives on the main thread has therefore reached the Reply before it is returned.
     */
    private fun send(method: String, args: Any? = null) = Reply().also {
        main.flutterEngine.dartExecutor.send("image_editor", method, args, it)
        ShadowLooper.idleMainLooper()
    }

    /** Calls editImage, brings up the editor it starts and waits for the picture to show. */
    private fun openEditor(language: String = "en"): Pair<Reply, PictureEditActivity> {
        val reply = send("editImage", mapOf("path" to picture.path, "languageCode" to language))
        val started = shadowOf(main).nextStartedActivityForResult
        // editImage must start the editor for a result with request code 123. close later hands
        // the editor's result back through this same started request.
        assertEquals(123, started.requestCode)
        // The editor is built from the exact intent editImage sent, so it sees the path and
        // language the plugin put into it.
        val editor = Robolectric.buildActivity(PictureEditActivity::class.java, started.intent).setup().get()
        // Polls for up to 10 s, running the main looper every 10 ms until c is set, so a slow load
        // ends the loop instead of hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (editor.c == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue("picture shown", editor.c.b.image != null)
        return reply to editor
    }

    /** Writes the text in the text tool's dialog, filled, in the colour of the color_group's 5th button. */
    private fun typeText(editor: PictureEditActivity, text: String) {
        editor.findViewById<View>(R.id.edit_text_tool).performClick()
        // Clicking the text tool opens a TextInputDialog, which is fetched as the latest dialog
        // Robolectric recorded.
        val dialog = ShadowDialog.getLatestDialog() as TextInputDialog
        dialog.inputField.setText(text)
        // textAndDoneWriteTheChangedPictureAndReply looks for editor_green in the saved pixels, so
        // this child index and that colour must stay in step.
        dialog.colorGroup.getChildAt(4).performClick()
        // Turns on filled mode, so the chosen colour paints a box behind the text, which is what
        // the pixel search looks for.
        dialog.findViewById<View>(R.id.text_fill_toggle).performClick()
        dialog.findViewById<View>(R.id.text_done).performClick()
        // Done must close the dialog even when the text is empty, which emptyTextAddsNothing
        // relies on.
        assertFalse(dialog.isShowing)
    }

    /** Hands the editor's result to MainActivity, as Android does when the editor closes. */
    private fun close(editor: PictureEditActivity, reply: Reply) {
        assertTrue(editor.isFinishing)
        assertFalse(reply.answered)
        // The editor's own intent stands for the request that started it. Robolectric matches it
        // to request code 123 and delivers the result code to MainActivity.
        shadowOf(main).receiveResult(editor.intent, shadowOf(editor).resultCode, null)
        assertTrue(reply.answered)
        // Both the done path and the cancel path end with a null success value.
        assertNull(reply.value)
    }

    @Test
    fun reportsThePlatform() {
        assertEquals("Android ${Build.VERSION.RELEASE}", send("getPlatformVersion").value)
    }

    @Test
    fun emptyPathRepliesTheError() {
        val reply = send("editImage", mapOf("path" to "", "languageCode" to "en"))
        // An empty path is refused with an error reply, and no editor is started for it.
        assertEquals("", reply.errorCode)
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun opensTheEditorWithLabelsInTheRequestedLanguage() {
        val (_, editor) = openEditor("zh")
        assertEquals(picture.path, editor.c.k)
        // With languageCode zh, the cancel and done labels come out in Chinese.
        assertEquals("取消", editor.findViewById<TextView>(R.id.edit_cancel).text.toString())
        assertEquals("完成", editor.findViewById<TextView>(R.id.edit_done).text.toString())
    }

    @Test
    fun textAndDoneWriteTheChangedPictureAndReply() {
        val (reply, editor) = openEditor()
        typeText(editor, "Hello")
        editor.findViewById<View>(R.id.edit_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // Decodes the file on disk rather than anything the editor holds, so the check covers what
        // was actually written.
        val saved = picture.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(240, saved.width)
        val green = main.getColor(R.color.editor_green)
        // Scans all 240 columns of row 75 of the 160-pixel-high picture; a single pixel equal to
        // editor_green is enough to pass.
        assertTrue("a box in the chosen colour", (0 until 240).any { saved.getPixel(it, 75) == green })
        // A pixel near the corner is still blue, so the text was drawn onto the picture and did
        // not replace it.
        assertEquals(Color.BLUE, saved.getPixel(2, 2))
        close(editor, reply)
    }

    @Test
    fun aRestoredFilledTextKeepsItsColour() {
        val (_, editor) = openEditor()
        editor.findViewById<View>(R.id.edit_text_tool).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TextInputDialog
        // The dialog is dismissed and shown again so that show picks up pendingData, as it would
        // for a restored text.
        dialog.dismiss()
        val green = main.getColor(R.color.editor_green)
        dialog.pendingData = PathSettings().apply { text = "Hello"; color = green; filled = true }
        dialog.show()
        assertEquals(green, dialog.selectedColor)
        // A filled text keeps its colour as the selected one, while the letters in the input field
        // are shown white.
        assertEquals(Color.WHITE, dialog.inputField.currentTextColor)
    }

    @Test
    fun emptyTextAddsNothing() {
        val (reply, editor) = openEditor()
        typeText(editor, "")
        editor.findViewById<View>(R.id.edit_done).performClick()
        // Empty text leaves the file byte for byte unchanged even though done was pressed.
        assertTrue(original.contentEquals(picture.readBytes()))
        close(editor, reply)
    }

    @Test
    fun cancelAsksAndLeavesThePictureAsItWas() {
        val (reply, editor) = openEditor()
        typeText(editor, "Hello")
        editor.findViewById<View>(R.id.edit_cancel).performClick()
        // Keep closes the question and leaves the editor open.
        editor.p.findViewById<View>(R.id.edit_quit_keep).performClick()
        assertFalse(editor.p.isShowing || editor.isFinishing)
        editor.findViewById<View>(R.id.edit_cancel).performClick()
        // Confirm finishes the editor with RESULT_CANCELED, and the typed text never reaches the
        // file.
        editor.p.findViewById<View>(R.id.edit_quit_confirm).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertTrue(original.contentEquals(picture.readBytes()))
        close(editor, reply)
    }
}
