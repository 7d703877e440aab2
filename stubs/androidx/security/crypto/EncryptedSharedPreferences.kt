// Stand-in for androidx.security.crypto (Google's registry only), with Tink doing
// the cryptography: keys encrypted deterministically (AES256-SIV), values with
// AES256-GCM, both keysets kept in the file itself, encrypted under the master key.
// The master key is a Tink keyset in a private preferences file, in place of the
// Android Keystore.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.daead.DeterministicAeadConfig

import java.util.Base64

/**
 * Only strings, removal and apply are offered here, and the class is not a SharedPreferences. The
 * AndroidX class implements SharedPreferences with every value type and commit.
 */
class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    private val fileName: String,
    private val keyCipher: DeterministicAead,
    private val valueCipher: Aead,
) {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    fun getString(key: String, defValue: String?): String? {
        val stored = prefs.getString(encryptKey(key), null) ?: return defValue
        return String(valueCipher.decrypt(Base64.getDecoder().decode(stored), key.toByteArray()))
    }

    fun edit() = Editor()

    inner class Editor {
        private val editor = prefs.edit()

        fun putString(key: String, value: String): Editor {
            val sealed = valueCipher.encrypt(value.toByteArray(), key.toByteArray())
            editor.putString(encryptKey(key), Base64.getEncoder().encodeToString(sealed))
            return this
        }

        fun remove(key: String): Editor {
            editor.remove(encryptKey(key))
            return this
        }

        fun apply() = editor.apply()
    }

    private fun encryptKey(key: String) =
        Base64.getEncoder().encodeToString(keyCipher.encryptDeterministically(key.toByteArray(), fileName.toByteArray()))

    companion object {
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            keyScheme: PrefKeyEncryptionScheme,
            valueScheme: PrefValueEncryptionScheme,
        ): EncryptedSharedPreferences {
            DeterministicAeadConfig.register()
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            val config = RegistryConfiguration.get()
            return EncryptedSharedPreferences(
                prefs,
                fileName,
                storedKeyset(prefs, keyScheme.name, masterKey.aead).getPrimitive(config, DeterministicAead::class.java),
                storedKeyset(prefs, valueScheme.name, masterKey.aead).getPrimitive(config, Aead::class.java),
            )
        }
    }
}

/** The keyset kept under [scheme] in [prefs], made on first use; sealed under [master] where one is given. */
private fun storedKeyset(prefs: SharedPreferences, scheme: String, master: Aead?): KeysetHandle {
    val config = RegistryConfiguration.get()
    val access = InsecureSecretKeyAccess.get()
    val ad = scheme.toByteArray()
    prefs.getString(scheme, null)?.let {
        return if (master == null) {
            TinkJsonProtoKeysetFormat.parseKeyset(it, config, access)
        } else {
            TinkJsonProtoKeysetFormat.parseEncryptedKeyset(it, master, ad, config)
        }
    }
    val keyset = KeysetHandle.generateNew(KeyTemplates.get(scheme).toParameters(), config)
    val json = if (master == null) {
        TinkJsonProtoKeysetFormat.serializeKeyset(keyset, config, access)
    } else {
        TinkJsonProtoKeysetFormat.serializeEncryptedKeyset(keyset, master, ad, config)
    }
    prefs.edit().putString(scheme, json).commit()
    return keyset
}

class MasterKey private constructor(internal val aead: Aead) {
    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        private val app = context.applicationContext
        private var scheme = KeyScheme.AES256_GCM

        fun setKeyScheme(scheme: KeyScheme) = apply { this.scheme = scheme }

        /**
         * build needs no prior setKeyScheme here, because AES256_GCM is the default. AndroidX's
         * MasterKey.Builder.build throws when neither a key scheme nor a key spec was set.
         */
        fun build(): MasterKey {
            AeadConfig.register()
            val keystore = app.getSharedPreferences(KEYSTORE_FILE, Context.MODE_PRIVATE)
            return MasterKey(storedKeyset(keystore, scheme.name, null).getPrimitive(RegistryConfiguration.get(), Aead::class.java))
        }
    }

    private companion object {
        const val KEYSTORE_FILE = "androidx_security_crypto_master_key"
    }
}
