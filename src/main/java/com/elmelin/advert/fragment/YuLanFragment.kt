/*
 * Shows a single image: bind stores picStr and returns the fragment for chaining before it is
 * shown, and initData loads that string into ivPic through CommonTools.showGlideImage.
 */
package com.elmelin.advert.fragment

import com.elmelin.advert.R
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.util.CommonTools
import kotlinx.android.synthetic.main.fragment_yulan.*

class YuLanFragment : BaseFragment() {

    private var picStr = ""

    fun bind(picStr: String): YuLanFragment {
        this.picStr = picStr
        return this
    }

    override fun initData() {
        CommonTools.showGlideImage(requireContext(), picStr, ivPic)
    }

    override fun initView(): Int = R.layout.fragment_yulan

}
