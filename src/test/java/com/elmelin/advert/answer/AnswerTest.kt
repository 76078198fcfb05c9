package com.elmelin.advert.answer

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmelin.advert.AppTest
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.activity.question.AnswerResultActivity
import com.elmelin.advert.activity.question.SelectQuestionActivity
import com.elmelin.advert.activity.user.ForgetPassActivity
import com.elmelin.advert.dialog.LoginDialog
import com.elmelin.advert.fragment.AnswerFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AnswerTest : AppTest() {

    /** A fresh user, registered and logged in through the app, who has bought subject 111. */
    private lateinit var main: MainActivity

    private fun buyer(): String {
        val phone = newPhone()
        main = start(MainActivity::class.java)
        register(phone, "123456")
        login(phone, "123456")
        server.buyForTest(phone, "111")
        return phone
    }

    private fun open(bank: String, type: String): AnswerActivity {
        AnswerActivity.openMain(main, bank, "bank $bank", type)
        return next(AnswerActivity::class.java)
    }

    private fun AnswerActivity.page(i: Int) = (fragments[i] as AnswerFragment).view!!

    private fun View.option(i: Int): View {
        val rv = findViewById<RecyclerView>(R.id.recyclerViewXuanZe)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun practice() {
        buyer()
        val a = open("1", "0")
        waitUntil("questions") { a.mDataList.size == 5 && a.fragments.all { it.view != null } }
        println("rv children " + a.page(0).findViewById<RecyclerView>(R.id.recyclerViewXuanZe).childCount)
        click(a.page(0).option(1))
        println("result " + a.mDataList[0].answerResult + " daan " + a.page(0).findViewById<View>(R.id.llDaAn).visibility)
    }
}
