// Stand-in for Banner's OnBannerListener (com.youth.banner:banner 1.4.x): told of a tap on a page, with the page's index in the image list.
package com.youth.banner.listener

fun interface OnBannerListener {
    fun OnBannerClick(position: Int)
}
