package com.elmelin.advert.mine

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmelin.advert.AppTest
import com.elmelin.advert.MainActivity
import com.elmelin.advert.R
import com.elmelin.advert.activity.ZiXunDetailActivity
import com.elmelin.advert.fragment.ZiXunFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** News tab: pages of the stand-in's news, refresh, load more, and an article with its ad. */
class NewsTest : AppTest() {

    @Test
    fun pagesRefreshAndArticle() {
        val main = start(MainActivity::class.java)
        click(main.findViewById(R.id.tvZiXun))
        val page = main.supportFragmentManager.fragments.filterIsInstance<ZiXunFragment>().single().requireView()
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        val refresh = page.findViewById<View>(R.id.smartRefreshLayout)
        waitUntil("the first page") { list.adapter!!.itemCount == 10 }

        list.scrollToPosition(9)
        // a load more lost on the way (the stand-in held, the call dropped): the next one asks for the same page
        settle()
        synchronized(server) {
            drag(refresh, -300f)
            waitUntil("the request") { calls().runningCallsCount() == 1 }
            calls().cancelAll()
            waitUntil("the failure") { calls().runningCallsCount() == 0 }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        drag(refresh, -300f)
        waitUntil("the next page appended") { list.adapter!!.itemCount == 12 }
        list.scrollToPosition(11)
        waitUntil("the last row") { text(list, 11, R.id.tvTitle) == "考试当天注意事项" }

        list.scrollToPosition(0)
        drag(refresh, 600f)
        waitUntil("the first page again") { list.adapter!!.itemCount == 10 && text(list, 0, R.id.tvTitle) != null }

        val title = text(list, 0, R.id.tvTitle)!!
        val reads = text(list, 0, R.id.tvReadNumber)!!.removeSuffix("人阅读").toInt()
        click(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.llAll))
        assertEquals("${reads + 1}人阅读", text(list, 0, R.id.tvReadNumber))

        val detail = next(ZiXunDetailActivity::class.java)
        waitUntil("the article") { detail.findViewById<TextView>(R.id.tvTitle).text == title }
        assertEquals("${reads + 1}人阅读", detail.findViewById<TextView>(R.id.tvYueDuNumber).text)
        assertEquals("2024-06-01 09:00:00", detail.findViewById<TextView>(R.id.tvTime).text)
        val ad = detail.findViewById<FrameLayout>(R.id.frameLayout)
        waitUntil("the banner placeholder") { ad.childCount == 1 }
        assertEquals("广告", ((ad.getChildAt(0) as FrameLayout).getChildAt(0) as TextView).text)
    }

    private fun text(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text?.toString()

    /** A finger put on [view] and moved by [dy] pixels (down when positive), then lifted. */
    private fun drag(view: View, dy: Float) {
        waitUntil("the layout", 2) { true }
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        for (i in 0..11) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
            when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE },
            x, y + dy * minOf(i, 10) / 10, 0))
        waitUntil("the drag to settle", 2) { true }
    }
}
