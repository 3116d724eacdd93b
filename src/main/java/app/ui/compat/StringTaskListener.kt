package app.ui.compat

import R.B0_2
import R.U_2
import R.u_2
import V0.b_2
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.t0_2
import androidx.profileinstaller.ProfileInstallReceiver
import app.ui.compat.A_2
import app.ui.compat.r_2
import app.ui.compat.s_2
import app.ui.compat.x_2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garvira.password.saver.pro.HomeFragment
import com.garvira.password.saver.pro.MainActivity
import d0.g_2
import e1.k_2
import g.J_2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TreeMap
import m.D_2
import m.j_2
import m.n_2
import n.K0_2
import n.b0_2
import n.b1_2
import P0.t_2
import q0.G_2

// kind selects which of the merged roles this instance plays; target holds the object it works on.
open class StringTaskListener(
    var target: Any?,
    val kind: Int,
) : s_2, b_2, ValueEventListener, e1.l_2,
    K0_2, m.w_2, j_2,
    b0_2, o0.c_2, u_2, S.o_2 {

    /**
     * The map is copied before being wrapped, so later changes to source.a are not seen here.
     */
    constructor(source: X0.w_2) : this(Collections.unmodifiableMap(HashMap(source.a)), 4)
    constructor(field: TextView) : this(g_2(field), 8)
    constructor(editText: EditText) : this(null, 7) {
        val helper = O0.l_2()
        helper.a = editText
        val textWatcher = d0.i_2(editText)
        helper.b = textWatcher
        editText.addTextChangedListener(textWatcher)
        // Double-checked lazy creation under d0.a_2.a, so the shared factory is built once even
        // with concurrent callers.
        if (d0.a_2.b == null) {
            synchronized(d0.a_2.a) {
                if (d0.a_2.b == null) {
                    val emojiEditableFactory = d0.a_2()
                    // A failed class lookup is swallowed, and the factory is still stored below.
                    try {
                        d0.a_2.c = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            d0.a_2::class.java
                                .getClassLoader()
                        )
                    } catch (throwable: Throwable) {
                    }
                    d0.a_2.b = emojiEditableFactory
                }
            }
        }
        editText.setEditableFactory(d0.a_2.b)
        target = helper
    }
    /**
     * The id also becomes kind. 1, 3, 22 and 23 get their own target, and any other id gets
     * A_2(7).
     */
    constructor(id: Int) : this(null, id) {
        when (id) {
            1 -> {
                val delayMillis: Long = 500
                this.target = b1.o_2(delayMillis)
            }
            3 -> this.target = StringTaskListener(1)
            22 -> this.target = LinkedHashMap<Any?, Any?>()
            23 -> target = null
            else -> this.target = A_2(7)
        }
    }

    open fun notifyRangeChanged(positionStart: Int, itemCount: Int) { (target as G_2).a_3.e(positionStart, itemCount) }

    override fun a(menu: m.l_2, allMenusAreClosing: Boolean) {
        if (menu is D_2) menu.C.k().c(false)
        target.let { it as n.l_2 }.e?.a(menu, allMenusAreClosing)
    }

    override fun b(view: View): Boolean {
        val canSwipe = (target as SwipeDismissBehavior<*>).canSwipeDismissView(view)
        if (canSwipe) {
            val sd = target as SwipeDismissBehavior<*>
            val viewLayoutDirection = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
            val swipeDirection = sd.d
            // Slide the view out towards the side it was swiped to.
            val dismissOffset = if (swipeDirection == 0 && viewLayoutDirection || swipeDirection == 1 && !viewLayoutDirection) {
                -view.getWidth()
            } else {
                view.getWidth()
            }
            U_2.a
            view.offsetLeftAndRight(dismissOffset)
            view.setAlpha(0.0f)
        }
        return canSwipe
    }

    override fun c(resultCode: Int, diagnosticThrowable: Serializable?) {
        val string: String = when (resultCode) {
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            1 -> "RESULT_INSTALL_SUCCESS"
            8 -> "RESULT_PARSE_EXCEPTION"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with the throwable. Every other code, including an
        // unknown one that maps to "", goes to debug.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", string, diagnosticThrowable as Throwable?)
        } else {
            Log.d("ProfileInstaller", string)
        }
        target.let { it as ProfileInstallReceiver }.setResultCode(resultCode)
    }

    override fun d(menu: m.l_2, item: MenuItem): Boolean {
        val y: Boolean
        // With no host attached the click is not handled. Otherwise the toolbar's J gets the first
        // chance, then the listener L.
        val host = (target as ActionMenuView).D
        if (host == null) y = false
        else {
            val toolbar: Toolbar = (host as b1_2).a
            val menuHost = toolbar.J
            y = if (menuHost.a(item)) true
            else {
                val listener = toolbar.L
                if (listener == null) false else (listener as J_2).a.b.a.onMenuItemSelected(0, item)
            }
        }
        return y
    }

    /**
     * Skips up to n bytes and returns how many were actually skipped, e.g. n = 10 on a stream with
     * 4 bytes left returns 4. Zero or negative n skips nothing and returns 0.
     */
    override fun e(n: Long): Long {
        if (n <= 0) return 0
        var result = n
        while (result > 0) {
            // skip() may return 0 before the end of the stream, so reading one byte is what tells
            // a stall from end-of-stream.
            val available = (target as InputStream).skip(result)
            if (available > 0) { result -= available; continue }
            if ((target as InputStream).read() == -1) break
            result--
        }
        return n - result
    }

    override fun f(
        menu: m.l_2,
        item: n_2,
    ) {
        // Remove all pending callbacks immediately, so if there's already a sibling menu waiting
        // to be shown, we can show it ASAP without the minimum delay.
        target.let { it as m.f_2 }.g.removeCallbacksAndMessages(null)
        // Finds the hovered menu among the open cascading menus by identity.
        val menus = (target as m.f_2).l
        var menuIndex = -1
        for (index in 0 until menus.size) {
            if (menu === (menus[index] as m.e_2).b) {
                menuIndex = index
                break
            }
        }
        // Don't post a runnable if the hovered menu is not one of the opened cascading menus.
        if (menuIndex == -1) return
        // The menu shown right after the hovered one, if any.
        val nextIndex = menuIndex + 1
        val chosenItem = if (nextIndex < menus.size) menus[nextIndex] as m.e_2 else null
        val positiveDelayMsValue: Long = 200
        val beforeItemSelectedRunnable: Runnable = t_2(this, chosenItem, item, menu, 2)
        // The runnable is posted with menu as its token, so l() can cancel it with
        // removeCallbacksAndMessages(menu).
        val postTime = SystemClock.uptimeMillis() + positiveDelayMsValue
        (target as m.f_2).g.postAtTime(beforeItemSelectedRunnable, menu, postTime)
    }

    /**
     * kind 0 builds from an A_2 target. Every other kind expects a StringTaskListener target.
     */
    override fun g(factory: x_2): r_2 {
        return when (kind) {
            0 -> b1.c_2(target as A_2, 1)
            else -> c1.a_2(target as StringTaskListener)
        }
    }

    override fun h(state: Int) {}

    /**
     * Reads from the [InputStream] until the given length in bytes is met or the stream has
     * returned EOF.
     *
     * @param buffer Byte array used for buffering output.
     * @param length The number of bytes to read from stream.
     * @return The total bytes written to the buffer.
     */
    override fun i(buffer: ByteArray?, length: Int): Int {
        // Returns fewer than length bytes if the stream ends early; a length of 0 returns 0
        // without reading.
        var totalRead = 0
        var bytesRead = 0
        while (totalRead < length
            && totalRead.let { bytesRead = (target as InputStream).read(buffer, it, length - it); bytesRead }
            != -1
        ) {
            totalRead += bytesRead
        }

        // Throws only when end-of-stream is hit before any byte was read, so a short final read
        // still returns its bytes.
        if (totalRead == 0 && bytesRead == -1) {
            throw k_2()
        }
        return totalRead
    }

    override fun j(): Short {
        // read() gives 0..255 or -1, so the Short is never negative.
        val ch1: Int = (target as InputStream).read()
        if (ch1 == -1) throw k_2()
        return ch1.toShort()
    }

    /**
     * Writes the data stream to `file`.
     *
     * @param data The stream to write to the file.
     * @param file The file to write to.
     * @return True if the write succeeded, false if it failed.
     */
    override fun k(data: Any?, file: File?, options: V0.i_2): Boolean {
        val stream: InputStream = data as InputStream
        var result = false
        // The 64 KiB buffer is borrowed from the pool in target and handed back in the finally
        // block, on success or failure.
        val buffer: ByteArray = (target as Y0.f_2).d(65536, ByteArray::class.java) as ByteArray
        var fos: OutputStream? = null
        try {
            fos = FileOutputStream(file)
            while (true) {
                val amount = stream.read(buffer)
                if (amount == -1) {
                    break
                }
                fos.write(buffer, 0, amount)
            }
            // close() sits inside the try, so an IOException while closing leaves result false.
            fos.close()
            result = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                // Ignored
            }
            (target as Y0.f_2).h(buffer)
        }
        return result
    }

    override fun l(
        menu: m.l_2,
        item: n_2,
    ) {
        // Remove all runnables of this menu.
        target.let { it as m.f_2 }.g.removeCallbacksAndMessages(menu)
    }

    override fun m(
        v: View,
        insets: B0_2?,
    ): B0_2? {
        val appBar = target as AppBarLayout
        // Insets are kept only when the bar fits system windows. Layout is requested only when the
        // stored value changes.
        val newInsets = if (appBar.fitsSystemWindows) insets else null
        if (appBar.g != newInsets) {
            appBar.g = newInsets
            // The bar draws only if z is set and the top inset is positive.
            appBar.setWillNotDraw(!(appBar.z != null && appBar.getTopInset() > 0))
            appBar.requestLayout()
        }
        // The incoming insets are returned unchanged whether or not they were stored.
        return insets
    }

    override fun n(menu: m.l_2) {
        (target as ActionMenuView).y?.n(menu)
    }

    /**
     * Big-endian unsigned 16-bit value, e.g. bytes 0x12 then 0x34 give 0x1234 = 4660. Throws k_2
     * if either byte is missing.
     */
    override fun o(): Int {
        val ch1: Short = j()
        val ch2: Short = j()
        return (ch1.toInt() shl 8) or ch2.toInt()
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("MainActivity", "Firebase backup check failed: ", databaseError.toException())
        Toast.makeText(
            target.let { it as MainActivity },
            "Could not check for online backup.",
            Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            MainActivity.invokeShowRestoreBackupDialog(target as MainActivity)
        }
    }

    override fun p(subMenu: m.l_2): Boolean {
        // A submenu equal to c is refused. Any other submenu's id is recorded in B before
        // delegating.
        if (subMenu === target.let { it as n.l_2 }.c) return false
        (target as n.l_2).B = subMenu.let { it as D_2 }.D.a
        // Delegate the callback to the presenter's own callback.
        val e = (target as n.l_2).e
        return e != null && e.p(subMenu)
    }

    override fun q() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun s(position: Int) {}

    override fun t(
        position: Int,
        positionOffset: Float,
    ) {
    }

    /**
     * Migrations are grouped by a, then sorted by b in a TreeMap. A later migration with the same
     * pair replaces the earlier one after a warning.
     */
    open fun addMigrations(vararg migrations: s0.a_2) {
        for (migration in migrations) {
            var targetMap: TreeMap<Int, s0.a_2>? = target.let { it as LinkedHashMap<Int, TreeMap<Int, s0.a_2>> }
                .get(migration.a)
            if (targetMap == null) {
                targetMap = TreeMap<Int, s0.a_2>()
                target.let { it as LinkedHashMap<Int, TreeMap<Int, s0.a_2>> }[migration.a] = targetMap
            }
            if (targetMap.containsKey(migration.b)) {
                Log.w(
                    "ROOM",
                    "Overriding migration ${targetMap.get(migration.b)} with $migration",
                )
            }
            targetMap.put(migration.b, migration)
        }
    }

    open fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        val oldItem = target.let { it as t0_2 }.b[oldItemPosition]
        val newItem = target.let { it as t0_2 }.c[newItemPosition]
        // Two null slots count as equal. Exactly one null is treated as impossible here, because
        // areItemsTheSame already returned false for it.
        return if (oldItem != null && newItem != null) {
            val oldCategory = oldItem as HomeFragment.PasswordCategory
            val newCategory = newItem as HomeFragment.PasswordCategory

            oldCategory.isPinned() == newCategory.isPinned() &&
                    oldCategory.getAccountCount() == newCategory.getAccountCount() &&
                    oldCategory.getIconValue() == newCategory.getIconValue()
        } else if (oldItem != null || newItem != null) {
            throw AssertionError()
        } else true
    }

    open fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        val oldItem = target.let { it as t0_2 }.b[oldItemPosition]
        val newItem = target.let { it as t0_2 }.c[newItemPosition]
        return if (oldItem != null && newItem != null) {
            val oldCategory = oldItem as HomeFragment.PasswordCategory
            val newCategory = newItem as HomeFragment.PasswordCategory
            // Names are compared ignoring case, so "Bank" and "bank" count as the same item.
            oldCategory.getName().equals(newCategory.getName(), ignoreCase = true)
        } else oldItem == null && newItem == null
    }

    open fun getChangePayload(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Any? {
        val oldItem = target.let { it as t0_2 }.b[oldItemPosition]
        val newItem = target.let { it as t0_2 }.c[newItemPosition]
        if (oldItem == null || newItem == null) throw AssertionError()
        val oldCategory = oldItem as HomeFragment.PasswordCategory
        val newCategory = newItem as HomeFragment.PasswordCategory
        // Only a pin change gets a partial payload. Any other difference gets null.
        if (oldCategory.isPinned() != newCategory.isPinned()) return "PAYLOAD_PIN_CHANGED"
        return null // Return null for a full rebind
    }

    open val newListSize: Int
        get() = target.let { it as t0_2 }.c.size

    open val oldListSize: Int
        get() = target.let { it as t0_2 }.b.size
}
