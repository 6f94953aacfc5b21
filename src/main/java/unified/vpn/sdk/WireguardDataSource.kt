package unified.vpn.sdk

/**
 * Called on a background worker thread, so implementations may block on the network.
 */
interface WireguardDataSource {
    /** Blocks until the session ping is done; throws when it fails. */
    fun ping(credentials: VpnServiceCredentials, config: WireguardConnectConfig)
}
