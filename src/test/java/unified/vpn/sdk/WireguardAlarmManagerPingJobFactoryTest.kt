/*
 * Robolectric tests checking that a started job registers itself as a receiver, sets an RTC_WAKEUP
 * alarm for the initial delay, pings off the main thread when the update broadcast arrives, then
 * sets an alarm for the interval, sends failures to the listener, and on cancel unregisters and
 * stops scheduling. Ping records and errors share one queue, so each test can wait for them in
 * order.
 */
package unified.vpn.sdk

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.*

@RunWith(RobolectricTestRunner::class)
class WireguardAlarmManagerPingJobFactoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val config = WireguardConnectConfig(60, 5)
    private val credentials = object : VpnServiceCredentials {}
    private val pings = LinkedBlockingQueue<Any>()
    private var onPing: () -> Unit = {}
    // Wall-clock lower bound for every alarm time checked below.
    private val start = System.currentTimeMillis()
    private val mainThread = Thread.currentThread()

    private fun startJob() = WireguardAlarmManagerPingJobFactory().startPingJob(context,
        object : WireguardDataSource {
            override fun ping(credentials: VpnServiceCredentials, config: WireguardConnectConfig) {
                // The last element records whether the ping ran on the test thread, and false is
                // expected.
                pings.put(listOf(credentials, config, Thread.currentThread() === mainThread))
                onPing()
            }
        }, credentials, config,
        object : VpnStateListener {
            override fun vpnError(e: Exception) = pings.put(e)
        })

    private fun deliverAlarm() {
        // Sends the update action scoped to this package, then idles the main looper so the
        // receiver runs before returning.
        context.sendBroadcast(Intent(context.packageName + ".wireguard.update").setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertAlarmIn(seconds: Int, tries: Int = 300) {
        var left = tries
        // The interval alarm is set after the background ping, so wait up to tries × 10 ms for an
        // alarm later than start + 30 s.
        while (alarms.peekNextScheduledAlarm()!!.triggerAtMs < start + 30000 && left-- > 0) Thread.sleep(10)
        // Passes when the trigger minus the delay falls between start and now. For example, with
        // start 1000 ms and a 60 s delay, a trigger at 61500 gives 1500, which is in range.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs - seconds * 1000 in start..System.currentTimeMillis())
    }

    private fun registered(job: PingJob) = shadowOf(context).registeredReceivers.any { it.broadcastReceiver === job }

    @Test
    fun startRegistersAndSetsExactInitialAlarmWithoutPinging() {
        assertTrue(registered(startJob()))
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm()!!.type)
        // With tries 0 there is no waiting, because the initial alarm must already be set when
        // startJob returns.
        assertAlarmIn(5, 0)
        assertNull(pings.poll(100, MILLISECONDS))
    }

    @Test
    fun alarmPingsOnceInBackgroundThenSetsIntervalAlarm() {
        startJob()
        deliverAlarm()
        assertEquals(listOf(credentials, config, false), pings.poll(5, SECONDS))
        assertAlarmIn(60)
        assertNull(pings.poll(100, MILLISECONDS))
    }

    @Test
    fun failedPingGoesToListenerAndStillSetsIntervalAlarm() {
        val failure = IllegalStateException()
        onPing = { throw failure }
        startJob()
        deliverAlarm()
        // The ping record arrives first, then the exception.
        pings.poll(5, SECONDS)
        assertSame(failure, pings.poll(5, SECONDS))
        assertAlarmIn(60)
    }

    @Test
    fun cancelUnregistersAndStopsPingUnderWay() {
        onPing = { Thread.sleep(200) }
        val job = startJob()
        deliverAlarm()
        pings.poll(5, SECONDS)
        // Cancels while the 200 ms ping sleeps; the second call checks that repeating cancel does
        // not throw.
        job.cancel()
        job.cancel()
        assertFalse(registered(job))
        pings.clear()
        deliverAlarm()
        assertNull(pings.poll(100, MILLISECONDS))
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
