// Stand-in for FlycoDialog's BaseDialog (com.flyco.dialog:FlycoDialog_Lib): a titleless dialog sized by widthScale that shows the subclass's view.
package com.flyco.dialog.widget.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window

abstract class BaseDialog<T : BaseDialog<T>>(context: Context) : Dialog(context) {

    /** Dialog width as a share of the screen width; 0 keeps the view's own width. */
    private var widthScale = 0f

    /** Returns the dialog's content; called once, when the dialog is first shown. */
    abstract fun onCreateView(): View

    /** Called before each show, once the content view is in place. */
    abstract fun setUiBeforShow()

    fun widthScale(widthScale: Float): T {
        this.widthScale = widthScale
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val content = onCreateView()
        val width = if (widthScale > 0f) {
            (context.resources.displayMetrics.widthPixels * widthScale).toInt()
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        setContentView(content, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onStart() {
        super.onStart()
        setUiBeforShow()
    }
}
