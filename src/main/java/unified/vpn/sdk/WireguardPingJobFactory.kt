/*
 * Base for ping job factories: subclasses implement startPingJob to return a started PingJob, and
 * can build the executor-backed WireguardPingJob through createPingJob.
 */
package unified.vpn.sdk

import android.content.Context

abstract class WireguardPingJobFactory {
    abstract fun startPingJob(
        context: Context,
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener
    ): PingJob

    protected fun createPingJob(
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener
    ): WireguardPingJob = WireguardPingJob(wireguardDataSource, credentials, connectResponse, stateListener)
}
