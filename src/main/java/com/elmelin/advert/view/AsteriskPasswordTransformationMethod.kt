package com.elmelin.advert.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * 密码框：每个字符都显示为星号
 */
class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        return PasswordCharSequence(source)
    }

    private class PasswordCharSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '*'

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            "*".repeat(endIndex - startIndex)

        override fun toString(): String = "*".repeat(length)
    }
}
