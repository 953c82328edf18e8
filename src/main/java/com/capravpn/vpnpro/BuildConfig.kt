package com.capravpn.vpnpro

object BuildConfig {
    const val APPLICATION_ID = "com.capravpn.vpnpro"
    const val FLAVOR = "capravpn"
}
