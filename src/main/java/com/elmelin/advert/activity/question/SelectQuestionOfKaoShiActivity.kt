package com.elmelin.advert.activity.question

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.fragment.SelectQuestionForKaoShiFragment
import com.elmelin.advert.fragment.SelectQuestionFragment
import com.elmelin.advert.view.TabViewPagerAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_select_question.*

/**
 * Exam question picker. While the paper is open (isFinish false) it shows all, answered and
 * unanswered questions without telling right from wrong; once handed in it shows the graded
 * practice picker (all, wrong, unanswered).
 */
class SelectQuestionOfKaoShiActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_question)

        iv_back_title.clickDelay { finish() }
        tv_title_title.text = "选择题目"

        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("list") as ArrayList<QuestionListM.DataBean>
        val fragments = ArrayList<Fragment>()
        val titles: ArrayList<String>
        if (intent.getBooleanExtra("isFinish", false)) {
            for (type in listOf("0", "1", "2")) fragments.add(SelectQuestionFragment().bind(list, type))
            titles = arrayListOf("全部", "错题", "未答")
        } else {
            for (type in listOf("0", "1", "2")) fragments.add(SelectQuestionForKaoShiFragment().bind(list, type))
            titles = arrayListOf("全部", "已答", "未答")
        }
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
