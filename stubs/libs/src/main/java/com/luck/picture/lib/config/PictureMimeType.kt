// Stand-in for PictureSelector 2.x's PictureMimeType (com.github.LuckSiege.PictureSelector): the media kinds a picker can open.
package com.luck.picture.lib.config

object PictureMimeType {
    const val TYPE_IMAGE = 1

    @JvmStatic
    fun ofImage(): Int = TYPE_IMAGE
}
