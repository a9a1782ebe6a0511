// Stand-in for React Native's bridge classes, which need React Native's native libraries. Only
// the members the app calls are here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

class ReactApplicationContext(base: Context) : ContextWrapper(base)

/**
 * Ignores its context, unlike React Native's, which keeps it for getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a module method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
