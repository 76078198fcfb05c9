/*
 * Shows a swipeable gallery of the image strings passed in the "pic" extra, one fragment per
 * image, with a current/total counter above it. onCreate copies the list, builds matching fragment
 * and title lists for the pager adapter, then keeps the counter in step with the selected page.
 */
package com.elmelin.advert.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.fragment.YuLanFragment
import com.elmelin.advert.view.TabViewPagerAdapter
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_yu_lan_pic.*

class YuLanPicActivity : BaseActivity() {

    private val mPicList = arrayListOf<String>()
    private var fragments: ArrayList<Fragment> = ArrayList()
    private var titles: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yu_lan_pic)
        iv_back_title.clickDelay {
            finish()
        }
        iv_back.setImageResource(R.mipmap.icon_back2)
        // The !! throws if the "pic" extra is absent; an empty list gives a pager with no pages.
        mPicList.addAll(intent.getStringArrayListExtra("pic")!!)
        for (s in mPicList) {
            // One blank title per fragment keeps the two lists the adapter receives the same
            // length.
            titles.add("")
            fragments.add(YuLanFragment().bind(s))
        }
        viewPager.adapter =
            TabViewPagerAdapter(supportFragmentManager, fragments, titles)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The counter is 1-based, so the third of five images shows "3/5".
                tvText.text = "${viewPager.currentItem + 1}/" + mPicList.size
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Sets the counter for the first page shown, since onPageSelected only fires when the page
        // changes.
        tvText.text = "${viewPager.currentItem + 1}/" + mPicList.size
    }


}
