/*
 * Exposes Firebase Analytics to JavaScript. Each bridge method either toggles collection or fills
 * a Bundle with string parameters and logs one event, then resolves the promise with true. No
 * state is kept between calls, since each call gets the analytics instance through the getter, so
 * JavaScript may call the methods in any order.
 */
package com.melvaza.app

import android.os.Bundle
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Native bridge for Firebase Analytics usage collection. This module is
 * registered explicitly via UsageAnalyticsPackage in MainApplication.
 */
class UsageAnalyticsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript looks the module up by this name, and it must match the name UsageAnalyticsPackage
   * checks in getModule.
   */
  override fun getName(): String = "UsageAnalytics"

  private val analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(reactContext)

  @ReactMethod
  fun setCollectionEnabled(enabled: Boolean, promise: Promise) {
    analytics.setAnalyticsCollectionEnabled(enabled)
    // Resolves with true once the call returns, and no method here rejects its promise.
    promise.resolve(true)
  }

  @ReactMethod
  fun logScreen(name: String, promise: Promise) {
    val bundle = Bundle().apply {
      putString(FirebaseAnalytics.Param.SCREEN_NAME, name)
      // The screen name is also used as the screen class, so both parameters carry the same
      // string.
      putString(FirebaseAnalytics.Param.SCREEN_CLASS, name)
    }
    analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    promise.resolve(true)
  }

  @ReactMethod
  fun logModel(model: String, kind: String, promise: Promise) {
    val bundle = Bundle().apply {
      putString("model_id", model)
      putString("model_kind", kind)
    }
    analytics.logEvent("model_used", bundle)
    promise.resolve(true)
  }

  @ReactMethod
  fun logError(context: String, code: String, promise: Promise) {
    val bundle = Bundle().apply {
      // take(100) keeps at most the first 100 characters, so a 250-character context is logged as
      // its first 100 and shorter strings pass unchanged.
      putString("error_context", context.take(100))
      putString("error_code", code.take(100))
    }
    analytics.logEvent("app_error", bundle)
    promise.resolve(true)
  }
}
