/*
 * Drives a WireguardPingJob from wake-up alarms. Construction registers this object as a receiver
 * for a package-scoped action, then sets the first alarm after the initial delay. Each alarm
 * broadcast runs the job in onReceive, and the job's finish callback sets the next alarm one
 * interval later, so pings chain one at a time rather than at a fixed rate. cancel tears down the
 * receiver, the job and any pending alarm.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import java.util.concurrent.TimeUnit

class WireguardPingAlarmJob(
    private val context: Context,
    private val pingJob: WireguardPingJob,
    pingIntervalSeconds: Int,
    pingInitialDelaySeconds: Int
) : BroadcastReceiver(), PingJob {

    companion object {
        private val LOGGER = Logger.create("WireguardPingAlarmJob")
    }

    private val alarmManager: AlarmManager

    init {
        LOGGER.info("Schedule session ping with ttl: %d", pingIntervalSeconds)
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The receiver is registered before the first alarm is set, so it is already in place when
        // that broadcast arrives.
        init()
        // Each finished ping schedules the next alarm.
        pingJob.setOnFinished { scheduleNext(pingIntervalSeconds) }
        scheduleNext(pingInitialDelaySeconds)
    }

    private fun init() {
        val filter = IntentFilter()
        filter.addAction(getAction(context))
        BroadcastReceiverCompat.register(
            this.context,
            this,
            filter,
            false
        )
    }

    fun scheduleNext(delaySeconds: Int) {
        LOGGER.info("schedule next session ping in: %d seconds", delaySeconds)
        scheduleNext(delaySeconds.toLong(), pendingIntent(context))
    }

    private fun scheduleNext(delay: Long, pendingIntent: PendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Trigger time is wall-clock based: a 30-second delay fires at currentTimeMillis plus
            // 30000 ms, and RTC_WAKEUP wakes the device for it.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay),
                pendingIntent
            )
        } else {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay),
                pendingIntent
            )
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(getAction(context))
        intent.setPackage(context.packageName)
        // Request code 0 and an identical intent give the same PendingIntent on each call, so a
        // new alarm replaces the pending one and cancel can match it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    private fun getAction(context: Context): String {
        return context.packageName + ".wireguard.update"
    }

    override fun onReceive(context: Context, intent: Intent) {
        pingJob.execute()
    }

    override fun cancel() {
        LOGGER.info("Stop pinger")
        try {
            context.unregisterReceiver(this)
        } catch (e: Throwable) {
            LOGGER.error(e)
        }
        pingJob.cancel()
        alarmManager.cancel(pendingIntent(context))
    }
}
