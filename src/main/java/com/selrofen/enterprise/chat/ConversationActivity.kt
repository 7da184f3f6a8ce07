/*
 * Hosts one ConversationFragment, tagged with its simple class name, and passes the launching
 * intent's extras to it unchanged as its arguments. The companion's intentFor writes the extras
 * vGroupID, messageID, sharedText, sharedUri and newConvo, which the fragment and onNewIntent read
 * back by the same keys. When the activity gets a new intent with the same vGroupID, the shared
 * text and Uri go to the existing fragment. Any other vGroupID gets a freshly built fragment in
 * its place. startConvoCallback can first create a private conversation for a user, then start
 * this activity for it.
 */
package com.selrofen.enterprise.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.CreateConvoObservable
import com.selrofen.enterprise.util.disposeBy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import timber.log.Timber

class ConversationActivity : ValidSessionActivity() {

    override val enableSwipeBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // super.onCreate, the layout and the toolbar are already set up, so an uninitialized app
        // shows an empty screen with no fragment instead of failing.
        if (!(application as App).isInitialized()) {
            Timber.i("Ignoring activity onCreate because app is not initialized yet")
            return
        }

        if (PreferenceUtil.enableRotation(this)) {
            Timber.i("Enabling user rotation support")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        // After recreation the fragment manager restores the tagged fragment itself, so adding one
        // here again would put a second fragment in the container.
        if (savedInstanceState == null) {
            Timber.d("Adding ConversationFragment to UI")
            val conversationFragment = ConversationFragment()
            val intent = intent
            Timber.d("Applying arguments: ${intent.extras}")
            // The whole extras bundle is passed on, so the fragment sees exactly the keys that
            // intentFor wrote, including null ones.
            conversationFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, conversationFragment, ConversationFragment::class.simpleName)
                    .commit()
        }
    }

    @SuppressLint("CheckResult")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Timber.i("Received new intent")

        intent ?: return

        // setIntent runs before the vGroupID check, so even an intent that is then ignored becomes
        // the one getIntent returns.
        setIntent(intent)

        val vGroupID = intent.getStringExtra("vGroupID") ?: return
        val previousFragment = supportFragmentManager
            .findFragmentByTag(ConversationFragment::class.simpleName) as? ConversationFragment
        // With no existing fragment the comparison is against null and can't match the non-null
        // vGroupID, so the else branch creates the first fragment.
        if(vGroupID == previousFragment?.vGroupID) {
            // same conversation, share to current conversation fragment
            previousFragment.shareContent(intent.getStringExtra("sharedText"),
                intent.getParcelableExtra("sharedUri"))
        } else {
            // different conversation, create a new conversation fragment and remove the previous one
            Timber.i("Replacing conversation fragment with new one")
            val conversationFragment = ConversationFragment()
            Timber.d("Applying arguments: ${intent.extras}")
            conversationFragment.arguments = intent.extras
            val transaction = supportFragmentManager.beginTransaction()
            // The tagged fragment is removed explicitly, and replace also clears whatever else
            // sits in the container in the same transaction.
            previousFragment?.let { transaction.remove(it) }
            transaction
                .replace(R.id.fragment_container, conversationFragment, ConversationFragment::class.simpleName)
                .commit()
        }
    }

    override fun onBackPressed() {
        // The first BaseFragment whose onBackPressed returns true consumes the press, and the
        // activity then neither finishes nor opens the dashboard.
        supportFragmentManager.getFragments().forEach {
            if (it is BaseFragment && it.onBackPressed()) return
        }

        // As task root, for example when launched alone into a task, finishing would leave no
        // screen behind, so the dashboard is started first.
        if (isTaskRoot) {
            startActivity(Intent(this, DashboardListActivity::class.java))
        }

        super.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun intentFor(context: Context, vGroupId: String): Intent {
            // The shorter overloads fill the missing arguments with null or false and all end in
            // the six-argument intentFor.
            return intentFor(context, vGroupId, null, null)
        }

        @JvmStatic
        fun intentFor(context: Context, vGroupId: String, messageId: String?): Intent {
            return intentFor(context, vGroupId, messageId, null)
        }

        @JvmStatic
        fun intentFor(context: Context, vGroupId: String, messageId: String?, sharedText: String?): Intent {
            return intentFor(context, vGroupId, messageId, sharedText, null)
        }

        @JvmStatic
        fun intentFor(context: Context, vGroupId: String, messageId: String?, sharedText: String?, sharedUri: Uri?): Intent {
            return intentFor(context, vGroupId, messageId, sharedText, sharedUri, false)
        }

        @JvmStatic
        fun intentFor(context: Context, vGroupId: String, messageId: String?, sharedText: String?, sharedUri: Uri?, newConvo: Boolean): Intent {
            return Intent(context, ConversationActivity::class.java).apply {
                // These key strings must match the ones read in onNewIntent, or shared content and
                // conversation switching stop working.
                putExtra("vGroupID", vGroupId)
                putExtra("messageID", messageId)
                putExtra("sharedText", sharedText)
                putExtra("sharedUri", sharedUri)
                putExtra("newConvo", newConvo)
            }
        }

        @JvmStatic
        fun startConvo(context: Context, vGroupId: String) {
            startConvo(context, vGroupId, null, false, false)
        }

        @JvmStatic
        fun startConvo(context: Context, vGroupId: String, messageId: String?) {
            startConvo(context, vGroupId, messageId, false, false)
        }

        @JvmStatic
        fun startConvo(context: Context, vGroupId: String, messageId: String?, newConvo: Boolean) {
            startConvo(context, vGroupId, messageId, newConvo, false)
        }

        @JvmStatic
        fun startConvo(context: Context, vGroupId: String, messageId: String?, newConvo: Boolean, addFlags: Boolean) {
            // Starting a conversation this way never carries shared text or a shared Uri.
            val i = intentFor(context, vGroupId, messageId, null, null, newConvo)
            if (addFlags) {
                // With CLEAR_TOP, activities above an existing instance in the task are finished
                // instead of a new one being stacked on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(i)
        }


        @JvmStatic
        fun startConvo(context: Context, user: SelrofenUserInterface, addFlags: Boolean = false) {
            // The activity starts only after conversation creation succeeds, with addFlags
            // defaulting to false.
            startConvoCallback(context, user) { vGroupId ->
                startConvo(context, vGroupId, null, false, addFlags)
            }
        }

        @SuppressLint("CheckResult")
        @JvmStatic
        fun startConvoCallback(context: Context, user: SelrofenUserInterface, callback: (String) -> Unit){
            // The vGroupID is derived from user, not from the emitted value, so user must be a
            // SelrofenUser or the cast fails. The callback runs on the main thread.
            CreateConvoObservable(context, App.appContext.convoRepository).create(user)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    val vGroupID = SelrofenConvo.getVGroupIDForUser(user as SelrofenUser, SelrofenConvo.RoomType.PRIVATE_CHAT)
                    // On an error the failure is only logged and the callback never runs, so
                    // callers get no failure signal.
                    callback(vGroupID)
                }, { error ->
                    Timber.e(error, "Failed to create conversation")
                }).disposeBy(App.appBag)
        }

    }
}
