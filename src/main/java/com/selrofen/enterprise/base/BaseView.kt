package com.selrofen.enterprise.base

import android.content.DialogInterface
import android.widget.Toast
import com.selrofen.enterprise.util.ProgressAware

/**
 * Common view functionality. All views should implement this.
 */
interface BaseView : ProgressAware {

    /**
     * Show alert dialog with the given parameters to the user.
     * @param title : String title of the alert dialog
     * @param message : String message of the alert dialog
     * @param modal : Boolean specifying if the dialog should be cancelable or not
     * @param positiveText : An optional String to be displayed on the positive button option
     * @param positiveClickListener : An optional DialogInterface.OnClickListener on the positive option
     * @param negativeText : An optional String to be displayed on the negative button option
     * @param negativeClickListener : An optional DialogInterface.OnClickListener on the negative option
     */
    fun showAlertDialog(title : String,
                        message: String,
                        modal : Boolean = true,
                        positiveText: String? = null,
                        positiveClickListener: DialogInterface.OnClickListener? = null,
                        negativeText: String? = null,
                        negativeClickListener: DialogInterface.OnClickListener? = null){}

    /**
     * Dismiss any active alert dialog
     */
    fun dismissAlertDialog(){}

    /**
     * Trigger a Toast message
     * @param toastMessage to be presented.
     * @param duration (Optional) Toast duration
     */
    fun showToast(toastMessage : String, duration : Int = Toast.LENGTH_SHORT){}

    /**
     * Common method for showing and error message.
     */
    fun showError(errorMessage: String){}

    /**
     * clear any error
     */
    fun clearError(){}

    /**
     * Call this to dismiss the keyboard, if present
     */
    fun dismissKeyboard(){}

    /**
     * Show a crash dialog with the given [exceptionLog]
     */
    fun showCrashDialog(exceptionLog : String){}

}
