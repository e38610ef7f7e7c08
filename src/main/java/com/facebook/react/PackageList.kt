package com.facebook.react

import android.app.Application
import com.dorrerix.VoskPackage
import com.facebook.react.shell.MainReactPackage

/** The autolinked packages, as React Native's Gradle plugin generates them on a device build. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(), VoskPackage())
}
