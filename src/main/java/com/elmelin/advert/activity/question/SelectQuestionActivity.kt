package com.elmelin.advert.activity.question

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.fragment.SelectQuestionFragment
import com.elmelin.advert.view.TabViewPagerAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_select_question.*

/**
 * Practice question picker: all, wrong and unanswered questions as three tabs. A tapped number
 * posts SelectQuestionEvent from the fragment and closes this screen.
 */
class SelectQuestionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_question)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "选择题目"

        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("list") as ArrayList<QuestionListM.DataBean>
        val fragments = arrayListOf<Fragment>(
            SelectQuestionFragment().bind(list, "0"),
            SelectQuestionFragment().bind(list, "1"),
            SelectQuestionFragment().bind(list, "2")
        )
        val titles = arrayListOf("全部", "错题", "未答")
        viewPager.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titles)

        val tabs = listOf(tvTab1, tvTab2, tvTab3)
        tabs.forEachIndexed { index, tab ->
            tab.text = titles[index]
            tab.clickDelay { viewPager.currentItem = index }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed { index, tab ->
                    tab.setTextColor(resources.getColor(if (index == position) R.color.color_3573FF else R.color.color_777))
                }
            }
        })
        tvTab1.setTextColor(resources.getColor(R.color.color_3573FF))
    }
}
