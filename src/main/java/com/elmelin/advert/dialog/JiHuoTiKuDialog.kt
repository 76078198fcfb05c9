/*
 * Collects an activation code in a dialog 0.85 of the screen wide and passes it to a listener
 * supplied by the caller. The layout is inflated once at construction and returned by
 * onCreateView. setUiBeforShow then wires the close and submit buttons before the dialog shows. If
 * the listener is never set, tapping submit with a code does nothing.
 */
package com.elmelin.advert.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.elmelin.advert.R
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay

class JiHuoTiKuDialog(context: Context) : BaseDialog<JiHuoTiKuDialog>(context) {
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_jihuo_tiku, null)
    private var onDialogClickListener: OnDialogClickListener? = null

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): JiHuoTiKuDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun setUiBeforShow() {
        val etCode = findViewById<EditText>(R.id.etCode)

        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            // 关闭
            dismiss()
        }

        customView.findViewById<TextView>(R.id.tvLogin).clickDelay {
            // 登录
            val code = etCode.text.toString()
            // A blank field only shows a toast. The dialog also stays open after a valid code, so
            // closing it is left to the listener.
            if (code.isEmpty()) {
                CommonTools.toastShort("请输入激活码！")
                return@clickDelay
            }
            onDialogClickListener?.onClick(code)
        }
    }

    interface OnDialogClickListener {
        fun onClick(code: String)
    }
}
