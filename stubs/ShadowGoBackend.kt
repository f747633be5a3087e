// Stand-in for the VPN device: the tunnel library's native wg-go is Android-only and the OS
// VpnService never starts under Robolectric, so GoBackend's constructor and setState are replaced.
package stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {}

    /**
     * Brings the tunnel to the new state at once and tells it, as the device would; while
     * [failures] lasts, the device refuses instead.
     */
    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (failures-- > 0) throw BackendException(BackendException.Reason.UNABLE_TO_START_VPN)
        tunnel.onStateChange(state)
        return state
    }

    companion object { var failures = 0 }
}
