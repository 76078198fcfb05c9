/*
 * Lets the user pick an answering mode from two tiles and reports the choice to a listener as a
 * string code. Each tile first dismisses the dialog and then calls the listener, if one is set.
 * The close icon only dismisses, with no callback, so the listener never hears about a cancelled
 * choice.
 */
package com.elmelin.advert.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.flyco.dialog.widget.base.BaseDialog
import com.elmelin.advert.R
import com.elmelin.advert.view.clickDelay

class SelectAnswerTypeDialog(context: Context) : BaseDialog<SelectAnswerTypeDialog>(context) {
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_select_answer_type, null)
    private var onDialogClickListener: OnDialogClickListener? = null

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): SelectAnswerTypeDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun setUiBeforShow() {
        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            dismiss()
        }

        customView.findViewById<FrameLayout>(R.id.llKaoShi).clickDelay {
            // 考试答题
            dismiss()
            if (onDialogClickListener != null) {
                // The exam tile llKaoShi sends "1" and the practice tile llLianXi sends "0". The
                // listener receives these as strings, not as numbers.
                onDialogClickListener!!.onClick("1")
            }
        }

        customView.findViewById<FrameLayout>(R.id.llLianXi).clickDelay {
            // 练习答题
            dismiss()
            if (onDialogClickListener != null) {
                onDialogClickListener!!.onClick("0")
            }
        }
    }

    interface OnDialogClickListener {
        fun onClick(type: String)
    }
}
