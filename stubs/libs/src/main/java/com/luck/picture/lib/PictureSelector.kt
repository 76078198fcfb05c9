// Stand-in for PictureSelector 2.x's entry point (com.github.LuckSiege.PictureSelector): starts a selection from an activity.
package com.luck.picture.lib

import androidx.fragment.app.FragmentActivity

class PictureSelector private constructor(private val activity: FragmentActivity) {

    fun openGallery(chooseMode: Int): PictureSelectionModel = PictureSelectionModel(activity, chooseMode)

    companion object {
        @JvmStatic
        fun create(activity: FragmentActivity): PictureSelector = PictureSelector(activity)
    }
}
