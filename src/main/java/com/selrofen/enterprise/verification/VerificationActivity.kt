/*
 * Hosts the verification screen. startActivity puts a user hash into the launch intent, and
 * onCreate requires that hash. On first creation only, onCreate builds a VerificationFragment from
 * the hash and places it in the container. When the activity finishes, it plays a slide
 * transition.
 */
package com.selrofen.enterprise.verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

class VerificationActivity : ValidSessionActivity() {

    override val useDefaultExitAnimation: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        // A missing extra throws, so the screen cannot open without a hash. startActivity accepts
        // a null userIdHash, and passing null there ends in this exception.
        val userHash = intent.getStringExtra(EXTRA_SERVERIDHASH)
                ?: throw IllegalArgumentException("Must provide valid EXTRA_SERVERIDHASH")

        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, so adding one again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = VerificationFragment.newInstance(userHash)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, fragment.javaClass.simpleName)
                    .commit()
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs only when the activity is really closing, not when it merely goes to the
        // background. Only then is the exit transition replaced with the slide animations.
        if (isFinishing) {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right)
        }
    }

    companion object {
        private const val EXTRA_SERVERIDHASH = "userHash"

        fun startActivity(context: Context, userIdHash: String?) {
            val intent = Intent(context, VerificationActivity::class.java)
            intent.putExtra(EXTRA_SERVERIDHASH, userIdHash)
            context.startActivity(intent)
        }
    }
}
