/*
 * Keeps one day-scoped text log in the app's private files, switched on by a flag stored in shared
 * preferences, and also stores two other flags. writeLog checks that flag, then compares today's
 * yyyyMMdd stamp with the stored last-day stamp to decide whether to append to the file or start
 * it over. On a new day it saves the stamp, so later writes that day append. readLog and clearLog
 * use the same file name. Each file operation runs inside Try, so a failure is logged and turned
 * into a return value instead of thrown.
 */
package akme

import android.content.Context
import arrow.core.Try
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Header timestamp in day/month/year hour:minute:second form. Locale.ROOT keeps the layout and
 * digits independent of the device language.
 */
private val dateTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT)
/**
 * Compact day stamp. Whether it equals the stored stamp is all that decides whether writeLog
 * appends or truncates.
 */
private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.ROOT)

/**
 * Formats the receiver, not the current time; callers pass Date() to get today.
 */
fun Date.nowDay(): String = dayFormat.format(this)

/**
 * Defaults to false, so logging stays off until setWriteLogsPermission(true) is called.
 */
fun Context.checkWriteLogsPermission(): Boolean =
        getSharedPreferences("com.bramerex.write_logs", Context.MODE_PRIVATE)
                .getBoolean("write_logs", false)

/**
 * apply() writes to disk asynchronously, but the in-memory preferences update at once, so an
 * immediate checkWriteLogsPermission sees the new value.
 */
fun Context.setWriteLogsPermission(log: Boolean) {
    getSharedPreferences("com.bramerex.write_logs", Context.MODE_PRIVATE)
            .edit().putBoolean("write_logs", log).apply()
}

/**
 * Kept in its own preferences file and defaults to false.
 */
fun Context.checkStethoPermission(): Boolean =
        getSharedPreferences("com.bramerex.stetho", Context.MODE_PRIVATE)
                .getBoolean("stetho", false)

fun Context.setStethoPermission(stetho: Boolean) {
    getSharedPreferences("com.bramerex.stetho", Context.MODE_PRIVATE)
            .edit().putBoolean("stetho", stetho).apply()
}

/**
 * Returns an empty string until setLastDayLog has run once, so the very first write truncates the
 * file.
 */
fun Context.getLastDayLog(): String =
        getSharedPreferences("com.bramerex.last_day_log", Context.MODE_PRIVATE)
                .getString("last_day_log", "") ?: ""

fun Context.setLastDayLog() {
    getSharedPreferences("com.bramerex.last_day_log", Context.MODE_PRIVATE)
            .edit().putString("last_day_log", Date().nowDay()).apply()
}

/**
 * Returns true when the write succeeded or was skipped because the flag is off, and false only
 * when an exception was thrown. Both non-failing cases also echo the data to debug logging.
 */
fun Context.writeLog(data: String, title: String? = null): Boolean =
        Try {
            if (checkWriteLogsPermission()) {
                // Each entry is a header line with the title (T when null) and the timestamp, then
                // the data, then a blank line.
                val textToWrite = "==== ${title ?: "T"} ==== ${dateTimeFormat.format(Date())}\n$data\n\n"
                // The log file is started over on the first write of each day
                val fileOutputStream = openFileOutput("bramerex.log",
                        if (Date().nowDay() == getLastDayLog()) Context.MODE_APPEND else Context.MODE_PRIVATE)
                OutputStreamWriter(fileOutputStream).use { outputStreamWriter ->
                    if (Date().nowDay() == getLastDayLog()) {
                        // Same day: the file was opened in append mode, so the entry goes after
                        // the existing ones.
                        outputStreamWriter.append(textToWrite)
                    } else {
                        // New day: MODE_PRIVATE opened the file truncated. The stamp is saved
                        // before writing so the next call that day appends.
                        setLastDayLog()
                        outputStreamWriter.write(textToWrite)
                    }
                    // Closing flushes the writer's buffer to the file. Without it, the text may never
                    // reach disk. use closes the writer even when a write throws.
                }
            }
        }.fold(
                {
                    "Error writing log".logE(it, "LAUNCHERKIDS_ALARM")
                    false
                },
                {
                    data.logD("LAUNCHERKIDS_ALARM")
                    true
                }
        )

/**
 * Returns the whole file as text. On failure, such as when no log file exists yet, it returns the
 * exception message instead, so content and error share one String result.
 */
fun Context.readLog(): String {
    return Try {
        val inputStream = openFileInput("bramerex.log")
        val content = inputStream.bufferedReader().use {
            it.readText()
        }
        inputStream.close()
        content
    }.fold(
            {
                "Error reading log".logE(it)
                it.message ?: "Error reading log"
            },
            {
                it
            }
    )
}

/**
 * Opening with MODE_PRIVATE already truncates the file to zero length. The last-day stamp is left
 * unchanged, so later writes that day append to the now empty file.
 */
fun Context.clearLog() {
    Try {
        val outputStream = openFileOutput("bramerex.log", Context.MODE_PRIVATE)
        val outputStreamWriter = OutputStreamWriter(outputStream)
        outputStreamWriter.write("")
        outputStreamWriter.close()
    }.fold(
            {
                "Error reading log".logE(it)
            },
            {
            }
    )
}

/**
 * Called as Akme.logException. Sends only the message, not the stack trace, as a Crashlytics log
 * line, and swallows any failure of that call.
 */
fun Akme.Companion.logException(ex: Throwable) {
    try {
        FirebaseCrashlytics.getInstance().log("E/TAG: ${ex.message ?: "error"}")
    } catch (ignored: Throwable) {
    }
}
