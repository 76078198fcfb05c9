/*
 * Drives the home and question-bank tabs of MainActivity against the test server, finding views by
 * their visible text rather than by position. at() climbs from a label to its list row or to an
 * ancestor with a given id, so taps land on the clickable container. opened() checks only the
 * Intent the app asked for, without starting that screen. newUser() registers through the login
 * dialog and can grant a subject on the server. answer() writes answer records straight to the
 * server, so home's counts change without the answer screen.
 */
package com.elmelin.advert.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmelin.advert.AppTest
import com.elmelin.advert.Constans
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.JiHuoActivity
import com.elmelin.advert.activity.MyWebActivity
import com.elmelin.advert.activity.SearchResultActivity
import com.elmelin.advert.activity.SelectTypeActivity
import com.elmelin.advert.activity.collect.MyCollectActivity
import com.elmelin.advert.activity.errorquestion.MyErrorActivity
import com.elmelin.advert.activity.question.AnswerActivity
import com.elmelin.advert.activity.question.QuestionListActivity
import com.elmelin.advert.activity.user.ForgetPassActivity
import com.elmelin.advert.activity.user.MyQuestionBankActivity
import com.elmelin.advert.dialog.JiHuoTiKuDialog
import com.elmelin.advert.dialog.LoginDialog
import com.elmelin.advert.dialog.SelectAnswerTypeDialog
import com.elmelin.advert.fragment.ShouYeFragment
import com.elmelin.advert.fragment.TiKuFragment
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Home tab, subject pickers, search, activation and the question list, as a user runs them. */
class HomeTest : AppTest() {

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Texts of the shown TextViews in pre-order, so a list's texts come in row order.
     */
    private fun View.texts() = views(this).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** The view with [id] (or else the list row) around the text [text]. */
    private fun View.at(text: String, id: Int = 0): View {
        // first() throws if no shown TextView has exactly this text.
        var v = views(this).first { it is TextView && it.isShown && it.text.toString() == text }
        // With id 0 it climbs until the parent is a RecyclerView, giving the row; otherwise until
        // a view carries id. Without such an ancestor, the cast fails at the top of the tree.
        while (if (id == 0) v.parent !is RecyclerView else v.id != id) v = v.parent as View
        return v
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private inline fun <reified T> dialog(): T {
        // Only the latest dialog counts, so an older dialog of type T underneath is not found.
        waitUntil("a dialog") { ShadowDialog.getLatestDialog() is T }
        return ShadowDialog.getLatestDialog() as T
    }

    /** The screen the app asked for last, not started. */
    private fun opened(cls: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil("start of ${cls.simpleName}") {
            // nextStartedActivity removes each Intent it returns, so intents for other screens
            // seen while waiting are dropped.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent?.component?.className == cls.name
        }
        return intent!!
    }

    private fun MainActivity.home() = supportFragmentManager.fragments.first { it is ShouYeFragment } as ShouYeFragment
    /**
     * The tappable cell (llAll) around a grid label on the home tab.
     */
    private fun MainActivity.grid(name: String) = home().requireView().at(name, R.id.llAll)
    private fun MainActivity.tiKu() = supportFragmentManager.fragments.first { it is TiKuFragment } as TiKuFragment
    private fun ShouYeFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Registers a new user from the login dialog (which logs them in), who comes back to home having bought [buy]. */
    private fun newUser(main: MainActivity, buy: String? = null): String {
        val phone = newPhone()
        val home = main.home()
        // The subject title shows that home has loaded before the login dialog is asked for.
        waitUntil("the subject") { home.text(R.id.tvTitle).isNotEmpty() }
        click(loginDialog().findViewById(R.id.tvGoRegister))
        val reg = next(ForgetPassActivity::class.java)
        newPassword(reg, phone, "123456")
        // Logged out, the count reads "?"; a number in its place shows that the new user has been
        // loaded.
        waitUntil("the user's score") { "?" !in home.text(R.id.tvPingFenNumber) }
        if (buy != null) server.buyForTest(phone, buy)
        // Granted before back(), so whatever home loads when it resumes already includes the
        // purchase.
        back(reg, main)
        // shouldJiHuo is true exactly when nothing was bought.
        waitUntil("the user's subjects") { home.shouldJiHuo() == (buy == null) }
        return phone
    }

    /** Records answers of bank [bank] as the app's AnswerActivity posts them ("1" right, "2" wrong). */
    private fun answer(bank: String, vararg results: Pair<String, String>) {
        // For example, "101" to "1" becomes [{"titleId":"101","complete":"1"}]; the whole array
        // goes URL-encoded as one form field.
        val records = results.joinToString(",", "[", "]") { """{"titleId":"${it.first}","complete":"${it.second}"}""" }
        val form = "userId=${Constans.userId}&tKId=$bank&status=0&ykAnswerRecords=" + URLEncoder.encode(records, "UTF-8")
        (URL(server.baseUrl() + "api/tkTiku/add").openConnection() as HttpURLConnection).run {
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.write(form.toByteArray())
            // Reading responseCode sends the request; anything but 200 fails the test.
            assertEquals(200, responseCode)
        }
    }

    @Test
    fun home() {
        val main = start(MainActivity::class.java)
        val home = main.home()
        // All three must hold: two banners, news loaded, and the grid label shown.
        waitUntil("the home data") { home.mBannerList.size == 2 && home.mZiXunList.isNotEmpty() && "我的收藏" in home.requireView().texts() }
        val texts = home.requireView().texts()
        assertTrue(texts.containsAll(listOf("章节练习", "模拟考试", "历年真题", "考前密押", "每日一练", "错题本", "我的收藏", "激活题库")))
        assertTrue(texts.containsAll(listOf("2024年执业药师考试报名时间公布", "如何高效刷题")))
        assertFalse("初级会计考试大纲解读" in texts) // not recommended
        assertEquals("执业药师《药学专业知识》", home.text(R.id.tvTitle))
        // Logged out, the question count is "?" and nothing is answered.
        assertEquals("共有?道题，已答0题", home.text(R.id.tvPingFenNumber))
        // The first view inside the banner with a click listener is the page to tap.
        click(views(home.requireView().findViewById(R.id.banner)).first { it.hasOnClickListeners() })
        assertEquals(server.baseUrl() + "img/guide.png", opened(MyWebActivity::class.java).getStringExtra("url"))

        newUser(main, "111")
        assertEquals("0%", home.text(R.id.tvTongGuoLv))
        // Two right answers and one wrong one of bank 1, written to the server directly.
        answer("1", "101" to "1", "102" to "1", "103" to "2")
        click(home.requireView().findViewById(R.id.ivSelectType))
        // Opening and leaving the picker without a choice makes home resume, and the wait below
        // sees the score reload.
        val select = next(SelectTypeActivity::class.java)
        click(select.findViewById(R.id.iv_back))
        back(select, main)
        // 8 matches the 5 questions of bank 1 plus the 3 of bank 2 in subject 111, and 25% is the
        // 2 right answers out of those 8.
        waitUntil("the score, not " + home.text(R.id.tvPingFenNumber)) { home.text(R.id.tvPingFenNumber) == "共有8道题，已答3题" }
        assertEquals("25%", home.text(R.id.tvTongGuoLv))
        assertEquals("执业药师《药学专业知识》", home.text(R.id.tvType))
    }

    @Test
    fun pickSubject() {
        val main = start(MainActivity::class.java)
        val home = main.home()
        newUser(main)
        click(home.requireView().findViewById(R.id.ivSelectType))
        val select = next(SelectTypeActivity::class.java)
        waitUntil("the subjects") { "财会类" in select.window.decorView.texts() }
        // Category first, then a subject within it; at() climbs to each tappable row container.
        click(select.window.decorView.at("财会类", R.id.llAll))
        click(select.window.decorView.at("经济法基础", R.id.llAllAll))
        // The pick returns as an activity result, so it must be handed to main.
        backWithResult(select, main)
        // Subject 211 has 2 questions.
        waitUntil("the score of the pick") { home.text(R.id.tvPingFenNumber) == "共有2道题，已答0题" }
        assertEquals("初级会计《经济法基础》", home.text(R.id.tvTitle))
        assertEquals("211", Constans.selectTypeId)
        // Lets the requests of the first pick end before the second pick starts.
        settle()

        click(main.findViewById(R.id.tvTiKu))
        val tiKu = main.tiKu().requireView()
        // The bank tab has its own picker; picking there switches back to home.
        click(tiKu.at("医学类", R.id.llAll))
        click(tiKu.at("药事管理与法规", R.id.llAllAll))
        waitUntil("the score of the pick") { home.text(R.id.tvPingFenNumber) == "共有0道题，已答0题" }
        assertEquals("执业药师《药事管理与法规》", home.text(R.id.tvTitle))
        assertEquals("112", Constans.selectTypeId)
        assertTrue(home.requireView().isShown) // back on the home tab
    }

    @Test
    fun navigation() {
        val main = start(MainActivity::class.java)
        val home = main.home()
        waitUntil("the grid") { "章节练习" in home.requireView().texts() }
        click(main.grid("章节练习"))
        // Logged out, a grid tap asks for a login.
        dialog<LoginDialog>()

        val phone = newUser(main)
        click(main.grid("章节练习"))
        // Logged in but without the subject, the grid opens activation for tid 111.
        val jiHuo = next(JiHuoActivity::class.java)
        assertEquals("111", jiHuo.intent.getStringExtra("tid"))
        server.buyForTest(phone, "111")
        click(jiHuo.findViewById(R.id.iv_back_title))
        back(jiHuo, main)
        // Waits until home learns of the grant made on the server.
        waitUntil("the subject bought") { !home.shouldJiHuo() }

        click(main.grid("章节练习"))
        val list = opened(QuestionListActivity::class.java)
        assertTrue(home.isSuccess) // the reward video played to its end
        assertEquals("1", list.getStringExtra(QuestionListActivity.POSOTION_navId))
        assertEquals("111", list.getStringExtra(QuestionListActivity.POSOTION_typeId))
        click(main.grid("错题本"))
        opened(MyErrorActivity::class.java)
        click(main.grid("我的收藏"))
        opened(MyCollectActivity::class.java)
        click(main.grid("激活题库"))
        // With the subject bought, the activation cell only shows a toast.
        assertEquals("该题库已激活", toast())
    }

    @Test
    fun activationIsRefused() {
        val main = start(MainActivity::class.java)
        newUser(main)
        click(main.grid("激活题库"))
        val jiHuo = next(JiHuoActivity::class.java) // after the reward video
        click(jiHuo.findViewById(R.id.tvCommit))
        // An empty code is refused with a toast right after the tap; an invalid one is refused
        // only after the server answers, hence the wait.
        assertEquals("请输入激活码！", toast())
        jiHuo.findViewById<EditText>(R.id.etCode).setText("ABCD-1234")
        click(jiHuo.findViewById(R.id.tvCommit))
        waitUntil("the refusal") { toast() == "激活码无效" }
        // A refused code keeps the activation screen open.
        assertFalse(jiHuo.isFinishing)

        click(main.findViewById(R.id.tvWoDe))
        click(main.findViewById(R.id.tvMyTiKu))
        val mine = next(MyQuestionBankActivity::class.java)
        click(mine.findViewById(R.id.tvCommit))
        assertEquals("请输入激活码", toast())
        mine.findViewById<EditText>(R.id.etCode).setText("ABCD-1234")
        click(mine.findViewById(R.id.tvCommit))
        waitUntil("the refusal") { toast() == "激活码无效" }
        // The typed code stays in the field, no bank is added, and home still asks for activation.
        assertEquals("ABCD-1234", mine.findViewById<EditText>(R.id.etCode).text.toString())
        assertEquals(0, mine.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertTrue(main.home().shouldJiHuo())
    }

    @Test
    fun search() {
        val main = start(MainActivity::class.java)
        val phone = newUser(main)
        click(main.findViewById(R.id.tvTiKu))
        val etSearch = main.tiKu().requireView().findViewById<EditText>(R.id.etSearch)
        // Fires the keyboard's search action as the IME would; with an empty field it only shows a
        // toast.
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入搜索内容！", toast())

        etSearch.setText("第一章")
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val result = next(SearchResultActivity::class.java)
        val jiHuo = dialog<JiHuoTiKuDialog>() // nothing bought: nothing found
        // tvLogin is the dialog's activation button.
        click(jiHuo.findViewById(R.id.tvLogin))
        assertEquals("请输入激活码！", toast())
        jiHuo.findViewById<EditText>(R.id.etCode).setText("ABCD-1234")
        click(jiHuo.findViewById(R.id.tvLogin))
        waitUntil("the refusal") { toast() == "激活码无效" }
        // The dialog stays open after the refusal, so it is closed by hand.
        assertTrue(jiHuo.isShowing)
        click(jiHuo.findViewById(R.id.ivClose))

        // Granting 111 lets the next search find its banks.
        server.buyForTest(phone, "111")
        result.findViewById<EditText>(R.id.etSearch).setText("药学")
        click(result.findViewById(R.id.tvSearch))
        val rows = result.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the banks found") { rows.texts().containsAll(listOf("药学专业知识 第一章", "药学专业知识 模拟卷一")) }
        // Exactly the two banks of subject 111.
        assertEquals(2, rows.adapter!!.itemCount)
        // Taps the row's own button, not the row, to open the bank.
        click(rows.at("药学专业知识 第一章").findViewById(R.id.tvCommit))
        assertEquals("1", opened(AnswerActivity::class.java).getStringExtra(AnswerActivity.POSOTION_id))
    }

    @Test
    fun questionList() {
        val main = start(MainActivity::class.java)
        newUser(main, "111")
        click(main.grid("章节练习"))
        val practice = next(QuestionListActivity::class.java)
        val rows = practice.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the banks") { "药学专业知识 第一章" in rows.texts() }
        // The whole visible screen: the title, then one row's name, count and button, so the list
        // shows one practice bank.
        assertEquals(listOf("章节练习", "药学专业知识 第一章", "试题数量：5", "开始答题"), practice.window.decorView.texts())
        click(rows.at("药学专业知识 第一章").findViewById(R.id.tvCommit))
        val answer = opened(AnswerActivity::class.java)
        // Bank 1 opens as practice, type "0".
        assertEquals(listOf("1", "0"), listOf(answer.getStringExtra(AnswerActivity.POSOTION_id), answer.getStringExtra(AnswerActivity.POSOTION_type)))

        click(main.grid("模拟考试"))
        val exam = next(QuestionListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the banks") { "药学专业知识 模拟卷一" in exam.texts() }
        assertEquals(1, exam.adapter!!.itemCount)
        click(exam.at("药学专业知识 模拟卷一").findViewById(R.id.tvCommit))
        // An exam bank first asks for the mode; llKaoShi picks the exam.
        click(dialog<SelectAnswerTypeDialog>().findViewById(R.id.llKaoShi))
        val paper = opened(AnswerActivity::class.java)
        // Bank 2 opens as an exam, type "1".
        assertEquals(listOf("2", "1"), listOf(paper.getStringExtra(AnswerActivity.POSOTION_id), paper.getStringExtra(AnswerActivity.POSOTION_type)))
    }
}
