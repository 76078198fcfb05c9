/*
 * Tests the app's start and login under Robolectric. It covers the welcome screen leading to
 * MainActivity and its four tabs, the agreement dialog and what accepting or refusing it does, and
 * the login dialog's checks and their effect on the home and mine tabs. It also covers
 * registration, and an account logged in again from a second client. Tests that go past the start
 * set Constans.xieYiShow to "1" before starting MainActivity, while
 * startShowsFourTabsAndTheAgreementOnce and refusingTheAgreementQuits leave it and expect the
 * agreement dialog. agreement() and tab() are the lookups the tests share.
 */
package com.elmelin.advert.user

import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elmelin.advert.AppTest
import com.elmelin.advert.Constans
import com.elmelin.advert.MainActivity
import com.elmelin.advert.MyApp
import com.elmelin.advert.R
import com.elmelin.advert.WelcomeActivity
import com.elmelin.advert.activity.XieYiActivity
import com.elmelin.advert.activity.user.UserInfoActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.dialog.LoginDialog
import com.elmelin.advert.dialog.XieYiDialog
import com.makeramen.roundedimageview.RoundedDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

class StartAndLoginTest : AppTest() {

    private fun agreement(): XieYiDialog {
        // A var, so the condition can keep what it found; the !! relies on the dialog found by the
        // condition's last run.
        var dialog: XieYiDialog? = null
        waitUntil("the privacy agreement") {
            // lastOrNull with isShowing skips agreement dialogs shown earlier and since dismissed,
            // which stay in the shown list.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<XieYiDialog>().lastOrNull { it.isShowing }
            dialog != null
        }
        return dialog!!
    }

    /** The view of tab [i]: 0 home, 3 mine (both have an ivUserPic). */
    private fun tab(main: MainActivity, i: Int) = main.supportFragmentManager.fragments[i].requireView()

    @Test
    fun startShowsFourTabsAndTheAgreementOnce() {
        start(WelcomeActivity::class.java)
        val main = next(MainActivity::class.java)
        // The tab order asserted here is the order that tab() indexes into.
        assertEquals(listOf("ShouYeFragment", "TiKuFragment", "ZiXunFragment", "WoDeFragment"),
            main.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().map { it.javaClass.simpleName })
        click(main.findViewById(R.id.tvWoDe))
        assertEquals(3, main.findViewById<ViewPager>(R.id.viewPager).currentItem)

        val dialog = agreement()
        // The HTML the dialog loaded into its WebView, read through the shadow; it is also the
        // assertion message, so a failure prints the content.
        val html = shadowOf(dialog.findViewById<WebView>(R.id.wvContent)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("我们只收集提供服务所需的信息。"))
        click(dialog.findViewById(R.id.tvCommit))
        assertFalse(dialog.isShowing)

        // A second start after accepting; none with isShowing allows the first, dismissed dialog
        // to remain in the shown list.
        start(MainActivity::class.java)
        settle()
        assertTrue(ShadowDialog.getShownDialogs().none { it is XieYiDialog && it.isShowing })
    }

    @Test
    fun skipOpensTheMainScreenOnce() {
        click(start(WelcomeActivity::class.java).findViewById(R.id.tvNext))
        next(MainActivity::class.java)
        Thread.sleep(3200) // the splash's timer has run out
        settle()
        // No activity left to start means the splash timer did not open MainActivity a second time
        // after the skip.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun refusingTheAgreementQuits() {
        val main = start(MainActivity::class.java)
        click(agreement().findViewById(R.id.tvCancle))
        assertTrue(main.isFinishing)
        // Refusing both finishes MainActivity and leaves xieYiShow at "0".
        assertEquals("0", Constans.xieYiShow)
    }

    @Test
    fun logInWithPhoneAndPassword() {
        Constans.xieYiShow = "1"
        val main = start(MainActivity::class.java)
        settle()
        // The avatar's source bitmap tells, through its shadow, whether it came from a resource id
        // or from a stream.
        fun picture(tab: Int) = shadowOf((tab(main, tab).findViewById<ImageView>(R.id.ivUserPic).drawable as RoundedDrawable).sourceBitmap)
        assertEquals(R.mipmap.ic_launcher, picture(0).createdFromResId)
        click(tab(main, 0).findViewById(R.id.ivUserPic)) // the avatar needs a login
        val dialog = ShadowDialog.getLatestDialog() as LoginDialog
        click(dialog.findViewById(R.id.tvXieYiOfUser))
        assertEquals("用户协议", next(XieYiActivity::class.java).findViewById<TextView>(R.id.tv_title_title).text)

        // The first three checks are read from the toast at once: empty phone, then empty
        // password, then the agreement box left unticked.
        submit(dialog, "", "123456")
        assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast())
        submit(dialog, "13800000000", "")
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast())
        submit(dialog, "13800000000", "123456", agree = false)
        assertEquals("请阅读并同意协议！", ShadowToast.getTextOfLatestToast())
        // The wrong password 654321 reaches the server, so its refusal is waited for and must
        // leave the dialog open and the app logged out.
        submit(dialog, "13800000000", "654321")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertTrue(dialog.isShowing)
        assertFalse(Constans.isLogin())

        submit(dialog, "13800000000", "123456")
        waitUntil("login") { !dialog.isShowing }
        assertEquals(listOf("1", "演示用户", "13800000000"), listOf(Constans.userId, Constans.userName, Constans.userPhone))
        assertTrue(Constans.userPhoto.endsWith("img/avatar1.png"))
        assertTrue(Constans.token.isNotEmpty())
        // The password typed must not appear in any message logged under HttpLogInfo.
        assertTrue(ShadowLog.getLogsForTag("HttpLogInfo").none { "123456" in it.msg }) // not a debuggable build
        hostServices()
        assertTrue(MyApp.webSocketService != null)

        val name = tab(main, 3).findViewById<TextView>(R.id.tvUserName)
        // Pictures made from a stream replace the launcher icon asserted before login, on both
        // tabs.
        waitUntil("the user's picture on home and mine, the name on mine") {
            picture(0).createdFromStream != null && picture(3).createdFromStream != null && name.text == "演示用户"
        }
        click(main.findViewById(R.id.tvWoDe))
        assertTrue(name.isShown)
    }

    @Test
    fun registerThenLogIn() {
        Constans.xieYiShow = "1"
        start(MainActivity::class.java)
        val phone = newPhone()
        register(phone, "pw2468")
        assertEquals(phone, Constans.userPhone)
        login(phone, "pw2468")
        assertEquals(phone, Constans.userPhone)
        assertTrue(Constans.token.isNotEmpty())
    }

    @Test
    fun loggedInElsewhere() {
        Constans.xieYiShow = "1"
        val main = start(MainActivity::class.java)
        val phone = newPhone()
        register(phone, "pw1357")
        login(phone, "pw1357")
        val score = main.findViewById<TextView>(R.id.tvPingFenNumber)
        settle()
        // While logged in, the score text has no "?"; after the push it falls back to the text
        // with "?".
        assertFalse(score.text.contains("?"))
        click(tab(main, 0).findViewById(R.id.ivUserPic))
        val info = next(UserInfoActivity::class.java)
        settle()

        // another device logs in with the same account
        val http = URL(server.baseUrl() + "api/tkUser/login").openConnection() as HttpURLConnection
        http.doOutput = true
        http.outputStream.use { it.write("phone=$phone&password=pw1357".toByteArray()) }
        assertTrue(http.inputStream.reader().readText().contains("\"token\""))

        // The push finishes UserInfoActivity but leaves MainActivity open.
        waitUntil("the push closes the other screens") { info.isFinishing }
        assertFalse(main.isFinishing)
        assertEquals("共有?道题，已答0题", score.text)

        back(info, main) // the home tab asks for the user with the replaced token: 4001
        waitUntil("the login cleared") { !Constans.isLogin() && Constans.token.isEmpty() }
        click(tab(main, 0).findViewById(R.id.ivUserPic))
        // With the login cleared, the avatar opens the login dialog again.
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
    }
}
