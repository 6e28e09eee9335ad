/*
 * Stand-ins for React Native's native (C++/JNI) runtime, which cannot load under Robolectric:
 * Robolectric shadows, declared in stubs/resources/robolectric.properties.
 */
package com.melvaza.host

import android.content.Context
import com.facebook.jni.HybridData
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** SoLoader loads no native library: React Native's JNI code never runs here. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation
        fun init(context: Context, mapping: ExternalSoMapping?) {
            NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
                override fun loadLibrary(name: String, flags: Int) = true
                override fun getLibraryPath(name: String): String? = null
                override fun getSoSourcesVersion() = 0
            })
        }

        @JvmStatic @Implementation
        fun loadLibrary(name: String): Boolean = true
    }
}

/** Maps and arrays built by module code are Java-only, as no JNI map can be made here. */
@Implements(className = "com.facebook.react.bridge.Arguments")
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** Hermes is not loaded; the React host is created but never started. */
@Implements(className = "com.facebook.react.runtime.hermes.HermesInstance")
class ShadowHermesInstance {
    companion object {
        @JvmStatic @Implementation
        fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
    }
}

/** The React host's current context is the host stand-in's, as a started host's would be. */
@Implements(className = "com.facebook.react.runtime.ReactHostImpl")
class ShadowReactHostImpl {
    @Implementation
    fun getCurrentReactContext(): ReactContext? = Host.current?.context
}

/** React Native's C++ feature-flag store: the architecture flag reads what the app's override says. */
@Implements(className = "com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop")
class ShadowFeatureFlagsCxxInterop {
    companion object {
        private var provider: ReactNativeFeatureFlagsProvider? = null

        @JvmStatic @Implementation
        fun override(provider: Any) {
            this.provider = provider as ReactNativeFeatureFlagsProvider
        }

        @JvmStatic @Implementation
        fun enableBridgelessArchitecture(): Boolean = provider?.enableBridgelessArchitecture() ?: false
    }
}
