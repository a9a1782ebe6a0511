/*
 * Exposes start, setAppActive and stop to JavaScript and drives the alert service through the
 * preferences it reads. start stores the token and marks the app active, which keeps the service
 * idle until setAppActive(false) or task removal; stop clears every stored value and stops the
 * service.
 */
package az.kafem.worker

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class KafemBackgroundModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "KafemBackgroundAlerts"

  @ReactMethod
  fun start(token: String) {
    val preferences = context.getSharedPreferences(KafemAlertService.PREFERENCES, Context.MODE_PRIVATE)
    val previousToken = preferences.getString(KafemAlertService.TOKEN, null)
    preferences.edit()
      .putString(KafemAlertService.TOKEN, token)
      .putBoolean(KafemAlertService.APP_ACTIVE, true)
      .apply()
    // A changed token drops the seen keys and resets initialized, so the next successful poll only
    // records a baseline for the new token instead of notifying every pending alert.
    if (previousToken != token) {
      preferences.edit()
        .remove(KafemAlertService.SEEN_KEYS)
        .putBoolean(KafemAlertService.INITIALIZED, false)
        .apply()
    }
    val service = Intent(context, KafemAlertService::class.java)
      .putExtra(KafemAlertService.TOKEN, token)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(service)
    } else {
      context.startService(service)
    }
  }

  @ReactMethod
  fun setAppActive(active: Boolean) {
    context.getSharedPreferences(KafemAlertService.PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(KafemAlertService.APP_ACTIVE, active)
      .apply()
  }

  @ReactMethod
  fun stop() {
    context.getSharedPreferences(KafemAlertService.PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
    context.stopService(Intent(context, KafemAlertService::class.java))
  }
}
