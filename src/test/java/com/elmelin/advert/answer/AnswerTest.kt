package com.elmelin.advert.answer

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Answering questions: practice, resume, exam, the result page, and the tools of the answer screen. */
class AnswerTest : AppTest() {

    private lateinit var main: MainActivity

    /** A fresh user, registered and logged in through the app, who has bought [subject]. */
    private fun buyer(subject: String = "111") {
        val phone = newPhone()
        main = start(MainActivity::class.java)
        register(phone, "123456")
        login(phone, "123456")
        server.buyForTest(phone, subject)
    }

    /** Opens a bank as its list row does, and waits for its questions. */
    private fun open(bank: String, type: String): AnswerActivity {
        AnswerActivity.openMain(main, bank, "题库$bank", type)
        val a = next(AnswerActivity::class.java)
        waitUntil("the questions of bank $bank") { a.mDataList.isNotEmpty() && a.fragments.all { it.view != null } }
        return a
    }

    /** What the stand-in answers to [path] for the logged-in user. */
    private fun standIn(path: String, vararg p: Pair<String, String>): JsonObject {
        val form = FormBody.Builder().add("userId", Constans.userId).apply { p.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + path).post(form).build()).execute()
            .use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    private fun savedAnswers(bank: String) = standIn("api/tkTiku/getTikuByUser", "tkId" to bank)

    private fun AnswerActivity.page(i: Int) = (fragments[i] as AnswerFragment).view!!
    private fun View.row(i: Int) = findViewById<RecyclerView>(R.id.recyclerViewXuanZe).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.grid(i: Int) = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.tvIndex)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog(): MyBaseDialog = ShadowDialog.getShownDialogs().filterIsInstance<MyBaseDialog>().last { it.isShowing }
    private fun MyBaseDialog.message() = findViewById<TextView>(R.id.tvMessage).text.toString()

    @Test
    fun practiceGradesEachAnswerAndHandsIn() {
        buyer()
        val a = open("1", "0")
        assertEquals(listOf("单选题", "1", "/5"), listOf(a.text(R.id.tvAnswerType), a.text(R.id.tvAnswerNumber), a.text(R.id.tvQuesionNumber)))
        // single choice: graded on the tap, the answer panel opens, the stand-in keeps it
        click(a.page(0).row(1))
        assertEquals("2", a.mDataList[0].answerResult)
        assertEquals(R.mipmap.icon_cuo, icon(a.page(0).row(1).findViewById(R.id.ivSelect)))
        assertTrue(a.page(0).shows(R.id.llDaAn))
        waitUntil("the answer saved") { savedAnswers("1").getAsJsonArray("data")?.get(0)?.asJsonObject?.get("lastData")?.asString == "B" }
        // multiple choice: nothing until submitted; A alone of A,C is wrong
        click(a.findViewById(R.id.tvNext))
        assertEquals(listOf("多选题", "2"), listOf(a.text(R.id.tvAnswerType), a.text(R.id.tvAnswerNumber)))
        click(a.page(1).row(0))
        assertEquals("0", a.mDataList[1].answerResult)
        assertTrue(!a.page(1).shows(R.id.llDaAn))
        click(a.page(1).findViewById(R.id.tvCommit))
        assertEquals("2", a.mDataList[1].answerResult)
        assertTrue(a.page(1).shows(R.id.llDaAn))
        // the picker: the wrong tab holds 1 and 2; a number jumps there
        click(a.findViewById(R.id.tvSelectQuestion))
        val picker = next(SelectQuestionActivity::class.java)
        val tabs = picker.supportFragmentManager.fragments.map { it.view!! }
        assertEquals(2, tabs[1].findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        click(tabs[0].grid(4))
        back(picker, a)
        assertEquals(listOf("问答题", "5", "提交"), listOf(a.text(R.id.tvAnswerType), a.text(R.id.tvAnswerNumber), a.text(R.id.tvNext)))
        // essay: text first
        click(a.page(4).findViewById(R.id.tvCommit))
        assertEquals("请先作答！", toast())
        a.page(4).findViewById<EditText>(R.id.etRemark).setText("有害反应")
        click(a.page(4).findViewById(R.id.tvCommit))
        assertEquals("1", a.mDataList[4].answerResult)
        assertTrue(a.page(4).shows(R.id.llDaAn))
        // previous and next relabel
        click(a.findViewById(R.id.tvLast))
        assertEquals(listOf("填空题", "4", "下一题"), listOf(a.text(R.id.tvAnswerType), a.text(R.id.tvAnswerNumber), a.text(R.id.tvNext)))
        click(a.findViewById(R.id.tvNext))
        click(a.findViewById(R.id.tvNext))
        val result = next(AnswerResultActivity::class.java)
        assertEquals(listOf("20", "33%", "3/5"), listOf(result.text(R.id.tvFenShu), result.text(R.id.tvZhengQueLv), result.text(R.id.tvAnswerNumber)))
    }

    /** Leaves a paper half done: back, and "give up" confirmed. */
    private fun leave(a: AnswerActivity) {
        click(a.findViewById(R.id.iv_back_title))
        assertEquals("确定放弃答题吗?", dialog().message())
        click(dialog().findViewById(R.id.tvMiddle))
        waitUntil("the paper left") { a.isFinishing }
        back(a, main)
    }

    @Test
    fun resumeOffersTheSavedAnswers() {
        buyer()
        var a = open("1", "0")
        click(a.page(0).row(0))
        click(a.findViewById(R.id.tvNext))
        click(a.page(1).row(0))
        click(a.page(1).row(2))
        click(a.page(1).findViewById(R.id.tvCommit))
        assertEquals(listOf("1", "1"), a.mDataList.take(2).map { it.answerResult })
        leave(a)
        // accept: the answers and the page come back
        AnswerActivity.openMain(main, "1", "题库1", "0")
        a = next(AnswerActivity::class.java)
        waitUntil("the resume offer") { ShadowDialog.getShownDialogs().any { it is MyBaseDialog && it.isShowing } }
        assertEquals("是否跳转至未做的题目?", dialog().message())
        click(dialog().findViewById(R.id.tvMiddle))
        waitUntil("the saved paper") { a.fragments.size == 5 && a.fragments.all { it.view != null } }
        assertEquals(listOf("1", "1", "0", "0", "0"), a.mDataList.map { it.answerResult })
        assertEquals(1, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("2", a.text(R.id.tvAnswerNumber))
        assertEquals(R.mipmap.icon_dui, icon(a.page(1).row(2).findViewById(R.id.ivSelect)))
        assertTrue(a.page(1).shows(R.id.llDaAn))
        leave(a)
        // decline: a fresh paper, and the stand-in forgets the old one
        AnswerActivity.openMain(main, "1", "题库1", "0")
        a = next(AnswerActivity::class.java)
        waitUntil("the resume offer") { ShadowDialog.getShownDialogs().any { it is MyBaseDialog && it.isShowing } }
        click(dialog().findViewById(R.id.tvLeft))
        waitUntil("a fresh paper") { a.fragments.size == 5 && a.fragments.all { it.view != null } }
        assertEquals(listOf("0", "0", "0", "0", "0"), a.mDataList.map { it.answerResult })
        assertEquals("1", a.text(R.id.tvAnswerNumber))
        assertTrue(!a.page(0).shows(R.id.llDaAn))
        assertEquals("0", savedAnswers("1").get("code").asString)
    }

    @Test
    fun examIsGradedOnlyAfterHandIn() {
        buyer()
        val a = open("2", "1")
        assertTrue(a.findViewById<View>(R.id.tvJiaoJuan).isShown)
        waitUntil("the clock to run") { a.text(R.id.tvTime) > "00:00:00" }
        // answers are kept, not graded, while the clock runs
        click(a.page(0).row(0))
        assertEquals("2", a.mDataList[0].answerResult)
        assertTrue(!a.page(0).shows(R.id.llDaAn))
        assertEquals(R.mipmap.icon_dui, icon(a.page(0).row(0).findViewById(R.id.ivSelect)))
        click(a.findViewById(R.id.tvSelectQuestion))
        var picker: Activity = next(SelectQuestionOfKaoShiActivity::class.java)
        assertEquals("已答", picker.text(R.id.tvTab2))
        click((picker as SelectQuestionOfKaoShiActivity).supportFragmentManager.fragments[0].view!!.grid(2))
        back(picker, a)
        assertEquals("3", a.text(R.id.tvAnswerNumber))
        assertTrue(!a.findViewById<View>(R.id.tvNext).isShown)
        click(a.page(2).row(0))
        click(a.page(2).row(1))
        assertEquals("1", a.mDataList[2].answerResult)
        assertTrue(!a.page(2).shows(R.id.llDaAn))
        // hand in with question 2 left: asked first; the result is the stand-in's
        click(a.findViewById(R.id.tvJiaoJuan))
        assertEquals("你有题目未做完，确定交卷吗?", dialog().message())
        click(dialog().findViewById(R.id.tvMiddle))
        val result = next(AnswerResultActivity::class.java)
        val time = "00:00:%02d".format(a.time)
        assertEquals(listOf("33", "50%", "2/3", time),
            listOf("tvFenShu", "tvZhengQueLv", "tvAnswerNumber", "tvTime").map { result.text(result.resources.getIdentifier(it, "id", result.packageName)) })
        // the grid jumps back to question 1, now graded and closed
        click(result.findViewById<View>(R.id.recyclerView).grid(0))
        back(result, a)
        assertEquals("1", a.text(R.id.tvAnswerNumber))
        assertTrue(!a.findViewById<View>(R.id.tvJiaoJuan).isShown)
        assertTrue(a.page(0).shows(R.id.llDaAn))
        assertEquals(R.mipmap.icon_cuo, icon(a.page(0).row(0).findViewById(R.id.ivSelect)))
        click(a.page(0).row(1))
        assertEquals("您已交卷！", toast())
        assertEquals("2", a.mDataList[0].answerResult)
        click(a.findViewById(R.id.tvSelectQuestion))
        picker = next(SelectQuestionOfKaoShiActivity::class.java)
        assertEquals("错题", picker.text(R.id.tvTab2))
    }

    @Test
    fun resultPageShowsAnswersAndRetakes() {
        buyer("211")
        val a = open("3", "0")
        click(a.page(0).row(1))
        click(a.findViewById(R.id.tvNext))
        a.page(1).findViewById<EditText>(R.id.etRemark).setText("丧失胜诉权")
        click(a.page(1).findViewById(R.id.tvCommit))
        click(a.findViewById(R.id.tvNext))
        val result = next(AnswerResultActivity::class.java)
        // view answers: every question, the option chosen and the right one
        click(result.findViewById(R.id.tvLookDaAn))
        val detail = next(AnswerDetailActivity::class.java)
        val rows = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, rows.adapter!!.itemCount)
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("C", first.findViewById<TextView>(R.id.tvDaAn).text.toString())
        val options = first.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(R.mipmap.icon_cuo, icon(options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.ivSelect)))
        assertEquals(R.mipmap.icon_answer_no_check, icon(options.findViewHolderForAdapterPosition(2)!!.itemView.findViewById(R.id.ivSelect)))
        rows.scrollToPosition(1)
        waitUntil("the essay row") { rows.findViewHolderForAdapterPosition(1) != null }
        val second = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("丧失胜诉权", second.findViewById<TextView>(R.id.tvDate).text.toString())
        assertTrue(second.shows(R.id.tvDate) && !second.shows(R.id.recyclerview))
        click(detail.findViewById(R.id.iv_back_title))
        back(detail, result)
        // retake: a fresh paper of the same bank
        click(result.findViewById(R.id.tvChongXin))
        backWithResult(result, a)
        assertTrue(a.isFinishing)
        val again = next(AnswerActivity::class.java)
        waitUntil("the new paper") { again.mDataList.size == 2 && again.fragments.all { it.view != null } }
        assertEquals("题库3", again.text(R.id.tv_title_title))
        assertEquals(listOf("0", "0"), again.mDataList.map { it.answerResult })
        click(again.page(0).row(2))
        assertEquals("1", again.mDataList[0].answerResult)
    }

    @Test
    fun favouriteReportAndNoteFromTheAnswerScreen() {
        buyer()
        val a = open("1", "0")
        val collect = a.findViewById<TextView>(R.id.tvCollect)
        fun favourites() = standIn("api/tkUserCollection/myCollection").getAsJsonArray("rows").size()
        click(collect)
        waitUntil("favourite") { collect.text == "已收藏" }
        assertEquals(R.mipmap.icon_answer_shoucang_check, shadowOf(collect.compoundDrawables[1]).createdFromResId)
        assertEquals(1, favourites())
        click(collect)
        waitUntil("not favourite") { collect.text == "收藏" }
        assertEquals(R.mipmap.icon_answer_shoucang, shadowOf(collect.compoundDrawables[1]).createdFromResId)
        assertEquals(0, favourites())
        // error report: a type and a text, then the stand-in has it
        click(a.findViewById(R.id.tvFeedback))
        val report = next(FanKuiActivity::class.java)
        assertEquals("单选题", report.text(R.id.tvType))
        click(report.findViewById(R.id.tvCommit))
        assertEquals("请选择反馈类型！", toast())
        click(report.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView)
        click(report.findViewById(R.id.tvCommit))
        assertEquals("请详细描述本题错误！", toast())
        report.findViewById<EditText>(R.id.etRemark).setText("答案应为B")
        click(report.findViewById(R.id.tvCommit))
        waitUntil("the report sent") { report.isFinishing }
        assertEquals("感谢您的反馈，管理员会尽快核实", toast())
        val sent = server.feedbacks().last()
        assertEquals(listOf(Constans.userId, "101", "答案有误", "答案应为B"), listOf("userId", "titleId", "type", "content").map { sent.get(it).asString })
        back(report, a)
        // note: saved, and shown again
        click(a.findViewById(R.id.tvMakeNote))
        var note = next(MarkNoteActivity::class.java)
        click(note.findViewById(R.id.tvCommit))
        assertEquals("请输入笔记内容！", toast())
        note.findViewById<EditText>(R.id.etRemark).setText("记住：解热镇痛")
        click(note.findViewById(R.id.tvCommit))
        waitUntil("the note saved") { note.isFinishing }
        assertEquals("保存成功", toast())
        back(note, a)
        click(a.findViewById(R.id.tvMakeNote))
        note = next(MarkNoteActivity::class.java)
        waitUntil("the note shown again") { note.text(R.id.etRemark) == "记住：解热镇痛" }
    }
}
