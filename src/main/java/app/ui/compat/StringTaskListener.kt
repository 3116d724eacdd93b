/*
 * One class carries several unrelated callbacks, and each one casts the shared target field to the
 * type it needs. Those types are a list adapter, a profile install receiver, an input stream, a
 * Glide byte array pool, a Room migration map, the main activity, or a pair of old and new
 * category lists. A caller must put the matching object in target before calling a given method,
 * or the cast throws ClassCastException. As a Firebase ValueEventListener it handles a backup
 * lookup. The list members answer comparisons over the pair's two lists in the shape DiffUtil
 * callbacks use.
 */
package app.ui.compat

import android.util.Log
import android.widget.Toast
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.ListAdapter
import androidx.room.migration.Migration
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.garvira.password.saver.pro.HomeFragment
import com.garvira.password.saver.pro.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.TreeMap

// kind selects which of the merged roles this instance plays; target holds the object it works on.
open class StringTaskListener(
    var target: Any?,
    val kind: Int,
) : ValueEventListener {

    /**
     * Forwards the range change to target, which must be a ListAdapter.
     */
    open fun notifyRangeChanged(positionStart: Int, itemCount: Int) { (target as ListAdapter<*, *>).notifyItemRangeChanged(positionStart, itemCount) }

    fun c(resultCode: Int, diagnosticThrowable: Serializable?) {
        // Maps a profile installer result code to its constant name; an unlisted code such as 9
        // yields an empty string.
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
        // Codes 6, 7 and 8 are failures, so they are logged as errors with the throwable attached,
        // and every other code goes to debug. Because of the cast, diagnosticThrowable must be
        // null or a Throwable.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", string, diagnosticThrowable as Throwable?)
        } else {
            Log.d("ProfileInstaller", string)
        }
        // Passes the code on to the broadcast receiver held in target.
        target.let { it as ProfileInstallReceiver }.setResultCode(resultCode)
    }

    /**
     * Skips up to n bytes of the target stream and returns how many were actually skipped; an n of
     * zero or below returns 0 without touching the stream.
     */
    fun e(n: Long): Long {
        if (n <= 0) return 0
        var result = n
        while (result > 0) {
            val available = (target as InputStream).skip(result)
            // skip can return 0 before the end, so one read tells a stall from end of stream: -1
            // stops the loop, and otherwise that byte counts as skipped. Example: with n = 10,
            // skip gives 4, then 0, then read returns a byte, which leaves 5 to go.
            if (available > 0) { result -= available; continue }
            if ((target as InputStream).read() == -1) break
            result--
        }
        return n - result
    }

    fun h(state: Int) {}

    /**
     * Writes the data stream to `file`.
     *
     * @param data The stream to write to the file.
     * @param file The file to write to.
     * @return True if the write succeeded, false if it failed.
     */
    fun k(data: Any?, file: File?, options: Options): Boolean {
        val stream: InputStream = data as InputStream
        var result = false
        // The 64 KiB buffer is borrowed from the pool in target and handed back in finally,
        // whether or not the copy succeeded.
        val buffer: ByteArray = (target as ArrayPool).get(65536, ByteArray::class.java)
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
            // Closing inside try lets a close failure be caught and leave result false; the close
            // in finally covers the path where the loop threw.
            fos.close()
            result = true
        } catch (e: IOException) {
            // The failure is swallowed and the caller only sees false; the log line appears only
            // when debug logging is enabled for the tag.
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                // Ignored
            }
            (target as ArrayPool).put(buffer)
        }
        return result
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("MainActivity", "Firebase backup check failed: ", databaseError.toException())
        // target must be the MainActivity, which serves as the toast context.
        Toast.makeText(
            target.let { it as MainActivity },
            "Could not check for online backup.",
            Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // Any data at the queried location counts as a backup; an absent node shows nothing.
        if (snapshot.exists()) {
            MainActivity.invokeShowRestoreBackupDialog(target as MainActivity)
        }
    }

    fun q() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    fun s(position: Int) {}

    fun t(
        position: Int,
        positionOffset: Float,
    ) {
    }

    /**
     * Migrations are grouped by start version, then sorted by end version in a TreeMap. A later
     * migration with the same pair replaces the earlier one after a warning.
     */
    open fun addMigrations(vararg migrations: Migration) {
        for (migration in migrations) {
            // target must be a LinkedHashMap from start version to a TreeMap keyed by end version;
            // the inner map is created on first use of a start version.
            var targetMap: TreeMap<Int, Migration>? = target.let { it as LinkedHashMap<Int, TreeMap<Int, Migration>> }
                .get(migration.startVersion)
            if (targetMap == null) {
                targetMap = TreeMap<Int, Migration>()
                target.let { it as LinkedHashMap<Int, TreeMap<Int, Migration>> }[migration.startVersion] = targetMap
            }
            if (targetMap.containsKey(migration.endVersion)) {
                Log.w(
                    "ROOM",
                    "Overriding migration ${targetMap.get(migration.endVersion)} with $migration",
                )
            }
            // Example: adding 1→2 twice logs a warning and the second one wins, while 1→3 sits
            // beside it, ordered by end version.
            targetMap.put(migration.endVersion, migration)
        }
    }

    open fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        // target is a Pair whose first list holds the old items and whose second list holds the
        // new ones; the positions index into those lists.
        val oldItem = target.let { it as Pair<List<*>, List<*>> }.first[oldItemPosition]
        val newItem = target.let { it as Pair<List<*>, List<*>> }.second[newItemPosition]
        // Contents match when pin state, account count and icon value all agree. Two nulls match,
        // and exactly one null throws.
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
        val oldItem = target.let { it as Pair<List<*>, List<*>> }.first[oldItemPosition]
        val newItem = target.let { it as Pair<List<*>, List<*>> }.second[newItemPosition]
        return if (oldItem != null && newItem != null) {
            val oldCategory = oldItem as HomeFragment.PasswordCategory
            val newCategory = newItem as HomeFragment.PasswordCategory
            // Identity is the category name ignoring case, so "Work" and "work" are the same item;
            // two nulls match, and a single null does not.
            oldCategory.getName().equals(newCategory.getName(), ignoreCase = true)
        } else oldItem == null && newItem == null
    }

    open fun getChangePayload(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Any? {
        val oldItem = target.let { it as Pair<List<*>, List<*>> }.first[oldItemPosition]
        val newItem = target.let { it as Pair<List<*>, List<*>> }.second[newItemPosition]
        if (oldItem == null || newItem == null) throw AssertionError()
        val oldCategory = oldItem as HomeFragment.PasswordCategory
        val newCategory = newItem as HomeFragment.PasswordCategory
        // Only a pin toggle produces a partial payload. Both items must be non-null here.
        if (oldCategory.isPinned() != newCategory.isPinned()) return "PAYLOAD_PIN_CHANGED"
        return null // Return null for a full rebind
    }

    /**
     * Both sizes are read live from the pair, so replacing target changes what they report.
     */
    open val newListSize: Int
        get() = target.let { it as Pair<List<*>, List<*>> }.second.size

    open val oldListSize: Int
        get() = target.let { it as Pair<List<*>, List<*>> }.first.size
}
