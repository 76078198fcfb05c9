/*
 * Provides a general confirm dialog with a title, a message and up to three buttons. Its chainable
 * setters edit the inflated view directly, so they take effect whenever they are called.
 * setUiBeforShow makes every button dismiss the dialog first and then notify a listener. The left
 * button calls the cancel listener, while the middle and right buttons call the same click
 * listener, so the callback alone does not say which of those two was pressed.
 */
package com.elmelin.advert.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.elmelin.advert.R
import com.elmelin.advert.view.clickDelay

class MyBaseDialog(context: Context) : BaseDialog<MyBaseDialog>(context) {
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_mybase, null)
    private var onDialogClickListener: OnDialogClickListener? = null
    /**
     * Kept separate from onDialogClickListener. Only the left button calls it, and if it is unset
     * the left button just dismisses.
     */
    private var onDialogCancelClickListener: OnDialogCancelClickListener? = null

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): MyBaseDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    fun setOnDialogCancelClickListener(onDialogCancelClickListener: OnDialogCancelClickListener): MyBaseDialog {
        this.onDialogCancelClickListener = onDialogCancelClickListener
        return this
    }

    fun setTitleText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvTitle).text = text
        return this
    }

    fun setMessageText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvMessage).text = text
        return this
    }

    fun setMiddleText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvMiddle).text = text
        return this
    }

    fun setRightText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvRight).text = text
        return this
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden right button takes up no space in the layout.
     */
    fun setRightVisibility(isShow: Boolean): MyBaseDialog {
        if (isShow) {
            customView.findViewById<TextView>(R.id.tvRight).visibility = View.VISIBLE
        } else {
            customView.findViewById<TextView>(R.id.tvRight).visibility = View.GONE
        }
        return this
    }

    /**
     * Shows or hides the whole llLeftAndMiddle container at once. The tvRight view is not changed
     * here.
     */
    fun setLeftAndRightVisibility(isShow: Boolean): MyBaseDialog {
        if (isShow) {
            customView.findViewById<LinearLayout>(R.id.llLeftAndMiddle).visibility = View.VISIBLE
        } else {
            customView.findViewById<LinearLayout>(R.id.llLeftAndMiddle).visibility = View.GONE
        }
        return this
    }

    override fun setUiBeforShow() {
        customView.findViewById<TextView>(R.id.tvLeft).clickDelay {
            // Dismiss is requested before the callback runs, so a listener that opens another
            // dialog does so after this one has been asked to close.
            dismiss()
            // 左边按钮点击
            if (onDialogCancelClickListener != null) {
                onDialogCancelClickListener!!.onClick()
            }
        }
        customView.findViewById<TextView>(R.id.tvMiddle).clickDelay {
            dismiss()
            // 中间按钮点击
            if (onDialogClickListener != null) {
                onDialogClickListener!!.onClick()
            }
        }
        customView.findViewById<TextView>(R.id.tvRight).clickDelay {
            dismiss()
            // 右边按钮点击
            if (onDialogClickListener != null) {
                onDialogClickListener!!.onClick()
            }
        }
    }

    interface OnDialogClickListener {
        fun onClick()
    }

    interface OnDialogCancelClickListener {
        fun onClick()
    }
}
