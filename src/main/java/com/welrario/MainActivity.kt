/*
 * Hosts the React Native root component "WelraRio" and turns on Fabric only when the
 * new-architecture entry point reports it enabled.
 */
package com.welrario

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Must match the name the JS bundle registers with AppRegistry.
   */
  override fun getMainComponentName(): String = "WelraRio"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
