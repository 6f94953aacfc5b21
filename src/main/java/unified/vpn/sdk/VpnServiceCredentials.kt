/*
 * Memberless marker type for the credentials passed to the session ping.
 */
package unified.vpn.sdk

interface VpnServiceCredentials
