/*
 * Wraps one untyped value whose type is fixed by the constructor and kind: a list, a header Store,
 * a StateCell, a Counter, an ActivityHelper, or a passed-in object such as a RecyclerView or
 * Toolbar. Each method casts value to the type it needs, so it works only on holders built that
 * way and throws on any other holder. The header methods fill the Store, setState merges states
 * through a compare-and-set loop, and the scroll and menu methods forward to the wrapped object.
 */
package app.holder

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Z_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.a_2
import com.example.im_camera.camera.activities.CameraActivity
import ui.FlingTarget
import ui.Listener
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import atomic.StateCell
import protocol.HeaderNames
import layout.ItemLayoutParams
import layout.Sized
import sentinel.Sentinels
import menu.MenuBuilder
import menu.MenuCallback
import camera.ActivityHelper
import counter.Counter
import errors.UnexpectedStateException
import state.Done
import state.Final
import state.Idle
import state.Ranked
import state.State
import storage.Store
import collect.ArrayValues
import collect.Checks
import collect.HeaderMap
import collect.Values

class MultiTypeHolder : HolderContract, FlingTarget, Sized, MenuCallback {
    var kind: Int = 0

    constructor(kind: Int, marker: Char) {
        this.kind = kind
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.value = value
    }

    constructor(activity: CameraActivity) {
        kind = 7
        value = ActivityHelper(activity)
    }

    /**
     * Its null initializer runs before every constructor body, so values assigned in the
     * constructors above are kept.
     */
    var value: Any? = null

    constructor(size: Int) {
        value = ArrayList<Any?>(size).also { kind = 2 }
    }

    constructor(kind: Int, marker: Byte) {
        this.kind = kind


        when (kind) {
            9 -> value = Counter()
            11 -> value = CopyOnWriteArrayList<Any>()
            14 -> value = StateCell(Idle)
            else ->
                value = Store()
        }
    }

    /**
     * The literal 0 can only be a Byte, so this delegates to the Byte constructor, which stores a
     * Store. For ("ua", null, 5) the only headers are User-Agent: ua and CSeq: 5.
     */
    constructor(userAgent: String, session: String?, cSeq: Int) : this(3, marker = 0) {
        kind = 3
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", cSeq.toString())
        session?.let { addHeader("Session", session) }
    }

    override fun getItemCount(): Int {
        return (value as a_2?)!!.I()
    }

    override fun getChildAt(index: Int): View? {
        return (value as a_2?)!!.v(index)
    }

    /**
     * The left edge is moved out by the left margin, and getViewRight adds the right margin. The
     * view's layoutParams must be ItemLayoutParams.
     */
    override fun getViewLeft(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return a_2.B(view) - layoutParams.leftMargin
    }

    override fun getViewRight(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return a_2.E(view) + layoutParams.rightMargin
    }

    fun addItem(element: Any?) {
        (value as ArrayList<Any?>?)!!.add(element)
    }

    override fun refresh() {
        (value as RecyclerView?)!!.m0()
    }

    /**
     * Negates W or V, using the same m.f() and m.e() checks as fling, and returns 0 when neither
     * holds.
     */
    override fun getScrollOffset(): Float {

        return (value as RecyclerView?)!!.let {
            if (it.m.f()) {
                -it.W
            } else if (it.m.e()) {
                -it.V
            } else 0f
        }
    }

    override fun getRemainingScroll(): Int {
        return (value as a_2?)!!.n - (value as a_2?)!!.J()
    }

    /**
     * The velocity goes to the Y axis when m.f() holds, otherwise to X when m.e() holds. toInt
     * truncates toward zero, so 0.7f becomes 0, and the method returns false without calling m0 or
     * I.
     */
    override fun fling(velocityPx: Float): Boolean {
        val recyclerView = value as RecyclerView?

        val velocityX: Int
        val velocityY: Int

        if (recyclerView!!.m.f()) {
            velocityX = 0
            velocityY = velocityPx.toInt()
        } else if (recyclerView.m.e()) {
            velocityX = velocityPx.toInt()
            velocityY = 0
        } else {
            velocityX = 0
            velocityY = 0
        }

        return if (velocityX != 0 || velocityY != 0) {
            recyclerView.m0()
            recyclerView.I(
                velocityX,
                velocityY,
                0,
                Int.MAX_VALUE
            )
        } else false
    }

    /**
     * The name and value are trimmed, and the name is normalized, before the check. The map and
     * each name's list are created on first use, and a new list starts with room for 4. A repeated
     * name appends rather than replaces, so adding CSeq twice keeps both values in order.
     */
    fun addHeader(headerName: String, headerValue: String) {
        val store = value as Store
        val name = HeaderNames.normalize(headerName.trim())
        val trimmedValue = headerValue.trim()
        Checks.checkEntry(name, trimmedValue)
        var map = store.valuesByName as HeaderMap?
        if (map == null) {
            map = HeaderMap.create()
            store.valuesByName = map
        }
        var values = map.get(name) as Values?
        if (values == null) {
            Checks.checkSize(4, "expectedSize")
            values = ArrayValues(4)
            var currentMap = store.valuesByName as HeaderMap?
            if (currentMap == null) {
                currentMap = HeaderMap.create()
                store.valuesByName = currentMap
            }
            currentMap.put(name, values)
        }
        values.add(trimmedValue)
    }

    fun addHeaders(headers: List<String>) {
        headers.forEach {
            // Splits at the first colon plus one optional whitespace character. The limit of 2
            // keeps later colons, so "Range: npt=0:10" gives name Range and value npt=0:10. Lines
            // without a colon are skipped.
            it.split(Regex(":\\s?"), 2)
                .also { split ->
                    split.takeIf { it.size == 2 }?.let {
                        addHeader(
                            headerName = it[0],
                            headerValue = it[1]
                        )
                    }
                }
        }
    }

    override fun show(menu: MenuBuilder?) {
        (value as Toolbar?)!!.also { toolbar ->
            val actionMenuPresenter = toolbar.a.t

            // A null presenter counts as not showing, so each listener's a.t(menu) still runs. O,
            // if present, is dismissed either way.
            if (actionMenuPresenter?.isOverflowMenuShowing != true) {

                (toolbar.G.b as CopyOnWriteArrayList<Listener>).forEach { listener ->
                    val actionMenu = listener as Z_2

                    actionMenu.a.t(menu)

                }
            }
            toolbar.O?.dismiss(menu)
        }
    }

    override fun onMenuItemClick(menu: MenuBuilder?, item: MenuItem?) = false

    fun appendAll(
        elements: Any?
    ) {
        // Null input adds nothing, and an empty array returns before ensureCapacity. Collection is
        // tested before Iterable because every Collection is also Iterable, and addAll copies it
        // in one call. An Iterator is drained, and any other type throws.
        val target = value as ArrayList<Any?>?
        if (elements == null) {
            return
        }
        if (elements is Array<*>) {
            if (elements.isNotEmpty()) {
                target!!.ensureCapacity(target.size + elements.size)
                Collections.addAll(target, *elements)
            }
            return
        }
        if (elements is Collection<*>) {
            target!!.addAll(elements)
            return
        }
        if (elements is Iterable<*>) {
            elements.forEach {
                target!!.add(it)
            }
            return
        }
        if (elements is Iterator<*>) {
            while (elements.hasNext()) {
                target!!.add(elements.next())
            }
        } else {
            throw UnsupportedOperationException("Don't know how to spread " + elements.javaClass)
        }
        return
    }

    fun getState(): State {
        val cell = this.value as StateCell
        return cell.current() as State
    }

    /**
     * Done and Idle are replaced outright, and Final is always kept. A Ranked state yields only to
     * a strictly higher rank: with current rank 3, a new rank 5 wins, while a new rank 3 keeps
     * current. Any other current value, null included, throws UnexpectedStateException(4).
     */
    fun setState(newState: State) {
        val cell = this.value as StateCell

        var observed: Any?
        var updated: Any?
        var changed: Boolean

        // Retries until the cell accepts the merged state.
        do {
            observed = cell.current()
            val current = observed as State?

            updated = when {
                current is Done -> newState
                current == Idle -> newState
                current is Ranked -> {
                    if (newState.rank > current.rank) newState else current
                }

                current is Final -> current

                else -> throw UnexpectedStateException(4)
            }

            val nullSentinel = Sentinels.nullValue
            if (observed == null) {
                observed = nullSentinel
            }
            if (updated == null) {
                updated = nullSentinel
            }

            // This fails if another thread changed the cell after observed was read, which sends
            // the loop back to recompute from the fresh value.
            changed = cell.compareAndSet(observed, updated)
        } while (!changed);
    }

    /**
     * Only kind 9 appends the count, and that requires value to still hold a Counter.
     */
    override fun toString(): String {
        return "${super.toString()}${
            when (kind) {
                9 -> "[Count = " + (value as Counter?)!!.count() + "]"
                else -> ""
            }
        }"
    }
}
