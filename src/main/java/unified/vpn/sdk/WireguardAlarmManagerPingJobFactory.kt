/*
 * Builds a ping job and wraps it so that alarm broadcasts, rather than a plain timer, drive its
 * repeated runs.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("GodObject")
class WireguardAlarmManagerPingJobFactory : WireguardPingJobFactory() {
    override fun startPingJob(
        context: Context,
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener
    ): PingJob {
        val pingJob = createPingJob(wireguardDataSource, credentials, connectResponse, stateListener)
        // The wrapper starts scheduling as soon as it is constructed. It uses the initial delay
        // first and the interval after each finished ping.
        return WireguardPingAlarmJob(context, pingJob, connectResponse.pingIntervalSeconds,
            connectResponse.pingInitialDelaySeconds)
    }
}
