// Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named AndroidKeyStore
// that keeps AES keys in memory, registered by a Robolectric plugin before the app is created.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

private val keys = ConcurrentHashMap<String, SecretKey>()

class AndroidKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AndroidKeyGenerator::class.java.name)
    }
}

class AndroidKeyGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineGenerateKey(): SecretKey {
        val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
        // Keys here are plain SecretKeySpec objects whose bytes can be read back, and the spec's
        // purposes, block modes and paddings are ignored; real Android Keystore keys never expose
        // their material, and the Keystore enforces those restrictions.
        return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}
