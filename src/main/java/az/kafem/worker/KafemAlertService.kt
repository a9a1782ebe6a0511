/*
 * Runs a foreground service that, while the app is flagged inactive, fetches the workspace
 * endpoint and raises a high-priority notification for every new waiter call, ready order or new
 * station ticket. Its state lives in the shared preferences named by PREFERENCES, which
 * KafemBackgroundModule also writes: the token, the app-active flag, the alert keys already seen
 * and whether a baseline fetch was made. onStartCommand starts the poll loop, and poll notifies
 * only keys absent from the stored set. A 401 response or a missing token stops the service.
 */
package az.kafem.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class KafemAlertService : Service() {
  /**
   * Null before the first start command and after onDestroy; its single thread runs every poll, so
   * polls never overlap.
   */
  private var executor: ScheduledExecutorService? = null
  /**
   * incrementAndGet makes the first alert id 2101 and gives each alert its own id, so none
   * replaces another; a recreated service starts again at 2101.
   */
  private val nextNotificationId = AtomicInteger(2100)

  private data class AlertItem(val key: String, val title: String, val body: String)

  override fun onCreate() {
    super.onCreate()
    createChannels()
    val notification = NotificationCompat.Builder(this, SERVICE_CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Orderdesk.example bildiriş xidməti")
      .setContentText("Masa çağırışları və sifarişlər izlənir")
      .setContentIntent(openAppIntent())
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()
    // startForeground runs in onCreate, right after the module's startForegroundService call; the
    // overload taking a service type exists only from API 34.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(SERVICE_NOTIFICATION_ID, notification)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A blank or absent extra keeps the stored token; a START_STICKY restart delivers a null
    // intent, and poll then reads the stored token.
    intent?.getStringExtra(TOKEN)?.takeIf { it.isNotBlank() }?.let { token ->
      getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
    }
    // True when executor is null or shut down, so repeated start commands keep one poll loop
    // instead of adding another.
    if (executor?.isShutdown != false) {
      executor = Executors.newSingleThreadScheduledExecutor().also {
        // Fixed delay: each poll starts 5 s after the previous one finished, so a request that
        // hits its 10 s timeouts only widens the gap.
        it.scheduleWithFixedDelay({ pollSafely() }, 0, 5, TimeUnit.SECONDS)
      }
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * poll skips every tick while APP_ACTIVE is true, so clearing it when the task is removed lets
   * polling begin.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(APP_ACTIVE, false)
      .apply()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    executor?.shutdownNow()
    executor = null
    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(APP_ACTIVE, false)
      .apply()
    super.onDestroy()
  }

  /**
   * An exception escaping a scheduleWithFixedDelay task cancels all later runs, so every exception
   * is caught here.
   */
  private fun pollSafely() {
    try {
      poll()
    } catch (e: Exception) {
      // Failures are ignored so the service keeps running and polls again on the next tick.
    }
  }

  private fun poll() {
    val preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    if (preferences.getBoolean(APP_ACTIVE, true)) return
    val token = preferences.getString(TOKEN, null)?.takeIf { it.isNotBlank() } ?: run {
      stopSelf()
      return
    }
    val connection = URL("${System.getProperty("orderdesk.url", "https://orderdesk.example")}/api/v1/workspace").openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "GET"
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Authorization", "Bearer $token")
      connection.setRequestProperty("X-Kafem-App-Version", "1.0.8")
      // Reading responseCode sends the request. A 401 clears every stored value, token included,
      // so a restarted service stops again at the token check.
      val status = connection.responseCode
      if (status == 401) {
        preferences.edit().clear().apply()
        stopSelf()
        return
      }
      // Other failures leave the seen set and the initialized flag untouched until the next tick.
      if (status !in 200..299) return
      val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
      val currentAlerts = parseAlerts(payload)
      val seen = preferences.getStringSet(SEEN_KEYS, emptySet()) ?: emptySet()
      val initialized = preferences.getBoolean(INITIALIZED, false)
      // The first successful poll after initialized was reset only records the current keys as
      // seen, so alerts pending at that moment never notify.
      if (initialized) {
        currentAlerts
          .filterNot { seen.contains(it.key) }
          .forEach(::showUrgentNotification)
      }
      // Example: 3 current keys and 600 other stored keys keep 3 + 497 = 500; with 520 current
      // keys no old key survives. A dropped key that reappears later notifies again.
      val currentKeys = currentAlerts.map { it.key }.toSet()
      // Caps the stored keys at 500 so the preference cannot grow without bound. The set has no
      // order, so the keys of alerts still pending are kept first and old ones fill the rest.
      val trimmed = currentKeys + (seen - currentKeys).take(maxOf(0, 500 - currentKeys.size))
      preferences.edit()
        .putStringSet(SEEN_KEYS, trimmed)
        .putBoolean(INITIALIZED, true)
        .apply()
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Collects calls and readyOrders under waiterTasks, then stationTickets, skipping missing arrays
   * and non-object entries. The prefix keeps equal ids from different lists apart; optLong returns
   * 0 for a missing id, so such entries of one type share a key.
   */
  private fun parseAlerts(payload: JSONObject): List<AlertItem> {
    val alerts = mutableListOf<AlertItem>()
    val tasks = payload.optJSONObject("waiterTasks")
    tasks?.optJSONArray("calls")?.let { calls ->
      for (index in 0 until calls.length()) {
        calls.optJSONObject(index)?.let { item ->
          alerts.add(
            AlertItem(
              key = "call:${item.optLong("id")}",
              title = "Afisiant çağırılır",
              body = "${item.optString("tableName")} sizi çağırır",
            ),
          )
        }
      }
    }
    tasks?.optJSONArray("readyOrders")?.let { orders ->
      for (index in 0 until orders.length()) {
        orders.optJSONObject(index)?.let { item ->
          alerts.add(
            AlertItem(
              key = "ready:${item.optLong("id")}",
              title = "Sifariş hazırdır",
              body = "${item.optString("tableName")} · ${item.optString("name")}",
            ),
          )
        }
      }
    }
    payload.optJSONArray("stationTickets")?.let { tickets ->
      for (index in 0 until tickets.length()) {
        val item = tickets.optJSONObject(index) ?: continue
        // Only status "new" counts; a ticket that moves on simply drops out of the current keys.
        if (item.optString("status") == "new") {
          alerts.add(
            AlertItem(
              key = "station:${item.optLong("id")}",
              title = "Yeni sifariş",
              body = "${item.optString("tableName")} · ${item.optInt("quantity")}× ${item.optString("name")}",
            ),
          )
        }
      }
    }
    return alerts
  }

  private fun showUrgentNotification(item: AlertItem) {
    val notification = NotificationCompat.Builder(this, ALERT_CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(item.title)
      .setContentText(item.body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
      .setContentIntent(openAppIntent())
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .build()
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(nextNotificationId.incrementAndGet(), notification)
  }

  /**
   * All notifications share request code 0 with FLAG_UPDATE_CURRENT, so they reuse one
   * PendingIntent; without a launch intent MainActivity is opened directly.
   */
  private fun openAppIntent(): PendingIntent {
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    } ?: Intent(this, MainActivity::class.java)
    return PendingIntent.getActivity(
      this,
      0,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun createChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(
        SERVICE_CHANNEL,
        "Fon bildiriş xidməti",
        NotificationManager.IMPORTANCE_MIN,
      ).apply {
        description = "Orderdesk.example masa və sifariş bildirişlərinin arxa fonda işləməsi"
        setSound(null, null)
        enableVibration(false)
        setShowBadge(false)
      },
    )
    val sound = Uri.parse("android.resource://$packageName/${R.raw.kafem_alert}")
    val audio = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .build()
    // Calling createNotificationChannel on an existing id does not change its sound, vibration or
    // importance, so such edits take effect only under a new channel id.
    manager.createNotificationChannel(
      NotificationChannel(
        ALERT_CHANNEL,
        "Təcili sifarişlər və çağırışlar",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Yeni masa çağırışı və hazırlanma sifarişləri"
        setSound(sound, audio)
        enableVibration(true)
        // Off and on durations in ms: start at once, then three 700 ms buzzes split by 350 ms
        // pauses, 2800 ms in all.
        vibrationPattern = longArrayOf(0, 700, 350, 700, 350, 700)
        setShowBadge(true)
      },
    )
  }

  companion object {
    const val PREFERENCES = "kafem.background.alerts"
    const val TOKEN = "access_token"
    const val APP_ACTIVE = "app_active"
    const val INITIALIZED = "initialized"
    const val SEEN_KEYS = "seen_keys"
    private const val SERVICE_CHANNEL = "kafem-background-service"
    private const val ALERT_CHANNEL = "urgent-orders-v2"
    private const val SERVICE_NOTIFICATION_ID = 2031
  }
}
