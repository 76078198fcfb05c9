/*
 * Shows a fixed waiting layout 0.85 of the screen wide, with no buttons and no listener.
 */
package com.elmelin.advert.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.flyco.dialog.widget.base.BaseDialog
import com.elmelin.advert.R

class WaitDialog(context: Context) : BaseDialog<WaitDialog>(context) {
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_waiting, null)

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    /**
     * The layout has nothing to wire, so this hook is left empty.
     */
    override fun setUiBeforShow() {}
}
