/*
 * Holds an integer tag and an untyped payload, and each method casts the payload to the one type
 * it needs: a list for add and addSpread, a header multimap for addHeader and addHeaders, a
 * migration map, a counter, a state cell, a RecyclerView, a Toolbar or a ToolbarBarHost. The
 * constructor picks the payload, so a caller may only use the methods that match the payload it
 * set up. Any other method fails its cast with a ClassCastException. The toolbar, menu, fling and
 * bounds callbacks read or drive the view objects held in payload, and the builder methods fill
 * the collection it holds.
 */
package app.menu

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Z_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.a_2
import app.support.ServiceAdapter
import app.support3.CodedException
import collections.CollectionBuilder
import collections.CompactMap
import collections.EntryChecks
import collections.ListBuilder
import counters.Counter
import flows.StateCell
import flowsupport.FlowSymbols
import menus.MenuCallback
import menus.MenuModel
import menuwidget.ToolbarCallback
import migration.SchemaMigration
import multimap.MultimapBuilder
import n1.n_2
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import storecache.CacheState
import storecache.DataState
import storecache.FinalState
import storecache.ReadErrorState
import storecache.UninitializedState
import viewsupport.FlingTarget
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class TaggedHolder :
    ToolbarCallback,
    MenuCallback,
    ServiceAdapter,
    FlingTarget,
    BoundsCallback {

    // Selects which role this instance plays and how payload is interpreted.
    @JvmField
    var tag: Int = 0

    /**
     * The constructors set this field, and the methods below cast it without checking the tag
     * first.
     */
    @JvmField
    var payload: Any? = null

    /**
     * The marker argument is never read; it only gives this constructor a signature of its own,
     * and payload stays null.
     */
    constructor(tag: Int, marker: Char) {
        this.tag = tag
    }

    constructor(payload: Any?, tag: Int) {
        this.tag = tag
        this.payload = payload
    }

    constructor(capacity: Int) {
        tag = 4
        payload = ArrayList<Any?>(capacity)
    }

    /**
     * The Byte marker only picks this overload; any tag other than 8, 12, 14 or 17 (for example 5)
     * gets a MultimapBuilder(16, false).
     */
    constructor(tag: Int, marker: Byte) {
        this.tag = tag
        when (tag) {
            8 -> payload = LinkedHashMap<Any?, Any?>()
            12 -> payload = Counter()
            14 -> payload = CopyOnWriteArrayList<Any?>()
            17 -> payload = StateCell(UninitializedState)
            else -> payload = MultimapBuilder(16, false)
        }
    }

    /**
     * Delegating with tag 5 reaches the MultimapBuilder branch that addHeader needs; headers are
     * added in order, so cSeq 3 stores "3" after User-Agent, and Session is left out when
     * sessionId is null.
     */
    constructor(userAgent: String, sessionId: String?, cSeq: Int) : this(5, 0.toByte()) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", cSeq.toString())
        if (sessionId != null) {
            addHeader("Session", sessionId)
        }
    }

    /**
     * Takes the value from a_2.B(view) and subtracts the left margin; a view whose params are not
     * ItemLayoutParams fails the cast.
     */
    override fun getChildStart(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return a_2.B(view) - layoutParams.leftMargin
    }

    /**
     * Only one axis gets the velocity: the Y axis when m.f() holds, otherwise the X axis when
     * m.e() holds; toInt truncates, so 1234.9f becomes 1234.
     */
    override fun startFling(velocity: Float): Boolean {
        val recyclerView = payload as RecyclerView
        val velocityY: Int
        val velocityX: Int
        if (recyclerView.m.f()) {
            velocityY = velocity.toInt()
            velocityX = 0
        } else if (recyclerView.m.e()) {
            velocityX = velocity.toInt()
            velocityY = 0
        } else {
            velocityX = 0
            velocityY = 0
        }
        // A velocity below 1 in size, such as 0.4f, truncates to 0, so the method returns false
        // before m0() or I() is called.
        if (velocityX == 0 && velocityY == 0) {
            return false
        }
        recyclerView.m0()
        return recyclerView.I(velocityX, velocityY, 0, Int.MAX_VALUE)
    }

    /**
     * Both branches return false, so no tag ever consumes the selection.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return when (tag) {
            1 -> false
            else -> false
        }
    }

    override fun getParentStart(): Int {
        return (payload as a_2).I()
    }

    /**
     * Checks the same axes in the same order as startFling, returning -W, -V, or 0 when neither
     * check holds.
     */
    override fun getScrollFactor(): Float {
        val recyclerView = payload as RecyclerView
        val factor: Float
        if (recyclerView.m.f()) {
            factor = recyclerView.W
        } else {
            if (!recyclerView.m.e()) {
                return 0.0f
            }
            factor = recyclerView.V
        }
        return -factor
    }

    override fun getParentEnd(): Int {
        val layoutManager = payload as a_2
        return layoutManager.n - layoutManager.J()
    }

    override fun getChildAt(index: Int): View? {
        return (payload as a_2).v(index)
    }

    override fun getChildEnd(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ItemLayoutParams
        return a_2.E(view) + layoutParams.rightMargin
    }

    @Suppress("UNCHECKED_CAST")
    fun add(element: Any?) {
        (payload as ArrayList<Any?>).add(element)
    }

    /**
     * With tag 1 the payload is a ToolbarBarHost, and any other tag expects a Toolbar.
     */
    override fun onMenuModeChange(menu: MenuModel) {
        when (tag) {
            1 -> {
                val host = payload as ToolbarBarHost
                val callback = host.windowCallback
                // While the overflow is showing the panel is reported closed; otherwise it is
                // reported opened only if onPreparePanel returns true.
                if (host.decorToolbar.toolbar.isOverflowMenuShowing()) {
                    callback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
                } else if (callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                    callback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
                }
            }
            else -> {
                val toolbar = payload as Toolbar
                val presenter = toolbar.a.presenter
                // Menu providers are notified only when there is no presenter or its overflow is
                // hidden, but toolbar.O is notified in either case when it is non-null.
                if (presenter == null || !presenter.isOverflowMenuShowing()) {
                    for (provider in toolbar.G.menuProviders as CopyOnWriteArrayList<*>) {
                        (provider as Z_2).a.t(menu)
                    }
                }
                val callback = toolbar.O
                callback?.onMenuModeChange(menu)
            }
        }
    }

    override fun stopFling() {
        (payload as RecyclerView).m0()
    }

    /**
     * Trimming drops every character up to ' ', control characters included, so " CSeq " and " 3 "
     * become "CSeq" and "3" before n_2.a changes the name.
     */
    fun addHeader(name: String, value: String) {
        val builder = payload as MultimapBuilder
        val headerName = n_2.a(name.trim { it <= ' ' })
        val headerValue = value.trim { it <= ' ' }
        EntryChecks.checkEntryNotNull(headerName, headerValue)
        @Suppress("UNCHECKED_CAST")
        var headerMap = builder.builderMap as CompactMap<Any?, Any?>?
        if (headerMap == null) {
            headerMap = CompactMap.create()
            builder.builderMap = headerMap
        }
        // The map and each name's ListBuilder (expected size 4) are created on first use; a
        // repeated name appends its value after the earlier ones.
        @Suppress("UNCHECKED_CAST")
        var values = headerMap.get(headerName) as CollectionBuilder<Any?>?
        if (values == null) {
            EntryChecks.checkNonNegative(4, "expectedSize")
            values = ListBuilder<Any?>(4)
            @Suppress("UNCHECKED_CAST")
            var targetMap = builder.builderMap as CompactMap<Any?, Any?>?
            if (targetMap == null) {
                targetMap = CompactMap.create()
                builder.builderMap = targetMap
            }
            targetMap.put(headerName, values)
        }
        values.add(headerValue)
    }

    fun addHeaders(headers: List<*>) {
        for (i in 0 until headers.size) {
            val header = headers[i] as String
            // A limit of 2 splits only at the first colon, so "Host: a:80" gives "Host" and
            // "a:80"; elements with no colon are skipped, and non-String elements fail the cast.
            val parts = header.split(Regex(":\\s?"), 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    /**
     * The payload must be the LinkedHashMap from tag 8; migrations are grouped by start version
     * into a TreeMap sorted by end version, and a repeated start and end pair replaces the earlier
     * migration.
     */
    fun addMigrations(vararg migrations: SchemaMigration) {
        for (migration in migrations) {
            val start = migration.startVersion
            val end = migration.endVersion
            @Suppress("UNCHECKED_CAST")
            val migrationsByStart = payload as LinkedHashMap<Int, TreeMap<Int, SchemaMigration>>
            var targets = migrationsByStart[start]
            if (targets == null) {
                targets = TreeMap()
                migrationsByStart[start] = targets
            }
            targets[end] = migration
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun addSpread(container: Any?) {
        val list = payload as ArrayList<Any?>
        if (container != null) {
            if (container is Array<*>) {
                if (container.size > 0) {
                    list.ensureCapacity(list.size + container.size)
                    Collections.addAll(list, *container)
                    return
                }
            } else {
                if (container is Collection<*>) {
                    list.addAll(container)
                    return
                }
                if (container is Iterable<*>) {
                    for (element in container) {
                        list.add(element)
                    }
                } else {
                    if (container !is Iterator<*>) {
                        // Reached only for a non-null value that is not an array, Iterable or
                        // Iterator.
                        throw UnsupportedOperationException(
                            "Don't know how to spread " + container.javaClass.toString()
                        )
                    }
                    while (container.hasNext()) {
                        list.add(container.next())
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getSupportState(): CacheState {
        return (payload as StateCell<Any?>).value as CacheState
    }

    // Replaces the cached state unless the current one is newer data or final.
    @Suppress("UNCHECKED_CAST")
    fun setSupportState(newState: CacheState) {
        // Compare-and-set loop: each try rereads the cell and recomputes the result, and it
        // retries whenever updateState returns false. With a DataState at version 3, a new state
        // at version 5 replaces it, while a new state at version 3 leaves it in place.
        val stateCell = payload as StateCell<Any?>
        var oldState: Any?
        var resultState: Any?

        do {
            oldState = stateCell.value
            resultState = oldState as CacheState?
            if (if (resultState is ReadErrorState) false else resultState != UninitializedState) {
                if (resultState !is DataState) {
                    if (resultState !is FinalState) {
                        // A current state that is neither DataState nor FinalState cannot be
                        // resolved, so the update stops with this exception.
                        throw CodedException(4)
                    }
                } else if (newState.version > resultState.version) {
                    resultState = newState
                }
            } else {
                resultState = newState
            }
            val nullSymbol = FlowSymbols.NULL_VALUE
            // Null old and new values are swapped for FlowSymbols.NULL_VALUE before they are
            // passed to updateState.
            if (oldState == null) {
                oldState = nullSymbol
            }
            if (resultState == null) {
                resultState = nullSymbol
            }
        } while (!stateCell.updateState(oldState, resultState))
    }

    override fun toString(): String {
        return when (tag) {
            // A counter holder prints its count after the default text, for example "...[Count =
            // 3]".
            12 -> super.toString() + "[Count = " + (payload as Counter).getCount() + "]"
            else -> super.toString()
        }
    }
}
