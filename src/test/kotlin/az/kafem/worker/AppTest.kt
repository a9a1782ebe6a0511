/*
 * Checks the app's wiring under Robolectric with the React Native and Expo stubs: application
 * start, the main activity, back handling by Android version, and the native module that
 * JavaScript calls to start, pause and stop background alerts. The module tests read the shared
 * preferences that KafemAlertService also reads, and the service intents that Robolectric records.
 * That fixes the contract between the module and the service.
 */
package az.kafem.worker

import android.content.Context
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Robolectric gives each test a fresh application, so these preferences start empty and the stop
   * test can require that they end empty.
   */
  private val preferences = app.getSharedPreferences(KafemAlertService.PREFERENCES, Context.MODE_PRIVATE)

  /** The module as JavaScript reaches it: NativeModules.KafemBackgroundAlerts. */
  private fun module(): KafemBackgroundModule {
    // The stub host makes its modules only when started, and only once. Before that,
    // getNativeModule gives null and the cast throws.
    app.reactHost.start()
    return app.reactHost.getNativeModule("KafemBackgroundAlerts") as KafemBackgroundModule
  }

  @Test
  fun appStartLoadsReactNativeTellsExpoAndLinksTheModule() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertTrue(app.reactHost.packages.single() is KafemBackgroundPackage)
    assertEquals("KafemBackgroundAlerts", module().getName())
  }

  @Test
  fun mainScreenHostsMainWithAppThemeAndStartsTheHost() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId"))
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    // setup() runs onCreate, which starts the host through the activity's delegate, so no manual
    // start is needed here.
    assertTrue(app.reactHost.getNativeModule("KafemBackgroundAlerts") is KafemBackgroundModule)
  }

  @Test
  fun backMovesTheTaskBackUpToAndroid11AndFinishesLater() {
    // SDK_INT is static and outlives the test, so the finally block puts it back even when an
    // assertion fails.
    val sdk = Build.VERSION.SDK_INT
    try {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
      // It is restored before the second activity is built, so this half relies on the runner's
      // own level being above R for back to finish the activity.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
      val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      current.onBackPressed()
      assertTrue(current.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun startStoresTokenMarksActiveResetsOnNewTokenAndStartsTheService() {
    // Seeds a signed-in state for token a. Starting again with a must keep the seen keys and the
    // initialized flag, while starting with b must clear both.
    preferences.edit().putString(KafemAlertService.TOKEN, "a").putStringSet(KafemAlertService.SEEN_KEYS, setOf("call:1"))
      .putBoolean(KafemAlertService.INITIALIZED, true).apply()
    module().start("a")
    assertTrue(preferences.getBoolean(KafemAlertService.APP_ACTIVE, false))
    assertEquals(setOf("call:1"), preferences.getStringSet(KafemAlertService.SEEN_KEYS, null))
    assertTrue(preferences.getBoolean(KafemAlertService.INITIALIZED, false))
    // Pops the oldest recorded start; the intent from start("b") is never read.
    val service = shadowOf(app).nextStartedService
    assertEquals(KafemAlertService::class.java.name, service.component!!.className)
    assertEquals("a", service.getStringExtra(KafemAlertService.TOKEN))

    module().start("b")
    assertEquals("b", preferences.getString(KafemAlertService.TOKEN, null))
    assertFalse(preferences.contains(KafemAlertService.SEEN_KEYS))
    assertFalse(preferences.getBoolean(KafemAlertService.INITIALIZED, true))
  }

  @Test
  fun setAppActiveStoresTheFlagAsGiven() {
    module().setAppActive(false)
    assertFalse(preferences.getBoolean(KafemAlertService.APP_ACTIVE, true))
    module().setAppActive(true)
    assertTrue(preferences.getBoolean(KafemAlertService.APP_ACTIVE, false))
  }

  @Test
  fun stopClearsStateAndStopsTheService() {
    module().start("a")
    module().stop()
    // stop must remove every key, the token included, not just the active flag.
    assertTrue(preferences.all.isEmpty())
    assertEquals(KafemAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
