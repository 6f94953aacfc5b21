/*
 * Handle for a running ping task that can be stopped through cancel.
 */
package unified.vpn.sdk

interface PingJob {
    fun cancel()
}
