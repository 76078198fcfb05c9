/*
 * Shows a phone-and-password login form and sends each tap to one method of a listener supplied by
 * the caller. The view is inflated once at construction and returned by onCreateView.
 * setUiBeforShow then masks the password field and wires every button. Only the close button
 * dismisses the dialog itself. The listener decides what happens, and whether the dialog closes,
 * after login, forgotten password, registration or an agreement link.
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
import com.elmelin.advert.view.AsteriskPasswordTransformationMethod
import com.elmelin.advert.view.clickDelay

class LoginDialog(context: Context) : BaseDialog<LoginDialog>(context) {
    private val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_login, null)
    private var onDialogClickListener: OnDialogClickListener? = null

    override fun onCreateView(): View {
        widthScale(0.85f)
        return customView
    }

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): LoginDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    override fun setUiBeforShow() {
        val etPhone = findViewById<EditText>(R.id.etPhone)
        val etPass = findViewById<EditText>(R.id.etPass)
        etPass.transformationMethod = AsteriskPasswordTransformationMethod()
        // Works as the agreement checkbox. Each tap flips its selected state, and the login
        // handler reads that state when it runs.
        val tvGouXuan = findViewById<TextView>(R.id.tvGouXuan)
        tvGouXuan.clickDelay {
            // 同意协议
            tvGouXuan.isSelected = !tvGouXuan.isSelected
        }

        customView.findViewById<ImageView>(R.id.ivClose).clickDelay {
            // 关闭
            dismiss()
        }

        customView.findViewById<TextView>(R.id.tvForgetPass).clickDelay {
            // 忘记密码
            onDialogClickListener?.onForgetPass()
        }

        customView.findViewById<TextView>(R.id.tvGoRegister).clickDelay {
            // 去注册
            onDialogClickListener?.onToRegister()
        }

        // Both agreement links call the same onToXieYi method, so the title string passed along is
        // the only thing that tells them apart.
        customView.findViewById<TextView>(R.id.tvXieYiOfService).clickDelay {
            // 去隐私协议
            onDialogClickListener?.onToXieYi("隐私协议")
        }

        customView.findViewById<TextView>(R.id.tvXieYiOfUser).clickDelay {
            // 去用户协议
            onDialogClickListener?.onToXieYi("用户协议")
        }

        customView.findViewById<TextView>(R.id.tvLogin).clickDelay {
            // 登录
            val phone = etPhone.text.toString()
            // Checks run in order: phone, then password, then agreement. The first one that fails
            // shows its toast and returns. So onLogin only ever receives non-empty strings, even
            // though its parameters are nullable.
            if (phone.isEmpty()) {
                CommonTools.toastShort("请输入手机号！")
                return@clickDelay
            }
            val pass = etPass.text.toString()
            if (pass.isEmpty()) {
                CommonTools.toastShort("请输入密码！")
                return@clickDelay
            }
            if (!tvGouXuan.isSelected) {
                CommonTools.toastShort("请阅读并同意协议！")
                return@clickDelay
            }
            onDialogClickListener?.onLogin(phone, pass)
        }
    }

    interface OnDialogClickListener {
        fun onLogin(phone: String?, pass: String?)
        fun onForgetPass()
        fun onToRegister()
        fun onToXieYi(title: String?)
    }
}
