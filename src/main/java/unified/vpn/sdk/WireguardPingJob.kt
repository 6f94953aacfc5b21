/*
 * Runs session pings one at a time on the job's own single-thread executor, sends any exception to
 * the state listener, then calls the finished callback. Cancel shuts the executor down and
 * interrupts a running ping. Cancel and the callback check both lock the job, so onFinished never
 * runs after cancel has returned.
 */
package unified.vpn.sdk

import java.util.concurrent.Executors

class WireguardPingJob(
    private val wireguardDataSource: WireguardDataSource,
    private val credentials: VpnServiceCredentials,
    private val connectResponse: WireguardConnectConfig,
    private val stateListener: VpnStateListener
) : PingJob {

    // The ping blocks on the network, which the main thread may not use.
    private val executor = Executors.newSingleThreadExecutor()
    private var onFinished: () -> Unit = {}

    fun setOnFinished(onFinished: () -> Unit) {
        this.onFinished = onFinished
    }

    fun execute() {
        if (executor.isShutdown) return
        executor.execute {
            try {
                wireguardDataSource.ping(credentials, connectResponse)
            } catch (e: Exception) {
                stateListener.vpnError(e)
            }
            synchronized(this) { if (!executor.isShutdown) onFinished() }
        }
    }

    @Synchronized
    override fun cancel() {
        executor.shutdownNow()
    }
}
