/*
 * Holds the build flavor's name as a compile-time constant.
 */
package com.capravpn.vpnpro

object BuildConfig {
    const val FLAVOR = "capravpn"
}
