package com.selrofen.enterprise.customviews

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * A borderless text button in the app's style (Material text button).
 */
class SelrofenTextButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.borderlessButtonStyle
) : MaterialButton(context, attrs, defStyleAttr)
