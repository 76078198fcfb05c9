/*
 * Serves fragments and their titles to a ViewPager, keeping the two lists aligned by position.
 * Deleting a page removes one index from both lists and lets getItemPosition report which
 * fragments are gone.
 */
package com.elmelin.advert.view

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

@Suppress("DEPRECATION")
class TabViewPagerAdapter(fm: FragmentManager, fragmentList: List<Fragment>, titleList: List<String>) :
    FragmentStatePagerAdapter(fm) {

    private var fragmentList = ArrayList<Fragment>()
    private var titleList = ArrayList<String>()

    init {
        // An ArrayList is kept as passed (shared with the caller); any other List is copied.
        this.fragmentList = fragmentList as? ArrayList<Fragment> ?: ArrayList(fragmentList)
        this.titleList = titleList as? ArrayList<String> ?: ArrayList(titleList)
    }

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence? = titleList[position]

    /**
     * Titles must match fragments one per position, since getPageTitle indexes this list by the
     * same position as getItem.
     */
    fun setPageTitle(titles: ArrayList<String>) {
        titleList = titles
        notifyDataSetChanged()
    }

    /**
     * Both lists lose the same index, so titles stay aligned with their fragments.
     */
    fun delPage(position: Int) {
        fragmentList.removeAt(position)
        titleList.removeAt(position)
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        // Fragments still in the list keep the default result; a removed one gets POSITION_NONE,
        // so the pager drops its page.
        return if (fragmentList.indexOf(`object`) >= 0) {
            super.getItemPosition(`object`)
        } else POSITION_NONE
    }

    /**
     * 屏蔽销毁，页面保持不被破坏
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }
}
