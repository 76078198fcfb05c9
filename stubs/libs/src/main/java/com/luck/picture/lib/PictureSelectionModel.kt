// Stand-in for PictureSelector 2.x's PictureSelectionModel (com.github.LuckSiege.PictureSelector): the options of one selection; the system picker does the choosing.
package com.luck.picture.lib

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

class PictureSelectionModel internal constructor(
    private val activity: FragmentActivity,
    private val chooseMode: Int
) {
    internal var maxSelectNum = 9
    internal var selectionMode = PictureConfig.MULTIPLE
    internal var enableCrop = false
    internal var aspectRatioX = 0
    internal var aspectRatioY = 0
    private var imageEngine: ImageEngine? = null

    fun maxSelectNum(maxSelectNum: Int): PictureSelectionModel {
        this.maxSelectNum = maxSelectNum
        return this
    }

    fun selectionMode(selectionMode: Int): PictureSelectionModel {
        this.selectionMode = selectionMode
        return this
    }

    /** The picked image is cut to the aspect ratio around its centre (the real picker lets the user place the frame). */
    fun isEnableCrop(enableCrop: Boolean): PictureSelectionModel {
        this.enableCrop = enableCrop
        return this
    }

    fun withAspectRatio(aspectRatioX: Int, aspectRatioY: Int): PictureSelectionModel {
        this.aspectRatioX = aspectRatioX
        this.aspectRatioY = aspectRatioY
        return this
    }

    /** Kept for the caller; the system picker draws its own thumbnails. */
    fun imageEngine(engine: ImageEngine): PictureSelectionModel {
        this.imageEngine = engine
        return this
    }

    // Options of the real picker's own screens, camera tile, crop screen and compression; the
    // system picker has none of them, so they are taken and left unused.
    fun minSelectNum(minSelectNum: Int) = this
    fun isCamera(enable: Boolean) = this
    fun isCompress(enable: Boolean) = this
    fun isWeChatStyle(enable: Boolean) = this
    fun imageSpanCount(count: Int) = this
    fun isPreviewImage(enable: Boolean) = this
    fun isZoomAnim(enable: Boolean) = this
    fun hideBottomControls(hide: Boolean) = this
    fun freeStyleCropEnabled(enable: Boolean) = this
    fun circleDimmedLayer(enable: Boolean) = this
    fun showCropFrame(show: Boolean) = this
    fun showCropGrid(show: Boolean) = this
    fun minimumCompressSize(sizeKb: Int) = this
    fun synOrAsy(sync: Boolean) = this
    fun rotateEnabled(enable: Boolean) = this
    fun scaleEnabled(enable: Boolean) = this
    fun isDragFrame(enable: Boolean) = this

    /** Asks the system for images; the picked ones come back to the listener on the main thread. */
    fun forResult(listener: OnResultCallbackListener<LocalMedia>) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType(if (chooseMode == PictureMimeType.TYPE_IMAGE) "image/*" else "*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        if (selectionMode != PictureConfig.SINGLE && maxSelectNum > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        PictureResultFragment.start(activity, intent, this, listener)
    }
}
