package bus

import com.selrabex.jimbo2023.app.dto.LocationModel

/** A server was chosen: the location and the index of the server in it. */
class PassServerData(val location: LocationModel, val serverIndex: Int)

/** The running proxy is to stop before another server is used. */
class StopProxyService
