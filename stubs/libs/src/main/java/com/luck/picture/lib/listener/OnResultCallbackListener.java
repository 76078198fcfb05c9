// Stand-in for PictureSelector 2.x's OnResultCallbackListener (com.github.LuckSiege.PictureSelector): the picker's answer.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
