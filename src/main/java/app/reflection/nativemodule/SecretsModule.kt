/*
 * Stores string secrets in encrypted shared preferences and exposes set, get and delete to
 * JavaScript under the name "ReflectionSecrets". The encrypted store is opened once, on first use,
 * and all three methods go through it.
 */
package app.reflection.nativemodule

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Secure storage for provider keys and secrets, backed by AndroidX security-crypto
 * EncryptedSharedPreferences (AES256-GCM, key material in the Android Keystore).
 */
class SecretsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ReflectionSecrets"

    /**
     * Lazy, so the Keystore master key is fetched or created on the first secret call, not when
     * the module is built.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "reflection_secrets",
            masterKey,
            reactContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    @ReactMethod
    fun setSecret(key: String, value: String, promise: Promise) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the promise resolves before the write is on disk.
        prefs.edit().putString(key, value).apply()
        promise.resolve(true)
    }

    @ReactMethod
    fun getSecret(key: String, promise: Promise) {
        // A key that was never set, or was deleted, resolves to null.
        promise.resolve(prefs.getString(key, null))
    }

    @ReactMethod
    fun deleteSecret(key: String, promise: Promise) {
        // Removing a key that is not there still resolves true.
        prefs.edit().remove(key).apply()
        promise.resolve(true)
    }
}
