package com.talrono.judokit.android.ui.common

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/** The kit's button (the billing form's back and submit buttons). */
class ProgressButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs)
