/*
 * Tests the two ways to replace an account's password: the forgotten-password screen opened from
 * the login dialog, and the change-password screen under the mine tab and account security. Before
 * each test, registered() starts MainActivity and registers a phone from newPhone with the
 * password old111. Each flow first sends a wrong SMS code and requires the screen to stay open,
 * then sends the right code and waits for the screen to finish. Each flow ends with
 * onlyNewPasswordLogsIn.
 */
package com.elmelin.advert.user

import android.widget.EditText
import android.widget.TextView
import com.elmelin.advert.AppTest
import com.elmelin.advert.Constans
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.user.AnQuanActivity
import com.elmelin.advert.activity.user.ChangePassActivity
import com.elmelin.advert.activity.user.ForgetPassActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PasswordTest : AppTest() {

    private lateinit var main: MainActivity
    private lateinit var phone: String

    @Before
    fun registered() {
        // Set before MainActivity starts, as the login tests in StartAndLoginTest also do. The
        // tests there that leave it unset expect the agreement dialog on start.
        Constans.xieYiShow = "1"
        main = start(MainActivity::class.java)
        phone = newPhone()
        register(phone, "old111")
    }

    /** The old password is refused with the stand-in's message, the new one logs in. */
    private fun onlyNewPasswordLogsIn(new: String) {
        val dialog = loginDialog()
        submit(dialog, phone, "old111")
        // The refusal comes back from the server, so the test waits for its toast before checking
        // that the dialog is still open.
        waitUntil("the refusal of the old password") { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertTrue(dialog.isShowing)
        // The same dialog is reused, so the new password goes through the form that refused the
        // old one.
        submit(dialog, phone, new)
        waitUntil("login with the new password") { !dialog.isShowing }
        assertTrue(Constans.token.isNotEmpty())
    }

    @Test
    fun forgotPassword() {
        click(loginDialog().findViewById(R.id.tvForgetPass))
        val screen = next(ForgetPassActivity::class.java)
        assertEquals("忘记密码", screen.findViewById<TextView>(R.id.tv_title_title).text)
        fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)
        type(R.id.etPhone, phone)
        val code = screen.findViewById<TextView>(R.id.tvCode)
        click(code)
        // The code is read from server.smsCode only after the code button has gone disabled.
        waitUntil("the SMS code") { !code.isEnabled }
        // A wrong code that can never match: if the server's code is 123456, this types x123456.
        type(R.id.etCode, "x" + server.smsCode(phone))
        type(R.id.etPass, "new222")
        type(R.id.etPassTwo, "new222")
        click(screen.findViewById(R.id.tvCommit))
        waitUntil("the refusal of the code") { ShadowToast.getTextOfLatestToast() == "验证码不正确" }
        // After a refused code the screen stays open, so the same fields can be retyped below.
        assertFalse(screen.isFinishing)
        type(R.id.etCode, server.smsCode(phone))
        click(screen.findViewById(R.id.tvCommit))
        waitUntil("the new password") { screen.isFinishing }
        onlyNewPasswordLogsIn("new222")
    }

    @Test
    fun changePasswordFromAccountSecurity() {
        login(phone, "old111")
        click(main.findViewById(R.id.tvWoDe))
        click(main.findViewById(R.id.tvZhangHaoAndAnQuan))
        click(next(AnQuanActivity::class.java).findViewById(R.id.tvChangePass))
        val screen = next(ChangePassActivity::class.java)
        fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)
        val commit = screen.findViewById<TextView>(R.id.tvCommit)

        val code = screen.findViewById<TextView>(R.id.tvCode)
        click(code)
        waitUntil("the SMS code") { !code.isEnabled }
        type(R.id.etPass, "new333")
        type(R.id.etPassTwo, "new334")
        type(R.id.etCode, server.smsCode(phone))
        // The mismatch new333 against new334 is read from the toast at once, with no waiting. The
        // code is the right one, so only the mismatch can cause this refusal.
        click(commit)
        assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast())
        type(R.id.etPassTwo, "new333")
        type(R.id.etCode, "x" + server.smsCode(phone))
        click(commit)
        waitUntil("the refusal of the code") { ShadowToast.getTextOfLatestToast() == "验证码不正确" }
        assertFalse(screen.isFinishing)
        type(R.id.etCode, server.smsCode(phone))
        click(commit)
        waitUntil("the change") { screen.isFinishing }
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast())
        onlyNewPasswordLogsIn("new333")
    }
}
