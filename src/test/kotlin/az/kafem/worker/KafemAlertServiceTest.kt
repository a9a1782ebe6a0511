package az.kafem.worker

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KafemAlertServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val preferences = app.getSharedPreferences(KafemAlertService.PREFERENCES, Context.MODE_PRIVATE)
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val notifications = shadowOf(manager)
  /**
   * JUnit builds a new instance for each test, so each test writes its own temporary workspace,
   * which stopOrderdesk deletes.
   */
  private val workspace = Files.createTempFile("workspace", ".json")
  private lateinit var orderdesk: HttpServer

  @Before
  fun startOrderdesk() {
    Files.writeString(
      workspace,
      """{"waiterTasks": {"calls": [{"id": 1, "tableName": "Masa 1"}, {"id": 2, "tableName": "Masa 2"}],
        "readyOrders": [{"id": 5, "tableName": "Masa 3", "name": "Plov"}]},
        "stationTickets": [{"id": 7, "status": "new", "tableName": "Masa 4", "quantity": 2, "name": "Çay"},
          {"id": 8, "status": "done", "tableName": "Masa 5", "quantity": 1, "name": "Dolma"}]}""",
    )
    // Port 0 lets the system pick a free port; the service finds the server through the
    // orderdesk.url property set next.
    orderdesk = OrderdeskStandIn.start(0, "secret", workspace)
    System.setProperty("orderdesk.url", "http://127.0.0.1:${orderdesk.address.port}")
  }

  @After
  fun stopOrderdesk() {
    orderdesk.stop(0)
    System.clearProperty("orderdesk.url")
    Files.delete(workspace)
  }

  /**
   * Always marks call:1 as seen, so against the served workspace only call:2, ready:5 and
   * station:7 are new; station:8 is done and is expected never to alert.
   */
  private fun signedIn(initialized: Boolean, active: Boolean = false, token: String = "secret") =
    preferences.edit().putString(KafemAlertService.TOKEN, token).putBoolean(KafemAlertService.APP_ACTIVE, active)
      .putBoolean(KafemAlertService.INITIALIZED, initialized).putStringSet(KafemAlertService.SEEN_KEYS, setOf("call:1"))
      .apply()

  /**
   * Runs one round of the private poll synchronously on the test thread, without waiting for the
   * service's own scheduling.
   */
  private fun poll(service: KafemAlertService) = ReflectionHelpers.callInstanceMethod<Unit>(service, "poll")

  private fun created() = Robolectric.buildService(KafemAlertService::class.java).create()

  /**
   * Only the alert channel is counted, so the ongoing foreground notification is left out.
   */
  private fun urgent() = notifications.allNotifications.filter { it.channelId == "urgent-orders-v2" }

  private val Notification.text get() = "${extras.getString(Notification.EXTRA_TITLE)}|${extras.getString(Notification.EXTRA_TEXT)}"

  @Test
  fun foregroundServiceMakesChannelsAndOngoingNotificationAndKeepsTokenOnBlankStart() {
    preferences.edit().putString(KafemAlertService.TOKEN, "stored").apply()
    val controller = created().startCommand(0, 1)
    val service = controller.get()
    val alerts = manager.getNotificationChannel("urgent-orders-v2")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.importance)
    assertEquals("android.resource://az.kafem.worker/${R.raw.kafem_alert}", alerts.sound.toString())
    assertArrayEquals(longArrayOf(0, 700, 350, 700, 350, 700), alerts.vibrationPattern)
    assertNull(manager.getNotificationChannel("kafem-background-service").sound)
    assertEquals(2031, shadowOf(service).lastForegroundNotificationId)
    assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // A second start whose token extra is blank must not replace the stored token.
    service.onStartCommand(Intent().putExtra(KafemAlertService.TOKEN, " "), 0, 2)
    assertEquals("stored", preferences.getString(KafemAlertService.TOKEN, null))
    controller.destroy()
  }

  @Test
  fun eachNewCallReadyOrderAndNewTicketAlertsOnce() {
    signedIn(initialized = true)
    val controller = created().startCommand(0, 1)
    val deadline = System.currentTimeMillis() + 10_000
    // The started service polls off the test thread, so this waits up to ten seconds, checking
    // every 50 ms, for three alerts.
    while (urgent().size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    controller.destroy()
    assertEquals(
      listOf("Afisiant çağırılır|Masa 2 sizi çağırır", "Sifariş hazırdır|Masa 3 · Plov", "Yeni sifariş|Masa 4 · 2× Çay"),
      listOf(2101, 2102, 2103).map { notifications.getNotification(it).text },
    )
    // Exactly three alerts means no key alerted twice while the loop waited.
    assertEquals(3, urgent().size)
    assertEquals(setOf("call:1", "call:2", "ready:5", "station:7"), preferences.getStringSet(KafemAlertService.SEEN_KEYS, null))
  }

  @Test
  fun nothingIsRequestedWhileActiveAndTheFirstPollOnlyRecords() {
    val service = created().get()
    signedIn(initialized = false, active = true)
    // While APP_ACTIVE is true, poll requests nothing and leaves INITIALIZED false.
    poll(service)
    assertFalse(preferences.getBoolean(KafemAlertService.INITIALIZED, false))
    preferences.edit().putBoolean(KafemAlertService.APP_ACTIVE, false).apply()
    poll(service)
    assertTrue(preferences.getBoolean(KafemAlertService.INITIALIZED, false))
    // The first inactive poll only records: call:1, already seen, plus call:2, ready:5 and
    // station:7 gives four keys and no alert.
    assertEquals(4, preferences.getStringSet(KafemAlertService.SEEN_KEYS, null)!!.size)
    assertTrue(urgent().isEmpty())
  }

  @Test
  fun pendingAlertsKeepTheirSeenKeysWhenTheCapTrims() {
    val service = created().get()
    signedIn(initialized = true)
    val current = setOf("call:1", "call:2", "ready:5", "station:7")
    // 1004 keys: the four current ones plus 1000 stale calls, which is over the cap of 500.
    preferences.edit().putStringSet(KafemAlertService.SEEN_KEYS, current + (1000..1999).map { "call:$it" }).apply()
    poll(service)
    // The second poll shows that the trim kept the four current keys; had it dropped them, they
    // would alert now.
    poll(service)
    assertTrue(urgent().isEmpty())
    assertEquals(500, preferences.getStringSet(KafemAlertService.SEEN_KEYS, null)!!.size)
  }

  @Test
  fun refusalWipesStateOtherFailuresKeepItAndNoTokenStops() {
    val service = created().get()
    signedIn(initialized = true)
    System.setProperty("orderdesk.url", "http://127.0.0.1:${orderdesk.address.port}/missing")
    poll(service)
    assertEquals(setOf("call:1"), preferences.getStringSet(KafemAlertService.SEEN_KEYS, null))
    assertFalse(shadowOf(service).isStoppedBySelf)

    System.setProperty("orderdesk.url", "http://127.0.0.1:${orderdesk.address.port}")
    signedIn(initialized = true, token = "revoked")
    poll(service)
    assertTrue(preferences.all.isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)

    val untokened = created().get()
    preferences.edit().putBoolean(KafemAlertService.APP_ACTIVE, false).apply()
    // With the preferences wiped and no token stored, a fresh service stops itself at its first
    // inactive poll.
    poll(untokened)
    assertTrue(shadowOf(untokened).isStoppedBySelf)
  }

  @Test
  fun leavingTheAppMarksItInactiveAndDestroyStopsPolling() {
    val controller = created().startCommand(0, 1)
    preferences.edit().putBoolean(KafemAlertService.APP_ACTIVE, true).apply()
    controller.get().onTaskRemoved(null)
    assertFalse(preferences.getBoolean(KafemAlertService.APP_ACTIVE, true))
    // Set true again so that the check after destroy shows destroy itself clears the flag.
    preferences.edit().putBoolean(KafemAlertService.APP_ACTIVE, true).apply()
    // Read by reflection before destroy, then checked to be shut down so that no poll outlives the
    // service.
    val executor = ReflectionHelpers.getField<java.util.concurrent.ExecutorService>(controller.get(), "executor")
    controller.destroy()
    assertTrue(executor.isShutdown)
    assertFalse(preferences.getBoolean(KafemAlertService.APP_ACTIVE, true))
  }

  @Test
  fun tappingANotificationOpensTheAppTask() {
    // created() alone is enough, because onCreate already posts the foreground notification with
    // its tap intent.
    val intent = shadowOf(created().get()).lastForegroundNotification.contentIntent
    assertTrue(intent.isActivity)
    val tap = shadowOf(intent)
    assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    assertTrue(tap.savedIntent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
}
