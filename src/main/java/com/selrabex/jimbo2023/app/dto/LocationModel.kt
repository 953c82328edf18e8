package com.selrabex.jimbo2023.app.dto

/** A location with its flag and its servers; each server's address is its share link. */
data class LocationModel(val name: String, val flagUrl: String, val servers: List<Server>) {
    /**
     * ServerActivity stores address as SELECTED_SERVER, and the VPN service parses it as a URI
     * that needs both a host and a port.
     */
    data class Server(val name: String, val address: String)
}
