/*
 * Ping timing in seconds: the repeat interval and the delay before the first ping.
 */
package unified.vpn.sdk

class WireguardConnectConfig(val pingIntervalSeconds: Int, val pingInitialDelaySeconds: Int)
