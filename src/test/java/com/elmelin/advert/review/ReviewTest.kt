package com.elmelin.advert.review

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elmelin.advert.AppTest
import com.elmelin.advert.Constans
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.collect.CollectAnswerActivity
import com.elmelin.advert.activity.collect.CollectQuesstionListActivity
import com.elmelin.advert.activity.collect.MyCollectActivity
import com.elmelin.advert.activity.errorquestion.ErrorAnswerActivity
import com.elmelin.advert.activity.errorquestion.ErrorQuesstionListActivity
import com.elmelin.advert.activity.errorquestion.MyErrorActivity
import com.elmelin.advert.activity.note.MarkNoteActivity
import com.elmelin.advert.activity.note.MyNotesActivity
import com.elmelin.advert.activity.note.NotesAnswerActivity
import com.elmelin.advert.activity.note.NotesQuesstionListActivity
import com.elmelin.advert.activity.question.AnswerActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Notes, wrong answers and favourites, each from the mine tab: a bank's group, its questions, one
 * question answered again, and deletions that reach the stand-in. The answers, notes and
 * favourites behind them are posted first as the answer screen posts them.
 */
class ReviewTest : AppTest() {

    private val bank = "药学专业知识 第一章" // questions 101-105 of subject 111

    @Test
    fun notes() {
        val main = signUp()
        post("api/tkUserNotes/addNotes", "titleId" to "102", "content" to "青霉素、头孢")
        post("api/tkUserNotes/addNotes", "titleId" to "101", "content" to "解热镇痛")
        val my = open(main, R.id.tvMyBiJi, MyNotesActivity::class.java)
        assertEquals(listOf("$bank 共2题"), rows(my))

        click(list(my).getChildAt(0))
        val titles = next(NotesQuesstionListActivity::class.java)
        assertEquals("（共2题）", text(titles, R.id.tvNumber))
        swipeTap(list(titles), 0)
        waitUntil("note 102 deleted") { list(titles).adapter!!.itemCount == 1 }
        assertEquals(listOf("101"), ids("api/tkUserNotes/notesList", "tktitle" to bank))
        click(list(titles).getChildAt(0)) // the row left opens its own question
        val answer = next(NotesAnswerActivity::class.java)
        assertEquals("单选题 1/1", header(answer))
        assertShows(answer, "阿司匹林属于哪类药物？")
        click(answer.findViewById(R.id.tvMakeNote))
        val note = next(MarkNoteActivity::class.java)
        waitUntil("the note") { text(note, R.id.etRemark) == "解热镇痛" }
        click(note.findViewById(R.id.iv_back_title))
        back(note, answer)
        pick(answer, 1) // B: wrong, saved like any answer
        waitUntil("the answer at the stand-in") { ids("api/tkUserError/errorList", "tktitle" to bank) == listOf("101") }

        click(answer.findViewById(R.id.iv_back_title))
        back(answer, titles)
        click(titles.findViewById(R.id.iv_back_title))
        back(titles, my)
        waitUntil("my notes again") { rows(my) == listOf("$bank 共1题") }
        swipeTap(list(my), 0)
        waitUntil("all notes deleted") { list(my).adapter!!.itemCount == 0 }
        assertEquals(0, post("api/tkUserNotes/myNotes").getAsJsonArray("rows").size())
    }

    @Test
    fun wrongAnswers() {
        AnswerActivity.isFinish = true // as a paper handed in earlier leaves it
        val main = signUp()
        answer("101" to "B", "102" to "B", "103" to "B", "104" to "B")
        val my = open(main, R.id.tvMyCuoTi, MyErrorActivity::class.java)
        assertEquals("错题强化", text(my, R.id.tv_title_title))
        assertEquals(listOf("$bank 共3题"), rows(my))

        click(list(my).getChildAt(0))
        val titles = next(ErrorQuesstionListActivity::class.java)
        waitUntil("the wrong answers") { list(titles).childCount == 3 }
        swipeTap(list(titles), 2)
        waitUntil("103 deleted") { list(titles).adapter!!.itemCount == 2 }
        assertEquals(listOf("101", "102"), ids("api/tkUserError/errorList", "tktitle" to bank))

        click(list(titles).getChildAt(0))
        val answer = next(ErrorAnswerActivity::class.java)
        assertShows(answer, "阿司匹林属于哪类药物？")
        pick(answer, 0) // A: right this time
        waitUntil("the answer at the stand-in") { post("api/tkUser/userInfo").getAsJsonObject("data")["zhengquelv"].asString == "50" }
        click(answer.findViewById(R.id.tvJiaoJuan)) // 已掌握
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvMiddle))
        waitUntil("101 left the list") { list(titles).adapter!!.itemCount == 1 && text(titles, R.id.tvNumber) == "（共1题）" }
        assertEquals("多选题 1/1", header(answer))
        assertEquals(listOf("102"), ids("api/tkUserError/errorList", "tktitle" to bank))

        click(answer.findViewById(R.id.iv_back_title))
        back(answer, titles)
        click(titles.findViewById(R.id.iv_back_title))
        back(titles, my)
        waitUntil("my wrong answers again") { rows(my) == listOf("$bank 共1题") }
        swipeTap(list(my), 0)
        waitUntil("the group deleted") { list(my).adapter!!.itemCount == 0 }
        assertEquals(0, post("api/tkUserError/myError").getAsJsonArray("rows").size())
    }

    @Test
    fun favourites() {
        val main = signUp()
        answer("101" to "A")
        for (id in listOf("101", "102", "201")) post("api/tkUserCollection/addCollection", "titleId" to id)
        val my = open(main, R.id.tvMyShouCang, MyCollectActivity::class.java)
        assertEquals(listOf("$bank 共2题", "药学专业知识 模拟卷一 共1题"), rows(my))

        click(list(my).getChildAt(0))
        val titles = next(CollectQuesstionListActivity::class.java)
        assertEquals(2, list(titles).adapter!!.itemCount)
        swipeTap(list(titles), 0)
        waitUntil("101 removed") { list(titles).adapter!!.itemCount == 1 }
        assertEquals("（共1题）", text(titles, R.id.tvNumber))
        assertEquals(listOf("102", "201"), ids("api/tkUserCollection/myCollection"))
        click(list(titles).getChildAt(0)) // the row left opens its own question
        val answer = next(CollectAnswerActivity::class.java)
        assertEquals("多选题 1/1", header(answer))
        assertShows(answer, "下列属于抗生素的是？")
        assertEquals("已收藏", text(answer, R.id.tvCollect))
        click(answer.findViewById(R.id.tvCollect))
        waitUntil("102 left the list") { list(titles).adapter!!.itemCount == 0 && text(titles, R.id.tvNumber) == "（共0题）" }
        assertEquals(listOf("201"), ids("api/tkUserCollection/myCollection"))

        back(answer, titles) // the last favourite gone, the screen closed itself
        click(titles.findViewById(R.id.iv_back_title))
        back(titles, my)
        waitUntil("my favourites again") { rows(my) == listOf("药学专业知识 模拟卷一 共1题") }
        swipeTap(list(my), 0)
        waitUntil("the group removed") { list(my).adapter!!.itemCount == 0 }
        assertEquals(emptyList<String>(), ids("api/tkUserCollection/myCollection"))
    }

    @Test
    fun notesFollowTheTappedRow() {
        val main = signUp()
        for (id in listOf("101", "102", "103", "104")) post("api/tkUserNotes/addNotes", "titleId" to id, "content" to "笔记")
        click(list(open(main, R.id.tvMyBiJi, MyNotesActivity::class.java)).getChildAt(0))
        val titles = next(NotesQuesstionListActivity::class.java)
        deleteTwoRows(list(titles))
        waitUntil("101 and 102 deleted") { list(titles).adapter!!.itemCount == 2 }
        click(list(titles).getChildAt(0))
        val answer = next(NotesAnswerActivity::class.java)
        assertShows(answer, "维生素C可以预防坏血病。")
        synchronized(server) { // 103 collected, the reply comes on 104
            click(answer.findViewById(R.id.tvCollect))
            click(answer.findViewById(R.id.tvNext))
        }
        settle()
        assertEquals("收藏", text(answer, R.id.tvCollect))
        click(answer.findViewById(R.id.tvLast))
        assertEquals("已收藏", text(answer, R.id.tvCollect))
        synchronized(server) { // 103 uncollected, the reply comes on 104
            click(answer.findViewById(R.id.tvCollect))
            click(answer.findViewById(R.id.tvNext))
        }
        settle()
        click(answer.findViewById(R.id.tvLast))
        assertEquals("收藏", text(answer, R.id.tvCollect))
        assertEquals(emptyList<String>(), ids("api/tkUserCollection/myCollection"))
    }

    @Test
    fun wrongAnswersFollowTheTappedRow() {
        val main = signUp()
        answer("101" to "B", "102" to "B", "103" to "B", "104" to "A")
        post("api/tkUserCollection/addCollection", "titleId" to "104")
        click(list(open(main, R.id.tvMyCuoTi, MyErrorActivity::class.java)).getChildAt(0))
        val titles = next(ErrorQuesstionListActivity::class.java)
        waitUntil("the wrong answers") { list(titles).adapter?.itemCount == 4 }
        deleteTwoRows(list(titles))
        waitUntil("101 and 102 deleted") { list(titles).adapter!!.itemCount == 2 }
        click(list(titles).getChildAt(0))
        val answer = next(ErrorAnswerActivity::class.java)
        assertShows(answer, "维生素C可以预防坏血病。")
        assertEquals("收藏", text(answer, R.id.tvCollect))
        val pager = answer.findViewById<ViewPager>(R.id.viewPager)
        drag(pager, pager.height / 2f, pager.width * 0.9f, pager.width * 0.1f) // a swipe to 104
        assertShows(answer, "胰岛素由____分泌。")
        assertEquals("已收藏", text(answer, R.id.tvCollect))
        synchronized(server) { // 104 mastered, the reply comes on 103
            click(answer.findViewById(R.id.tvJiaoJuan))
            click(ShadowDialog.getLatestDialog().findViewById(R.id.tvMiddle))
            click(answer.findViewById(R.id.tvLast))
        }
        waitUntil("104 left the list") { list(titles).adapter!!.itemCount == 1 }
        assertShows(answer, "维生素C可以预防坏血病。")
        assertEquals(listOf("103"), ids("api/tkUserError/errorList", "tktitle" to bank))
    }

    @Test
    fun favouritesFollowTheTappedRow() {
        val main = signUp()
        for (id in listOf("101", "102", "103", "104")) post("api/tkUserCollection/addCollection", "titleId" to id)
        click(list(open(main, R.id.tvMyShouCang, MyCollectActivity::class.java)).getChildAt(0))
        val titles = next(CollectQuesstionListActivity::class.java)
        deleteTwoRows(list(titles))
        waitUntil("101 and 102 removed") { list(titles).adapter!!.itemCount == 2 }
        click(list(titles).getChildAt(0))
        val answer = next(CollectAnswerActivity::class.java)
        assertShows(answer, "维生素C可以预防坏血病。")
        synchronized(server) { // 103 removed, the reply comes on 104
            click(answer.findViewById(R.id.tvCollect))
            click(answer.findViewById(R.id.tvNext))
        }
        waitUntil("103 left the list") { list(titles).adapter!!.itemCount == 1 }
        assertShows(answer, "胰岛素由____分泌。")
        assertEquals(listOf("104"), ids("api/tkUserCollection/myCollection"))
    }

    /** A fresh user registers (through the login dialog) and buys subject 111. */
    private fun signUp(): MainActivity {
        val phone = newPhone()
        val main = start(MainActivity::class.java)
        register(phone, "123456")
        server.buyForTest(phone, "111")
        return main
    }

    /** Mine tab, then the entry [id]. */
    private fun <T : Activity> open(main: MainActivity, id: Int, cls: Class<T>): T {
        click(main.findViewById(R.id.tvWoDe))
        click(main.findViewById(id))
        val screen = next(cls)
        waitUntil("the groups of ${cls.simpleName}") { list(screen).childCount > 0 }
        return screen
    }

    /** Answers of bank 1 saved as the answer screen saves them (question id to option picked). */
    private fun answer(vararg picks: Pair<String, String>) {
        val right = mapOf("101" to "A", "102" to "A,C", "103" to "A", "104" to "B")
        val records = picks.joinToString(",", "[", "]") { (id, pick) ->
            """{"complete":"${if (right[id] == pick) 1 else 2}","titleId":"$id","remarks":"$pick"}"""
        }
        post("api/tkTiku/add", "tKId" to "1", "time" to "0", "number" to "0", "status" to "0", "ykAnswerRecords" to records)
    }

    /** Posts a form to the stand-in as the app does (user id, token header). */
    private fun post(path: String, vararg form: Pair<String, String>): JsonObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.doOutput = true // a POST of application/x-www-form-urlencoded
        if (Constans.token.isNotEmpty()) c.setRequestProperty("token", Constans.token)
        c.outputStream.use { it.write((form.toList() + ("userId" to Constans.userId)).joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        val reply = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        assertEquals(reply.toString(), "0", reply["code"].asString)
        return reply
    }

    /** Question ids of a stand-in list: grouped rows (tkTitles) or rows with their tkTitle. */
    private fun ids(path: String, vararg form: Pair<String, String>) = post(path, *form).getAsJsonArray("rows").flatMap { row ->
        val r = row.asJsonObject
        if (r.has("tkTitles")) r.getAsJsonArray("tkTitles").map { it.asJsonObject["id"].asString } else listOf(r["titleId"].asString)
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun header(a: Activity) = text(a, R.id.tvAnswerType) + " " + text(a, R.id.tvAnswerNumber) + text(a, R.id.tvQuesionNumber)

    private fun rows(a: Activity) = (0 until list(a).childCount).map { list(a).getChildAt(it) }.filter { it.translationX == 0f }
        .map { it.findViewById<TextView>(R.id.tvTitle).text.toString() + " " + it.findViewById<TextView>(R.id.tvNum).text }

    /** The answer screen's current page. */
    private fun page(a: FragmentActivity): View {
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        return (pager.adapter as FragmentPagerAdapter).getItem(pager.currentItem).requireView()
    }

    private fun assertShows(a: FragmentActivity, question: String) {
        waitUntil("the question") { (shadowOf(page(a).findViewById<WebView>(R.id.webViewTitle)).lastLoadDataWithBaseURL?.data ?: "").contains(question) }
    }

    /** Taps option [index] of the current question. */
    private fun pick(a: FragmentActivity, index: Int) {
        val options = page(a).findViewById<RecyclerView>(R.id.recyclerViewXuanZe)
        waitUntil("the options") { options.childCount > index }
        click(options.getChildAt(index))
    }

    /** Swipes row [index] left as a finger does, then taps the menu button revealed at its right end. */
    private fun swipeTap(list: RecyclerView, index: Int) {
        val row = list.getChildAt(index)
        val y = row.top + row.height / 2f
        drag(list, y, row.right - 10f, row.right - 10f - row.width * 5 / 6f)
        drag(list, y, row.right - 5f, row.right - 5f)
        waitUntil("the menu tap") { true }
    }

    /** Swipe-deletes rows 0 and 1; the stand-in holds the first request until the second is sent. */
    private fun deleteTwoRows(list: RecyclerView) = synchronized(server) {
        swipeTap(list, 0)
        waitUntil("the first request at the stand-in") {
            Thread.getAllStackTraces().keys.any { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED }
        }
        swipeTap(list, 1)
    }

    /** A finger put on [v] at ([from], [y]), moved in five steps to [to], and lifted. */
    private fun drag(v: View, y: Float, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0).also {
            v.dispatchTouchEvent(it)
            it.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, from)
        for (step in 1..5) touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 5)
        touch(MotionEvent.ACTION_UP, to)
    }
}
