/*
 * Starts the React Native app: onCreate initialises the base Application and then loads React
 * Native, while the host is built from the generated package list with the analytics package
 * appended.
 */
package com.melvaza.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  /**
   * The host and its package list are built once, on first access, so applicationContext is ready
   * by then.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Usage analytics is registered explicitly alongside the
          // generated package list.
          add(UsageAnalyticsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
