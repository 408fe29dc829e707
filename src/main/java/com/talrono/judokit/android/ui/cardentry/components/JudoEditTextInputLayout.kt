package com.talrono.judokit.android.ui.cardentry.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** The kit's text input layout (the billing form's fields). */
class JudoEditTextInputLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs)
