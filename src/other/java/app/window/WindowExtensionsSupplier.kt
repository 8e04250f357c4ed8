/*
 * Tries to load a vendor window extension through the class loader of WindowTracker and picks a
 * backend implementation that matches the vendor API level. Any failure while loading yields null,
 * which the caller treats as having no extension backend.
 */
package app.window

import app.support.ServiceAdapter
import app.window.adapter.LayoutBackend
import app.window.backend.ExtensionBackendApi0
import app.window.backend.ExtensionBackendApi1
import app.window.backend.ExtensionBackendApi2
import app.window.core.VendorApi

internal object WindowExtensionsSupplier : () -> LayoutBackend? {
    override fun invoke(): LayoutBackend? =
        try {
            val loader = WindowTracker::class.java.classLoader
            val extensionLoader =
                loader?.let { ExtensionLoader(it, ServiceAdapter(it, 5)) }
            // A missing class loader or window component also yields null instead of a backend.
            extensionLoader?.windowComponent()?.let {
                val adapter = ServiceAdapter(loader, 5)
                val vendorApiLevel = VendorApi.level()
                when {
                    // Level 2 or higher gets ExtensionBackendApi2, level 1 gets the adapter-based
                    // backend, and any lower level gets ExtensionBackendApi0.
                    vendorApiLevel >= 2 -> ExtensionBackendApi2(it)
                    vendorApiLevel == 1 -> ExtensionBackendApi1(it, adapter)
                    else -> ExtensionBackendApi0()
                }
            }
        } catch (t: Throwable) {
            // no extension backend when loading fails
            null
        }
}
