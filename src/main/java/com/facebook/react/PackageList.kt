package com.facebook.react

import android.app.Application
import app.reflection.nativemodule.ReflectionPackage
import com.facebook.react.shell.MainReactPackage

/**
 * The package list that React Native's Gradle plugin generates in a real app build: the core
 * package and the autolinked native-module packages.
 */
class PackageList(private val application: Application) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage(), ReflectionPackage())
}
