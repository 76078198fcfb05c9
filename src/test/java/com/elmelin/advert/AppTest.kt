package com.elmelin.advert

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.elmelin.advert.util.ActivityContainer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tikustub.TikuServer

/**
 * Base of the tests: the backend stand-in runs on 127.0.0.1 and the setting points the app at it;
 * activities start as the app starts them, and the main looper runs while a test waits.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** One stand-in per sandbox: the app keeps its Retrofit client (and so the address) for good. */
        val server: TikuServer by lazy {
            TikuServer.start(0).also {
                System.setProperty("tiku.baseUrl", it.baseUrl())
                System.setProperty("tiku.wsUrl", it.wsUrl())
            }
        }
        private var phoneNo = 0
    }

    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startServer() {
        server.baseUrl()
    }

    @After
    fun closeApp() {
        ActivityContainer.instance.finishAllActivity()
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Subscribers of finished screens must not hear the next test's events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A phone number no other test has used. */
    fun newPhone() = "139%08d".format(System.nanoTime() % 100000000 + phoneNo++)

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun waitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T {
        val controller = Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        return controller.setup().get()
    }

    /** Starts the screen that the app asked for last, which must be a [cls]. */
    fun <T : Activity> next(cls: Class<T>): T {
        var intent: Intent? = null
        waitUntil("start of ${cls.simpleName}") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null && intent!!.component?.className == cls.name
        }
        return start(cls, intent!!)
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
