/*
 * Sets up the app's React host: the package list plus PowerButtonPackage goes to the default host,
 * built lazily on first access, after onCreate loads React Native.
 */
package com.welrario

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
      getDefaultReactHost(applicationContext, PackageList(this).packages.apply {
          // PackageList holds only the autolinked packages, so the app's own package is appended
          // here.
          add(PowerButtonPackage())
      })
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
