package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** Start glue that React Native's Gradle plugin generates in a real app build. */
object ReactNativeApplicationEntryPoint {
    /** Initialises SoLoader and loads the new-architecture entry point. */
    @JvmStatic
    fun loadReactNative(context: Context) {
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
