/*
 * The start. Robolectric is the Android device: this launches MainActivity as the launcher does
 * (Robolectric builds MainApplication from the manifest), then plays the Expo host's part for the
 * RentalAlarm module, calling its functions by name with JavaScript-like values and printing each
 * result, event and notification. Run it with: mvn -q test -Dtest=CashierExample
 */
package example

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.dordatix.cashier.MainActivity
import com.dordatix.cashier.MainApplication
import com.dordatix.rentalalarm.RentalAlarmModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Prints results instead of asserting them; nm lists the notifications the app has posted and is
 * read by printNotifications and by the mute and tap steps.
 */
@RunWith(RobolectricTestRunner::class)
class CashierExample {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * Runs everything queued on the main looper, including work delayed up to that many seconds,
     * so posted callbacks take effect before the next call.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each line shows tag/id, title, text and action titles; a notification without actions prints
     * null for its actions.
     */
    private fun printNotifications() = nm.activeNotifications.forEach {
        val n = it.notification
        println("  notification ${it.tag}/${it.id}: ${n.extras.getString(Notification.EXTRA_TITLE)}" +
            " | ${n.extras.getString(Notification.EXTRA_TEXT)} | actions ${n.actions?.map { a -> a.title }}")
    }

    @Test fun run() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // AppShellTest expects app.b().surfaces to be [(main, true)] after one launch.
        println("launched ${activity.javaClass.simpleName}; React host runs ${app.b().surfaces}")

        val appContext = AppContext(app, activity)
        // Set before create() so every event the module sends is printed as a map of each Bundle
        // key to its string value.
        appContext.onEvent = { name, body -> println("  event $name ${body?.keySet()?.associateWith { body.getString(it) }}") }
        // create() starts the module's lifetime and destroy() at the end closes it;
        // RentalAlarmModuleTest shows that events stop once it is destroyed.
        val js = ModuleHost(RentalAlarmModule(), appContext).apply { create() }
        fun call(function: String, vararg args: Any?): Any? {
            // A CodedException becomes the string rejected: plus its code, so a refused call is
            // printed and the run goes on.
            val result = try { js.call(function, *args) } catch (e: CodedException) { "rejected: ${e.code}" }
            // Functions that return nothing give Unit, which is printed as done.
            println("$function${args.toList()} -> ${if (result == Unit) "done" else result}")
            return result
        }

        // The device's speech engine comes up with the alarm's language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-US"))
        call("setStrings", mapOf("ringTitle" to "Time up: {unit}", "ringBody" to "Open the cashier",
            "warnTitle" to "{unit} is nearly up", "openAction" to "Open", "muteAction" to "Mute {min} min",
            "ttsLocale" to "en-US"))
        call("setRunning", 2.0)
        // The shadow speech engine reports ready only when its init listener is called, so the
        // announcement below can be spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        // ringAtMs goes as a Double because JavaScript numbers arrive as Doubles, and ringing at
        // now makes each alarm due as soon as it is scheduled.
        val now = System.currentTimeMillis().toDouble()
        call("schedule", mapOf("alarmId" to "a1", "sessionId" to "session-7", "unitLabel" to "PS 3",
            "kind" to "alarm", "ringAtMs" to now, "reRingEverySec" to 120.0, "announce" to "PS 3, time is up"))
        println("  spoken: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText}")
        // A warning is spent when it fires: it chimes and posts its notification but leaves no
        // stored entry and never rings.
        call("schedule", mapOf("alarmId" to "w1", "sessionId" to "session-8", "unitLabel" to "PS 4",
            "kind" to "warning", "ringAtMs" to now))
        // The blank alarmId fails AlarmMath.validate, so this prints rejected with code
        // rental_alarm_invalid_spec and stores nothing.
        call("schedule", mapOf("alarmId" to "", "sessionId" to "session-9", "unitLabel" to "PS 5",
            "kind" to "alarm", "ringAtMs" to now))
        // The ringer waits for the announcement to end, and one second on the looper lets that
        // happen before getState.
        idle(1)
        call("getState")
        printNotifications()

        println("mute from the ring notification")
        // Only a ring notification for an alarm with a re-ring interval has two actions, the
        // second being mute; a1 re-rings every 120 s, so it stays quiet until now + 120 000 ms.
        nm.activeNotifications.first { it.tag == "a1" && it.notification.actions.size == 2 }
            .notification.actions[1].actionIntent.send()
        idle(1)
        call("getState")

        println("tap the ring notification")
        nm.activeNotifications.first { it.tag == "a1" }.notification.contentIntent.send()
        // Robolectric only records the start, so the activity is built from that intent by hand
        // and made current for the module.
        val opened = shadowOf(app).nextStartedActivity
        appContext.currentActivity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        // The first call gives session-7 from the opening intent; the second gives null, since the
        // session is handed out once.
        call("consumeOpenedSession")
        call("consumeOpenedSession")

        // cancelAll empties the schedule, removes ring notifications and stops the ringer.
        call("cancelAll")
        call("getState")
        printNotifications()
        js.destroy()
    }
}
