package com.elmelin.advert

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.elmelin.advert.activity.user.ForgetPassActivity
import com.elmelin.advert.api.RetrofitHelper
import com.elmelin.advert.dialog.LoginDialog
import com.elmelin.advert.event.LoginEvent
import com.elmelin.advert.util.ActivityContainer
import com.elmelin.advert.websocket.WebSocketService
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.java_websocket.client.WebSocketClient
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
            // The lazy value sets both properties before any app code reads them, because @Before
            // touches server first.
            TikuServer.start(0).also {
                System.setProperty("tiku.baseUrl", it.baseUrl())
                System.setProperty("tiku.wsUrl", it.wsUrl())
            }
        }
        private var phoneNo = 0
    }

    private val controllers = ArrayList<ActivityController<*>>()

    /** Robolectric runs no services: the test hosts the WebSocket service as Android would (hostServices). */
    private lateinit var webSocket: ServiceController<WebSocketService>

    @Before
    fun startServer() {
        // Forces the lazy server, and with it the two URL properties, before any screen or service
        // is built.
        server.baseUrl()
        // On Android utilcode's UtilsFileProvider hands it the new process's app; here each test has a new one.
        Utils.init(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), WebSocketService::class.java)
        // Created but not started: the service connects only on startCommand, which hostServices
        // runs if the app asked for it.
        webSocket = Robolectric.buildService(WebSocketService::class.java, intent).create()
        // From now on, a bind from the app gets this service's real binder, as it would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(intent.component, webSocket.get().onBind(intent))
    }

    @After
    fun closeApp() {
        ActivityContainer.instance.finishAllActivity()
        // Closed in the reverse order of their start; runCatching keeps one screen that fails to
        // close from stopping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Subscribers of finished screens must not hear the next test's events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // Destroying the service closes its socket through onDestroy.
        runCatching { webSocket.destroy() }
        // The app holds the bound service in a static field; left set, it would point past this
        // test's service.
        MyApp.mWebSocketService = null
        // SPUtils keeps its store across tests of a sandbox: each test starts as a fresh install.
        SPUtils.getInstance().clear(true)
    }

    /** A phone number no other test has used. */
    fun newPhone() = "139%08d".format(System.nanoTime() % 100000000 + phoneNo++)

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun waitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        // seconds * 1000 is an Int, so the default of 10 gives a 10000 ms limit.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // The looper runs before each check, so work posted by the last step is seen. Past the
            // deadline, the condition gets one more look before the test fails.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            // HTTP and socket work runs on other threads and needs real time to pass; 20 ms keeps
            // the loop from spinning.
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T {
        val controller = Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        // setup() takes the screen through create, start and resume, and makes it visible.
        return controller.setup().get()
    }

    /** Starts the screen that the app asked for last, which must be a [cls]. */
    fun <T : Activity> next(cls: Class<T>): T {
        var intent: Intent? = null
        waitUntil("start of ${cls.simpleName}") {
            // Each read takes one intent off the queue, so screens started before the wanted one
            // are dropped.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null && intent!!.component?.className == cls.name
        }
        return start(cls, intent!!)
    }

    /** Back from [top], which the app has just closed, to [below]: [top] is destroyed and [below] resumes. */
    fun back(top: Activity, below: Activity) {
        assertTrue("${top.javaClass.simpleName} did not close", top.isFinishing)
        controllers.filter { it.get() === top }.forEach { it.pause().stop().destroy() }
        // below is paused and resumed again, so any reload it does in onResume runs as it does on
        // a real return.
        controllers.filter { it.get() === below }.forEach { it.pause().resume() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** [back], first handing the result [top] closed with to [below], which started it for a result. */
    fun backWithResult(top: Activity, below: Activity) {
        // The result reaches below before it resumes, the same order Android uses.
        shadowOf(below).receiveResult(top.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent)
        back(top, below)
    }

    private var lastClick: Pair<View, Long>? = null

    fun click(view: View) {
        // The app drops a second tap on one view within 0.5 s (clickDelay): tap as a user would.
        lastClick?.let { (v, t) -> if (v === view) Thread.sleep(maxOf(0L, t + 510 - System.currentTimeMillis())) }
        lastClick = view to System.currentTimeMillis()
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the start the app sent to the WebSocket service, and waits until it is connected. */
    fun hostServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every started service; only a WebSocketService among them leads to a start.
        val started = generateSequence { app.nextStartedService }.toList()
        if (started.none { it.component?.className == WebSocketService::class.java.name }) return
        webSocket.startCommand(0, 1)
        // The private client field is read by reflection; isOpen turns true once the handshake
        // with the test server is done.
        val client = WebSocketService::class.java.getDeclaredField("client").apply { isAccessible = true }
        waitUntil("the WebSocket connection") { (client.get(webSocket.get()) as WebSocketClient?)?.isOpen == true }
    }

    /** The dispatcher of the app's HTTP client: the app's requests under way. */
    fun calls() = (RetrofitHelper::class.java.getDeclaredField("client").apply { isAccessible = true }
        .get(RetrofitHelper.getInstance(RuntimeEnvironment.getApplication())) as OkHttpClient).dispatcher

    /** Waits until the app has had no HTTP request under way for 0.3 s, running the main looper. */
    fun settle() {
        val calls = calls()
        var quietSince = System.currentTimeMillis()
        waitUntil("the app's requests to end") {
            // Any request running or queued restarts the 300 ms quiet window.
            if (calls.runningCallsCount() + calls.queuedCallsCount() > 0) quietSince = System.currentTimeMillis()
            System.currentTimeMillis() - quietSince > 300
        }
    }

    /** The LoginDialog that MainActivity shows for a LoginEvent, as an action that needs a login posts it. */
    fun loginDialog(): LoginDialog {
        EventBus.getDefault().post(LoginEvent())
        var dialog: LoginDialog? = null
        waitUntil("the login dialog") {
            // Only a LoginDialog still showing counts, so closed dialogs from earlier logins are
            // skipped.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<LoginDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        return dialog!!
    }

    /** Types into the login dialog, ticks the agreement if [agree], taps login. */
    fun submit(dialog: LoginDialog, phone: String, password: String, agree: Boolean = true) {
        dialog.findViewById<EditText>(R.id.etPhone).setText(phone)
        dialog.findViewById<EditText>(R.id.etPass).setText(password)
        // Tapped only when its state differs from agree, because each tap toggles it.
        dialog.findViewById<View>(R.id.tvGouXuan).let { if (it.isSelected != agree) click(it) }
        click(dialog.findViewById(R.id.tvLogin))
    }

    /** Logs in through the login dialog (MainActivity running); the app starts the WebSocket service. */
    fun login(phone: String, password: String) {
        val dialog = loginDialog()
        submit(dialog, phone, password)
        // The dialog closes once the login succeeds.
        waitUntil("login of $phone") { !dialog.isShowing }
        hostServices()
    }

    /** Registers [phone] from the login dialog; the app then holds the new user (without a token). */
    fun register(phone: String, password: String) {
        click(loginDialog().findViewById(R.id.tvGoRegister))
        newPassword(next(ForgetPassActivity::class.java), phone, password)
    }

    /** On the register / forgot-password screen: phone, SMS code, the password twice; waits until it closes. */
    fun newPassword(screen: ForgetPassActivity, phone: String, password: String) {
        screen.findViewById<EditText>(R.id.etPhone).setText(phone)
        val code = screen.findViewById<TextView>(R.id.tvCode)
        click(code)
        // The code button turns disabled after the code is requested; the test server then holds a
        // code for this phone.
        waitUntil("the SMS code for $phone") { !code.isEnabled }
        screen.findViewById<EditText>(R.id.etCode).setText(server.smsCode(phone))
        screen.findViewById<EditText>(R.id.etPass).setText(password)
        screen.findViewById<EditText>(R.id.etPassTwo).setText(password)
        click(screen.findViewById(R.id.tvCommit))
        waitUntil("new password for $phone") { screen.isFinishing }
    }
}
