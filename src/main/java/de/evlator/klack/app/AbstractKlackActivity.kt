/*
 * Asks the user, at most three times, to allow exact alarms, but only when notifications are
 * already allowed and exact alarms are not. The companion method works on the current context only
 * if it is an Activity; otherwise it does nothing. It keeps the count of requests in the private
 * shared preferences file "activity". The dialog's positive button opens the system settings page
 * for this app.
 */
package de.evlator.klack.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import de.evlator.app.ContextProvider
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.app.AbstractEPGActivity
import evlator.klack.base.R

abstract class AbstractKlackActivity : AbstractEPGActivity() {

    companion object {

        /**
         * JvmStatic lets Java callers use it as a static method on AbstractKlackActivity.
         */
        @JvmStatic
        fun checkScheduleExactAlarmPermission() {
            (ContextProvider.getContext() as? Activity)?.also { activity ->
                val prefsName = "activity"
                val prefsKeyCount = "prop_schedule_exact_alarm_requested"
                // The check is count < maxCount, so stored counts 0, 1 and 2 let the dialog show;
                // after the third showing the stored value is 3 and it never shows again.
                val maxCount = 3

                // Prüfe, ob Notifications genehmigt sind …
                val notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                // … und ist das Setzen von exakten Alarmen genehmigt?
                val exactAlarms = when {
                    // Below API 31 (S) exact alarms need no user grant and canScheduleExactAlarms
                    // does not exist, so they count as granted; the !! assumes the AlarmManager
                    // service is always available.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> true
                    else -> ContextCompat.getSystemService(
                        activity,
                        AlarmManager::class.java
                    )!!.canScheduleExactAlarms()
                }

                // Merke, wie oft das schon nachgefragt wurde
                val prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // The key is missing on the first call, so the count starts at 0.
                val count = prefs.getInt(prefsKeyCount, 0)

                // Nur wenn Notifications genehmigt, exakte Alarme nicht genehmigt - und weniger als 3 mal nachgefragt, frage nach …
                if (notifications && !exactAlarms && count < maxCount) {
                    // Ermittle welcher Text zum Einsatz kommt
                    val msg = if (AbstractApplication.isTabletApp(ContextProvider.getAnyContext()))
                        "Bitte erlaube <b>KLACK</b>, auf deinen Wecker zuzugreifen, damit wir dich rechtzeitig an gemerkte Sendungen erinnern können."
                    else
                        "Bitte erlaube <b>KLACK</b>, auf deinen<br />Wecker zuzugreifen, damit wir dich<br />rechtzeitig an gemerkte Sendungen<br />erinnern können."

                    // The counter is raised right after show(), whichever button the user later
                    // presses, so dismissing the dialog also uses up one of the three tries.
                    AlertDialog.Builder(
                        ContextThemeWrapper(
                            activity,
                            R.style.AppTheme_Dialog_Alert
                        )
                    )
                        .setPositiveButton(activity.getString(R.string.permission_schedule_exact_alarm_btn_yes)) { dlg, _ ->
                            dlg.dismiss()
                            // Damit kann man die Einstellungen für "Exakte Alarme" erreichen
                            val intent = Intent().also {
                                it.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                // The "package:" URI points the settings screen at this app's own
                                // entry instead of a list of all apps.
                                it.data = Uri.parse("package:${activity.packageName}")
                            }
                            activity.startActivity(intent)
                        }
                        .setNegativeButton(activity.getString(R.string.permission_schedule_exact_alarm_btn_no), null).setMessage(Html.fromHtml(msg))
                        .setTitle(activity.getString(R.string.permission_schedule_exact_alarm_title))
                        .show()

                    // und dem Wert um 1 erhöhen
                    activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                        .putInt(prefsKeyCount, count + 1).apply()
                }
            }
        }

    }

}
