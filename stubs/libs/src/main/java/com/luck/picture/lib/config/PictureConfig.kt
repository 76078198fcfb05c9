// Stand-in for PictureSelector 2.x's PictureConfig (com.github.LuckSiege.PictureSelector): selection modes.
package com.luck.picture.lib.config

object PictureConfig {
    const val SINGLE = 1
    const val MULTIPLE = 2
}
