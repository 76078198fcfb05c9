// Stand-in for PictureSelector 2.x's ImageEngine (com.github.LuckSiege.PictureSelector): the image loader a caller hands to the picker.
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

public interface ImageEngine {
    /**
     * Only loadImage here, where the library's interface also asks for folder, grid and GIF
     * loading.
     */
    void loadImage(Context context, String url, ImageView imageView);
}
