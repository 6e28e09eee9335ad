/*
 * Registers UsageAnalyticsModule with React Native. The info provider advertises one module named
 * UsageAnalytics, and getModule builds it only when that exact name is requested and returns null
 * for any other name.
 */
package com.melvaza.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class UsageAnalyticsPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == "UsageAnalytics") UsageAnalyticsModule(reactContext) else null
  }

  /**
   * The module cannot replace one of the same name, is created on demand rather than at startup,
   * and is neither a C++ nor a Turbo module.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      "UsageAnalytics" to
        ReactModuleInfo(
          "UsageAnalytics",
          "UsageAnalyticsModule",
          /* canOverrideExistingModule = */ false,
          /* needsEagerInit = */ false,
          /* isCxxModule = */ false,
          /* isTurboModule = */ false,
        ),
    )
  }
}
