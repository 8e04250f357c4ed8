package app.config

import com.zallenor.im.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObjectComparisonsTest {

    @Test
    fun describeThrowableListsNameTextAndCause() {
        val e = IllegalStateException("broken", RuntimeException("root"))
        val described = describeThrowable(e)
        assertEquals("IllegalStateException", described[0])
        assertEquals("java.lang.IllegalStateException: broken", described[1])
        assertTrue(described[2].startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: "))
        assertTrue(described[2].contains("ObjectComparisonsTest"))
    }

    @Test
    fun deepEqualsComparesNestedContainersByContent() {
        assertTrue(deepEquals(mapOf("a" to listOf(byteArrayOf(1), arrayOf(intArrayOf(2)))),
            mapOf("a" to listOf(byteArrayOf(1), arrayOf(intArrayOf(2))))))
        assertFalse(deepEquals(mapOf("a" to null), mapOf("b" to null)))
        assertFalse(deepEquals(listOf(1), arrayOf(1)))
        assertFalse(deepEquals(arrayOf(1, 2), arrayOf(1)))
    }

    @Test
    fun appResourcesAreLoaded() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("IM", resources.getString(R.string.app_name))
        // public.xml keeps the numeric id that HCMService uses for the company icon
        assertEquals(2131230894, R.drawable.company_icon)
        assertEquals("company_icon", resources.getResourceEntryName(2131230894))
    }
}
