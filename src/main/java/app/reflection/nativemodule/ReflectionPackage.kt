/*
 * Lists the app's native modules for React Native and adds no views.
 */
package app.reflection.nativemodule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the Reflection native modules with React Native. */
class ReflectionPackage : ReactPackage {
    /**
     * A new instance of each of the six modules is built for every React context passed in.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            SecretsModule(reactContext),
            AudioWriterModule(reactContext),
            KeepAliveModule(reactContext),
            CaptureModule(reactContext),
            WhisperModule(reactContext),
            LocalAiModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
