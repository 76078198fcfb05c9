// Stand-in for Banner (com.youth.banner:banner 1.4.x): an androidx ViewPager of images, each shown through the given ImageLoader, turning to the next page on a timer and reporting taps by position.
package com.youth.banner

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

class Banner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val viewPager = ViewPager(context)
    private var imageLoader: ImageLoader? = null
    private var listener: OnBannerListener? = null
    private val images = ArrayList<Any?>()
    private var delayTime = 2000
    private var playing = false

    private val turnPage = object : Runnable {
        override fun run() {
            val count = images.size
            if (!playing || count < 2) return
            // After the last page, this stub scrolls back across every page to the first one.
            // Banner instead keeps moving forward, because it pads its pager with an extra page at
            // each end.
            viewPager.setCurrentItem((viewPager.currentItem + 1) % count, true)
            postDelayed(this, delayTime.toLong())
        }
    }

    init {
        // No page indicator or title is added here, unlike Banner, which shows a circle indicator
        // over the pages by default.
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnBannerListener(listener: OnBannerListener?): Banner {
        this.listener = listener
        return this
    }

    /** Time in ms between two page turns. */
    fun setDelayTime(delayTime: Int): Banner {
        this.delayTime = delayTime
        return this
    }

    fun setImageLoader(imageLoader: ImageLoader?): Banner {
        this.imageLoader = imageLoader
        return this
    }

    fun setImages(imageUrls: List<*>?): Banner {
        images.clear()
        if (imageUrls != null) images.addAll(imageUrls)
        return this
    }

    /** Shows the images from the first one and starts turning pages. */
    fun start(): Banner {
        stopAutoPlay()
        viewPager.adapter = ImagePagerAdapter(ArrayList(images))
        viewPager.currentItem = 0
        startAutoPlay()
        return this
    }

    private fun startAutoPlay() {
        removeCallbacks(turnPage)
        playing = true
        postDelayed(turnPage, delayTime.toLong())
    }

    private fun stopAutoPlay() {
        playing = false
        removeCallbacks(turnPage)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A finger on the banner holds the timer; lifting it restarts the count.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (playing) removeCallbacks(turnPage)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (playing) {
                removeCallbacks(turnPage)
                postDelayed(turnPage, delayTime.toLong())
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (playing) {
            removeCallbacks(turnPage)
            postDelayed(turnPage, delayTime.toLong())
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(turnPage)
        super.onDetachedFromWindow()
    }

    private inner class ImagePagerAdapter(private val paths: List<Any?>) : PagerAdapter() {

        override fun getCount(): Int = paths.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val loader = imageLoader
            val imageView = loader?.createImageView(context) ?: ImageView(context)
            container.addView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            loader?.displayImage(context, paths[position], imageView)
            imageView.setOnClickListener { listener?.OnBannerClick(position) }
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
