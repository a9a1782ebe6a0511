// Stand-in for React Native's application and host classes: React Native's Android library needs
// its native libraries and a JavaScript engine, which a JVM lacks. Only the members the app calls
// are here; the host makes the native modules that JavaScript would reach by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The autolinked packages; none are linked here. */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf()
}

class ReactHost(private val context: Context, val packages: List<ReactPackage>) {
  private var modules: List<NativeModule>? = null

  /** Makes one context of the application and the native modules of every package, once. */
  fun start() {
    if (modules != null) return
    val reactContext = ReactApplicationContext(context)
    modules = packages.flatMap { it.createNativeModules(reactContext) }
  }

  /** The module that JavaScript reaches as NativeModules[name], once started. */
  fun getNativeModule(name: String): NativeModule? = modules?.firstOrNull { it.getName() == name }
}

open class ReactActivityDelegate(private val activity: Activity, open val mainComponentName: String?) {
  /**
   * React Native's delegate also creates the root view and loads the JavaScript component named by
   * mainComponentName; this one only starts the host.
   */
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start()
  }
}

object ReactNativeApplicationEntryPoint {
  /** The application React Native was loaded for. */
  var loadedFor: Context? = null

  fun loadReactNative(context: Context) {
    loadedFor = context
  }
}
