/*
 * Callback that receives exceptions, such as a failed session ping.
 */
package unified.vpn.sdk

interface VpnStateListener {
    fun vpnError(e: Exception)
}
