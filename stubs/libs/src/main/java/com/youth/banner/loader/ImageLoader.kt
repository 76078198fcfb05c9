// Stand-in for Banner's ImageLoader (com.youth.banner:banner 1.4.x): makes each page's ImageView and shows one image path in it.
package com.youth.banner.loader

import android.content.Context
import android.widget.ImageView

abstract class ImageLoader {

    abstract fun displayImage(context: Context?, path: Any?, imageView: ImageView?)

    open fun createImageView(context: Context?): ImageView {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return imageView
    }
}
