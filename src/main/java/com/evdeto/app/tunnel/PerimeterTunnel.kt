package com.evdeto.app.tunnel

import com.wireguard.android.backend.Tunnel

/**
 * Tunnel interface implementation for the WireGuard Android backend.
 *
 * Forwards WireGuard's state changes to an optional callback.
 */
class PerimeterTunnel(
    private val onStateChanged: ((Tunnel.State) -> Unit)? = null,
) : Tunnel {

    /**
     * The name stays fixed, so every instance reports the same tunnel name.
     */
    override fun getName(): String = "perimeter"

    /**
     * With no callback given, state changes are ignored.
     */
    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged?.invoke(newState)
    }
}
