package com.elmelin.advert.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Fragment pages without titles. The adapter keeps its own copy of the list, so callers remove a
 * page from their list and from the adapter (delPage) at the same index.
 */
@Suppress("DEPRECATION")
class CommonPageAdapter(fm: FragmentManager, fragments: List<Fragment>) : FragmentPagerAdapter(fm) {

    private val fragmentList = ArrayList(fragments)

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    /**
     * Pages are tagged by fragment, not by position, so a page after a deleted one finds its own
     * fragment again.
     */
    override fun getItemId(position: Int): Long = System.identityHashCode(fragmentList[position]).toLong()

    override fun getItemPosition(`object`: Any): Int {
        val index = fragmentList.indexOf(`object`)
        return if (index >= 0) index else POSITION_NONE
    }

    fun delPage(position: Int) {
        fragmentList.removeAt(position)
        notifyDataSetChanged()
    }
}
