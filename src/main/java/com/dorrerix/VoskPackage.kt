/*
 * Registers one native module, "Vosk", with React Native. getModule builds a VoskModule only for
 * that exact name and returns null for any other. The info provider advertises the same name, so
 * lookups by that name reach getModule.
 */
package com.dorrerix

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class VoskPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return if (name == "Vosk") {
            VoskModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            val name = "Vosk"
            // The flags mean it cannot override an existing module, is created lazily, is not a
            // C++ module, and is a TurboModule.
            map.put(name, ReactModuleInfo(name, name, false, false, false, true))
            map
        }
    }
}
