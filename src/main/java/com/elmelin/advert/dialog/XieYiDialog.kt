/*
 * Shows a dialog whose WebView renders the content string as HTML, with cancel and commit buttons,
 * at a width scale of 0.85. The content is read only when setUiBeforShow runs, so changing it
 * before the dialog is shown changes what appears. Each button first dismisses the dialog and then
 * calls the matching method of the listener registered with setOnDialogClickListener, if one is
 * set.
 */
package com.elmelin.advert.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.elmelin.advert.R
import com.elmelin.advert.view.clickDelay

class XieYiDialog(context: Context, var content: String) : BaseDialog<XieYiDialog>(context) {

    private var onDialogClickListener: OnDialogClickListener? = null
    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_xieyi, null)

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    /**
     * Returns this so the call can be chained; a later call replaces the earlier listener.
     */
    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): XieYiDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun setUiBeforShow() {
        val wvContent = customView.findViewById<WebView>(R.id.wvContent)
        // Clears the WebView cache, including disk files, before each load.
        wvContent.clearCache(true)
        //WebView加载web资源
        wvContent!!.loadDataWithBaseURL(null, getHtmlData(content), "text/html", "utf-8", null)
        val tvCancle = customView.findViewById<TextView>(R.id.tvCancle)
        tvCancle.clickDelay {
            dismiss()
            onDialogClickListener?.onCancle()
        }
        val tvCommit = customView.findViewById<TextView>(R.id.tvCommit)
        tvCommit.clickDelay {
            dismiss()
            onDialogClickListener?.onClick()
        }
    }

    /**
     * Wraps the body in a page that fixes the viewport to device width with zoom disabled and
     * stretches images to full width.
     */
    private fun getHtmlData(bodyHTML: String): String {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:100%; height:auto;}</style></head><body>$bodyHTML</body></html>"
    }

    interface OnDialogClickListener {
        fun onCancle()
        fun onClick()
    }
}
