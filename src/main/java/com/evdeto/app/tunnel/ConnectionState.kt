/*
 * Tunnel lifecycle states; the network monitor reconnects only from CONNECTED or ERROR.
 */
package com.evdeto.app.tunnel

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
