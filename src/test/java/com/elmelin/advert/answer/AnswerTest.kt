/*
 * Runs the answer screen end to end against the test server. Each test registers and logs in a
 * fresh user, grants a subject on the server, opens a bank through AnswerActivity.openMain, and
 * drives it by tapping option rows, buttons and dialogs. Grades are read from answerResult in
 * mDataList, where "0" is unanswered, "1" right and "2" wrong, and from the drawable each option's
 * ivSelect was made from. standIn reads what the server has stored with its own HTTP client, so
 * those checks bypass the app.
 */
package com.elmelin.advert.answer

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmelin.advert.AppTest
import com.elmelin.advert.Constans
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.note.MarkNoteActivity
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.activity.question.AnswerDetailActivity
import com.elmelin.advert.activity.question.AnswerResultActivity
import com.elmelin.advert.activity.question.FanKuiActivity
import com.elmelin.advert.activity.question.SelectQuestionActivity
import com.elmelin.advert.activity.question.SelectQuestionOfKaoShiActivity
import com.elmelin.advert.dialog.MyBaseDialog
import com.elmelin.advert.fragment.AnswerFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Answering questions: practice, resume, exam, the result page, and the tools of the answer screen. */
class AnswerTest : AppTest() {

    /**
     * Set by buyer(); open() and leave() need it, so buyer() must run first in every test.
     */
    private lateinit var main: MainActivity

    /** A fresh user, registered and logged in through the app, who has bought [subject]. */
    private fun buyer(subject: String = "111") {
        val phone = newPhone()
        main = start(MainActivity::class.java)
        register(phone, "123456")
        // login() also hosts the WebSocket service, which clockStopsWhenTheScreenCloses needs for
        // its push.
        login(phone, "123456")
        server.buyForTest(phone, subject)
    }

    /** Opens a bank as its list row does; [resume] answers the resume offer (tvMiddle yes, tvLeft no). */
    private fun open(bank: String, type: String, resume: Int? = null): AnswerActivity {
        // Type "0" opens practice and "1" an exam, as the tests use them; the title built here is
        // what the retake test checks.
        AnswerActivity.openMain(main, bank, "题库$bank", type)
        val a = next(AnswerActivity::class.java)
        resume?.let { reply("是否跳转至未做的题目?", it) }
        // Also waits for the fragment views, since page(i) and item() fail on a fragment whose
        // view is not made yet.
        waitUntil("the questions of bank $bank") { a.mDataList.isNotEmpty() && a.fragments.all { it.view != null } }
        return a
    }

    /** What the stand-in answers to [path] for the logged-in user. */
    private fun standIn(path: String, vararg p: Pair<String, String>): JsonObject {
        // userId always goes first, taken from Constans, so each call speaks for whoever the app
        // has logged in.
        val form = FormBody.Builder().add("userId", Constans.userId).apply { p.forEach { add(it.first, it.second) } }.build()
        // A separate OkHttpClient, so these calls never show in the app's dispatcher that settle()
        // watches; the body must be a JSON object or parsing throws.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + path).post(form).build()).execute()
            .use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    private fun AnswerActivity.page(i: Int) = (fragments[i] as AnswerFragment).view!!
    /**
     * Needs the row laid out: an off-screen position has no view holder, and the !! throws.
     */
    private fun View.item(list: Int, i: Int) = findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.row(i: Int) = item(R.id.recyclerViewXuanZe, i)
    /**
     * The resource id the option's tick drawable was loaded from, such as icon_dui or icon_cuo;
     * list selects the option list, which has another id on the detail screen.
     */
    private fun View.mark(i: Int, list: Int = R.id.recyclerViewXuanZe) = shadowOf(item(list, i).findViewById<ImageView>(R.id.ivSelect).drawable).createdFromResId
    private fun View.grid(i: Int) = item(R.id.recyclerView, i).findViewById<View>(R.id.tvIndex)
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = click(findViewById(id))
    private fun View.tap(id: Int) = click(findViewById(id))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Type, number and count of the question shown. */
    private fun AnswerActivity.head() = text(R.id.tvAnswerType) + " " + text(R.id.tvAnswerNumber) + text(R.id.tvQuesionNumber)
    /** Score, accuracy, answered / all, time. */
    private fun Activity.result() = listOf(R.id.tvFenShu, R.id.tvZhengQueLv, R.id.tvAnswerNumber, R.id.tvTime).joinToString(" ") { text(it) }

    /** Waits for the app's question [message] and answers it with [button]. */
    private fun reply(message: String, button: Int) {
        var d: MyBaseDialog? = null
        // Takes the newest showing MyBaseDialog, so an older dialog still on screen is passed
        // over.
        waitUntil(message) { d = ShadowDialog.getShownDialogs().filterIsInstance<MyBaseDialog>().lastOrNull { it.isShowing }; d != null }
        assertEquals(message, d!!.findViewById<TextView>(R.id.tvMessage).text.toString())
        click(d!!.findViewById(button))
    }

    /** Leaves a paper half done: back, and giving up confirmed. */
    private fun leave(a: AnswerActivity) {
        a.tap(R.id.iv_back_title)
        reply("确定放弃答题吗?", R.id.tvMiddle)
        waitUntil("the paper left") { a.isFinishing }
        // back() destroys the paper and resumes main, so the next open() starts from a resumed
        // MainActivity.
        back(a, main)
    }

    @Test
    fun practiceGradesEachAnswerAndHandsIn() {
        buyer()
        val a = open("1", "0")
        assertEquals("单选题 1/5", a.head())
        // single choice: graded on the tap, the answer panel opens, the stand-in keeps it
        click(a.page(0).row(1))
        // Row 1 is option B, which is wrong here, so it gets the cross and the server stores "B"
        // as lastData.
        assertEquals(R.mipmap.icon_cuo, a.page(0).mark(1))
        assertTrue(a.page(0).shows(R.id.llDaAn))
        // Polled because saving is a request the app sends after the tap; data[0] is the first
        // record returned for tkId 1.
        waitUntil("the answer saved") { standIn("api/tkTiku/getTikuByUser", "tkId" to "1").getAsJsonArray("data")?.get(0)?.asJsonObject?.get("lastData")?.asString == "B" }
        // multiple choice: graded on submit; A alone of A,C is wrong
        a.tap(R.id.tvNext)
        assertEquals("多选题 2/5", a.head())
        click(a.page(1).row(0))
        // Ticking alone grades nothing: the answer panel stays closed until submit.
        assertFalse(a.page(1).shows(R.id.llDaAn))
        a.page(1).tap(R.id.tvCommit)
        assertEquals("2", a.mDataList[1].answerResult)
        assertTrue(a.page(1).shows(R.id.llDaAn))
        // the picker: the wrong tab holds 1 and 2; a number jumps there
        a.tap(R.id.tvSelectQuestion)
        val picker = next(SelectQuestionActivity::class.java)
        val tabs = picker.supportFragmentManager.fragments.map { it.view!! }
        // Tab 1 lists the wrong answers, here questions 1 and 2, hence 2.
        assertEquals(2, tabs[1].findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // Grid index 4 is question 5, the last, so the next button shows the hand-in label.
        click(tabs[0].grid(4))
        back(picker, a)
        assertEquals("问答题 5/5 提交", a.head() + " " + a.text(R.id.tvNext))
        // essay: text first
        a.page(4).tap(R.id.tvCommit)
        assertEquals("请先作答！", toast())
        a.page(4).type(R.id.etRemark, "有害反应")
        a.page(4).tap(R.id.tvCommit)
        assertEquals("1", a.mDataList[4].answerResult)
        assertTrue(a.page(4).shows(R.id.llDaAn))
        a.tap(R.id.tvLast)
        assertEquals("填空题 4/5 下一题", a.head() + " " + a.text(R.id.tvNext))
        a.tap(R.id.tvNext)
        // Question 4 stays unanswered: the first tap moves to 5/5, the second hands in.
        a.tap(R.id.tvNext)
        // 20 and 33% fit one right answer (question 5) out of 5 questions and out of 3 answered.
        // %% is a literal percent sign and %02d takes a.time, so the string matches only while
        // a.time is below 60.
        assertEquals("20 33%% 3/5 00:00:%02d".format(a.time), next(AnswerResultActivity::class.java).result())
    }

    @Test
    fun resumeOffersTheSavedAnswers() {
        buyer()
        var a = open("1", "0")
        // Option A of question 1, then A and C of question 2, are the right answers, so both are
        // saved as "1".
        click(a.page(0).row(0))
        a.tap(R.id.tvNext)
        click(a.page(1).row(0))
        click(a.page(1).row(2))
        a.page(1).tap(R.id.tvCommit)
        leave(a)
        // accepted: the answers and the page come back
        a = open("1", "0", R.id.tvMiddle)
        assertEquals(listOf("1", "1", "0", "0", "0"), a.mDataList.map { it.answerResult })
        assertEquals("多选题 2/5", a.head())
        // Row 2 (option C) shows the right-answer tick, restored from the saved answer.
        assertEquals(R.mipmap.icon_dui, a.page(1).mark(2))
        assertTrue(a.page(1).shows(R.id.llDaAn))
        leave(a)
        // declined: a fresh paper, and the stand-in drops the old one
        a = open("1", "0", R.id.tvLeft)
        assertEquals(listOf("0", "0", "0", "0", "0"), a.mDataList.map { it.answerResult })
        assertEquals("单选题 1/5", a.head())
        assertFalse(a.page(0).shows(R.id.llDaAn))
        assertEquals("0", standIn("api/tkTiku/getTikuByUser", "tkId" to "1").get("code").asString)
    }

    @Test
    fun examIsGradedOnlyAfterHandIn() {
        buyer()
        val a = open("2", "1")
        // Exam mode shows the hand-in button from the start.
        assertTrue(a.findViewById<View>(R.id.tvJiaoJuan).isShown)
        // A string comparison works because the clock text is fixed-width HH:MM:SS, so any time
        // past zero sorts above "00:00:00".
        waitUntil("the clock to run") { a.text(R.id.tvTime) > "00:00:00" }
        // answers are kept, not graded, while the clock runs
        click(a.page(0).row(0))
        // Graded at once as wrong ("2"), yet the tick icon only shows the pick, and the answer
        // panel stays hidden until hand-in.
        assertEquals("2", a.mDataList[0].answerResult)
        assertFalse(a.page(0).shows(R.id.llDaAn))
        assertEquals(R.mipmap.icon_dui, a.page(0).mark(0))
        a.tap(R.id.tvSelectQuestion)
        var picker = next(SelectQuestionOfKaoShiActivity::class.java)
        // Before hand-in the second tab lists answered questions; the last check of this test sees
        // the same tab list wrong ones.
        assertEquals("已答", picker.text(R.id.tvTab2))
        click(picker.supportFragmentManager.fragments[0].view!!.grid(2))
        back(picker, a)
        assertEquals("多选题 3/3", a.head())
        // The last question of an exam has no next button, so hand-in is the only way on.
        assertFalse(a.findViewById<View>(R.id.tvNext).isShown)
        click(a.page(2).row(0))
        click(a.page(2).row(1))
        assertEquals("1", a.mDataList[2].answerResult)
        assertFalse(a.page(2).shows(R.id.llDaAn))
        // question 2 left: asked first; the result is the stand-in's
        a.tap(R.id.tvJiaoJuan)
        reply("你有题目未做完，确定交卷吗?", R.id.tvMiddle)
        val result = next(AnswerResultActivity::class.java)
        // 33 is one right answer out of 3 questions (100/3), and 50% is 1 of the 2 answered.
        assertEquals("33 50%% 2/3 00:00:%02d".format(a.time), result.result())
        // the grid jumps back to question 1, now graded and closed
        click(result.window.decorView.grid(0))
        back(result, a)
        assertEquals("单选题 1/3", a.head())
        assertFalse(a.findViewById<View>(R.id.tvJiaoJuan).isShown)
        assertTrue(a.page(0).shows(R.id.llDaAn))
        assertEquals(R.mipmap.icon_cuo, a.page(0).mark(0))
        click(a.page(0).row(1))
        // After hand-in, taps are refused with a toast and the grade stays "2".
        assertEquals("您已交卷！", toast())
        assertEquals("2", a.mDataList[0].answerResult)
        a.tap(R.id.tvSelectQuestion)
        picker = next(SelectQuestionOfKaoShiActivity::class.java)
        assertEquals("错题", picker.text(R.id.tvTab2))
    }

    @Test
    fun examMultiChoiceUntickAndHandIn() {
        buyer()
        val a = open("2", "1")
        a.tap(R.id.tvNext)
        a.tap(R.id.tvNext)
        // the only tick taken off again: the row shows unticked
        click(a.page(2).row(2))
        click(a.page(2).row(2))
        assertEquals(R.mipmap.icon_answer_no_check, a.page(2).mark(2))
        // A and C of A,B, handed in: C is marked wrong
        click(a.page(2).row(0))
        click(a.page(2).row(2))
        a.tap(R.id.tvJiaoJuan)
        reply("你有题目未做完，确定交卷吗?", R.id.tvMiddle)
        val result = next(AnswerResultActivity::class.java)
        // The result page's own back button closes it, and back() then resumes the paper.
        result.tap(R.id.iv_back_title)
        back(result, a)
        assertEquals(listOf(R.mipmap.icon_dui, R.mipmap.icon_cuo), listOf(0, 2).map { a.page(2).mark(it) })
    }

    @Test
    fun clockStopsWhenTheScreenCloses() {
        buyer()
        val a = open("1", "0")
        // the same account logs in on another device: the push closes the screen
        standIn("api/tkUser/login", "phone" to Constans.userPhone, "password" to "123456")
        waitUntil("the screen closed") { a.isFinishing }
        back(a, main)
        val time = a.time
        // 1.5 s covers at least one tick of a per-second clock, so an unchanged a.time shows the
        // clock stopped.
        Thread.sleep(1500)
        assertEquals(time, a.time)
    }

    @Test
    fun resultPageShowsAnswersAndRetakes() {
        // Subject 211 holds bank 3, a paper of two questions: a single choice and an essay.
        buyer("211")
        val a = open("3", "0")
        // Option B, which is wrong: the detail page shows C as the answer.
        click(a.page(0).row(1))
        a.tap(R.id.tvNext)
        a.page(1).type(R.id.etRemark, "丧失胜诉权")
        a.page(1).tap(R.id.tvCommit)
        a.tap(R.id.tvNext)
        val result = next(AnswerResultActivity::class.java)
        // every question with the option chosen and the right one
        result.tap(R.id.tvLookDaAn)
        val detail = next(AnswerDetailActivity::class.java)
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, rows.adapter!!.itemCount)
        val first = rows.item(R.id.recyclerView, 0)
        assertEquals("C", first.findViewById<TextView>(R.id.tvDaAn).text.toString())
        // Options B and C of row 0, read from the row's inner option list (id recyclerview, lower
        // case) rather than the outer list: B carries the cross and C the unticked icon.
        assertEquals(listOf(R.mipmap.icon_cuo, R.mipmap.icon_answer_no_check), (1..2).map { first.mark(it, R.id.recyclerview) })
        // Row 1 may be off screen; scrolling and waiting gives it a view holder before item()
        // reads it.
        rows.scrollToPosition(1)
        waitUntil("the essay row") { rows.findViewHolderForAdapterPosition(1) != null }
        val second = rows.item(R.id.recyclerView, 1)
        assertEquals("丧失胜诉权", second.findViewById<TextView>(R.id.tvDate).text.toString())
        // An essay row shows the typed text and hides the option list.
        assertTrue(second.shows(R.id.tvDate) && !second.shows(R.id.recyclerview))
        detail.tap(R.id.iv_back_title)
        back(detail, result)
        // retake: a fresh paper of the same bank
        result.tap(R.id.tvChongXin)
        // The retake comes back as an activity result; handing it to the paper makes that paper
        // finish and start a fresh AnswerActivity of the same bank.
        backWithResult(result, a)
        assertTrue(a.isFinishing)
        val again = next(AnswerActivity::class.java)
        // Waits until both question pages of bank 3 have views before reading them.
        waitUntil("the new paper") { again.fragments.size == 2 && again.fragments.all { it.view != null } }
        assertEquals("题库3", again.text(R.id.tv_title_title))
        assertEquals(listOf("0", "0"), again.mDataList.map { it.answerResult })
    }

    @Test
    fun favouriteReportAndNoteFromTheAnswerScreen() {
        buyer()
        val a = open("1", "0")
        val collect = a.findViewById<TextView>(R.id.tvCollect)
        fun favourites() = standIn("api/tkUserCollection/myCollection").getAsJsonArray("rows").size()
        // Two rounds toggle the favourite on and then off; each round checks the label, the icon
        // and the count on the server.
        for ((label, icon, count) in listOf(Triple("已收藏", R.mipmap.icon_answer_shoucang_check, 1), Triple("收藏", R.mipmap.icon_answer_shoucang, 0))) {
            click(collect)
            waitUntil(label) { collect.text == label }
            // compoundDrawables[1] is the top drawable, in left, top, right, bottom order.
            assertEquals(icon, shadowOf(collect.compoundDrawables[1]).createdFromResId)
            assertEquals(count, favourites())
        }
        // error report: a type and a text, then the stand-in has it
        a.tap(R.id.tvFeedback)
        val report = next(FanKuiActivity::class.java)
        assertEquals("单选题", report.text(R.id.tvType))
        report.tap(R.id.tvCommit)
        assertEquals("请选择反馈类型！", toast())
        // Feedback type row 1, which the server records as "答案有误".
        click(report.window.decorView.item(R.id.recyclerView, 1))
        report.tap(R.id.tvCommit)
        assertEquals("请详细描述本题错误！", toast())
        report.window.decorView.type(R.id.etRemark, "答案应为B")
        report.tap(R.id.tvCommit)
        waitUntil("the report sent") { report.isFinishing }
        assertEquals("感谢您的反馈，管理员会尽快核实", toast())
        val sent = server.feedbacks().last()
        // titleId 101 is question 1 of bank 1, the question on screen.
        assertEquals(listOf(Constans.userId, "101", "答案有误", "答案应为B"), listOf("userId", "titleId", "type", "content").map { sent.get(it).asString })
        back(report, a)
        // note: saved, and shown again
        a.tap(R.id.tvMakeNote)
        var note = next(MarkNoteActivity::class.java)
        note.tap(R.id.tvCommit)
        // An empty note is refused with a toast, and the screen stays open.
        assertEquals("请输入笔记内容！", toast())
        note.window.decorView.type(R.id.etRemark, "记住：解热镇痛")
        note.tap(R.id.tvCommit)
        waitUntil("the note saved") { note.isFinishing }
        assertEquals("保存成功", toast())
        back(note, a)
        a.tap(R.id.tvMakeNote)
        note = next(MarkNoteActivity::class.java)
        // The saved note is loaded back into the field, so the wait polls for its text.
        waitUntil("the note shown again") { note.text(R.id.etRemark) == "记住：解热镇痛" }
    }
}
