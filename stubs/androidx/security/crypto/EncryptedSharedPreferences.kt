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
            fun keyset(scheme: String): KeysetHandle {
                val entry = "__keyset_$scheme"
                prefs.getString(entry, null)?.let {
                    return TinkJsonProtoKeysetFormat.parseEncryptedKeyset(it, masterKey.aead, fileName.toByteArray(), config)
                }
                val keyset = KeysetHandle.generateNew(KeyTemplates.get(scheme).toParameters(), config)
                val sealed = TinkJsonProtoKeysetFormat.serializeEncryptedKeyset(keyset, masterKey.aead, fileName.toByteArray(), config)
                prefs.edit().putString(entry, sealed).commit()
                return keyset
            }
            return EncryptedSharedPreferences(
                prefs,
                fileName,
                keyset(keyScheme.name).getPrimitive(config, DeterministicAead::class.java),
                keyset(valueScheme.name).getPrimitive(config, Aead::class.java),
            )
        }
    }
}

class MasterKey private constructor(internal val aead: Aead) {
    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        private val app = context.applicationContext
        private var scheme = KeyScheme.AES256_GCM

        fun setKeyScheme(scheme: KeyScheme) = apply { this.scheme = scheme }

        fun build(): MasterKey {
            AeadConfig.register()
            val keystore = app.getSharedPreferences(KEYSTORE_FILE, Context.MODE_PRIVATE)
            val config = RegistryConfiguration.get()
            val stored = keystore.getString(scheme.name, null)
            val keyset = if (stored != null) {
                TinkJsonProtoKeysetFormat.parseKeyset(stored, config, InsecureSecretKeyAccess.get())
            } else {
                KeysetHandle.generateNew(KeyTemplates.get(scheme.name).toParameters(), config).also {
                    val json = TinkJsonProtoKeysetFormat.serializeKeyset(it, config, InsecureSecretKeyAccess.get())
                    keystore.edit().putString(scheme.name, json).commit()
                }
            }
            return MasterKey(keyset.getPrimitive(config, Aead::class.java))
        }
    }

    private companion object {
        const val KEYSTORE_FILE = "androidx_security_crypto_master_key"
    }
}
