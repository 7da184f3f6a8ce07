// Stand-in for Anko's org.jetbrains.anko.internals.AnkoInternals (not served by any registry):
// the intent building behind startActivity.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.bundleOf

object AnkoInternals {

    /**
     * Starts [activity] from [ctx]. A context that is not an activity has no task to start it in,
     * so the intent then asks for a new task.
     */
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = createIntent(ctx, activity, params)
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /** An explicit intent for [clazz] with [params] as its extras. */
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) {
            intent.putExtras(bundleOf(*params))
        }
        return intent
    }
}
