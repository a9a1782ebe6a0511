/*
 * Gives React Native one KafemBackgroundModule for each React context; it is the only native
 * module that this package registers.
 */
package az.kafem.worker

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class KafemBackgroundPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(KafemBackgroundModule(reactContext))
}
