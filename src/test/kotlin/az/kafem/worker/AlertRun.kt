/*
 * Runs the app end to end against a live Orderdesk. It signs in through the native module the way
 * JavaScript does, marks the app inactive and runs the alert service that was started. It then
 * prints each new notification until the given number of seconds has passed.
 */
package az.kafem.worker

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's run against Orderdesk (the README's run), left out of the plain test run:
 * mvn test -Dtest=AlertRun -Dorderdesk.url=http://127.0.0.1:PORT -Dkafem.token=TOKEN [-Dkafem.seconds=30]
 */
@RunWith(RobolectricTestRunner::class)
class AlertRun {
  @Test
  fun run() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // As JavaScript does: sign in, then leave the app.
    val alerts = app.reactHost.getNativeModule("KafemBackgroundAlerts") as KafemBackgroundModule
    alerts.start(System.getProperty("kafem.token"))
    alerts.setAppActive(false)
    // Robolectric only records the start intent that carries the token, so the service is built
    // from that intent and its start command is run by hand.
    val service = Robolectric.buildService(KafemAlertService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val printed = mutableSetOf<Int>()
    val end = System.currentTimeMillis() + 1000L * System.getProperty("kafem.seconds", "30").toInt()
    while (System.currentTimeMillis() < end) {
      // printed.add returns false for an id already shown, so each notification prints once, with
      // the lowest id first.
      manager.activeNotifications.sortedBy { it.id }.filter { printed.add(it.id) }.forEach {
        val extras = it.notification.extras
        println("[${it.id}] ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getString(Notification.EXTRA_TEXT)}")
      }
      Thread.sleep(200)
    }
    service.destroy()
  }
}
