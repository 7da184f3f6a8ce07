/*
 * Dialog fragment for the signed-in user's own account: the avatar, the name and alias, a presence
 * switch, and rows to add a phone number or change the password. onViewCreated wires the clicks,
 * stores the active session's user and fills the views. onStart and onStop bracket an event-bus
 * registration and an Rx subscription to profile events, and both call the same three view-refresh
 * methods. Avatar edits go through a chooser dialog, camera or gallery activity results and
 * SetUserProfileService, whose completion event closes the progress dialog. A one-time coach-mark
 * walkthrough is built from whichever rows are visible.
 */
package com.selrofen.enterprise.status

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.base.ValidSessionDialogFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.registration.ChangePasswordActivity
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.settings.idconnect.IDConnectionsActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.applyPresence
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.files.FileManager
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.networking.requests.SetUserProfileService
import com.selrofen.status.UserPresence
import com.selrofen.util.FileType
import com.selrofen.util.getSelectionIntent

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.Subscribe

class MyAccountDialogFragment : ValidSessionDialogFragment(), CoachmarksHelper {

    companion object {
        /**
         * Request codes for startActivityForResult. onActivityResult tells camera results from
         * gallery results by these codes, so the two must stay distinct.
         */
        private const val REQUEST_IMAGE_CAPTURE = 200
        private const val REQUEST_IMAGE_SELECTION = 201

        fun newInstance() : MyAccountDialogFragment {
            return MyAccountDialogFragment()
        }

        /**
         * Returns true whenever a FragmentManager is given, even when no new dialog is added
         * because one is already attached. It returns false only for a null manager. Both tag
         * expressions yield the same simple class name, so the lookup finds a dialog added here
         * earlier.
         */
        fun showDialog(fm: FragmentManager?): Boolean {
            return fm?.let {
                // only show once
                if (it.findFragmentByTag(MyAccountDialogFragment::class.simpleName) == null) {
                    newInstance().show(fm, MyAccountDialogFragment::class.java.simpleName)
                }
                true
            } ?: false
        }
    }

    /**
     * The temporary shared file the camera writes into. It is set in launchCameraIntent, read when
     * the capture result arrives, and cleared in uploadProfileComplete.
     */
    private var profileImageUri: Uri? = null
    /**
     * Set in onViewCreated only when an active session has a user. The profile-event subscriber in
     * onStart requires it to be non-null when an event arrives.
     */
    private var selfUser: SelrofenUserInterface? = null
    private val fileManager: FileManager by lazy { App.appContext.fileManager }
    /**
     * Replaced in every onStart, because a disposed CompositeDisposable immediately disposes
     * anything added to it later.
     */
    private var bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()

        view.findViewById<FloatingActionButton>(R.id.editProfileImageButton).setOnClickListener { onEditProfileImageClicked() }
        view.findViewById<RelativeLayout>(R.id.addPhoneNumberLayout).setOnClickListener { onAddPhoneNumberClicked() }
        view.findViewById<RelativeLayout>(R.id.changePasswordLayout).setOnClickListener { onChangePasswordClicked() }
        view.findViewById<RelativeLayout>(R.id.showMyStatusLayout).setOnClickListener { onShowMyStatusClicked() }
        // The switch ignores touches itself. The surrounding row's click handler toggles presence,
        // and refreshUserOptions sets the checked state.
        view.findViewById<Switch>(R.id.showMyStatusSwitch).isClickable = false

        // With no active session or no user, selfUser stays null, the views are left unfilled and
        // no coach marks start.
        SelrofenSession.getActiveSession()?.user?.let { user ->
            selfUser = user
            refreshUser()
            // show coachmarks
            if (PreferenceUtil.shouldShowMyAccountCoachMarks(requireActivity())) {
                startCoachMarks()
            }
        }
    }

    /**
     * Must run after the view exists, since `view` is null before that. Back dismisses the
     * fragment's dialog when one exists. Without a dialog, Back is forwarded to the activity.
     */
    private fun setupToolbar() {
        view?.findViewById<Toolbar>(R.id.toolbar)?.apply {
            setTitle(R.string.my_account_toolbar_title)
            ViewUtil.setupToolbarBack(this) {
                dialog?.let {
                    it.dismiss()
                } ?: run {
                    activity?.onBackPressed()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registers this fragment for the @Subscribe handlers below. onStop unregisters it.
        App.subscribe(this)
        bag = CompositeDisposable()

        // Each event carries a serverIdHash, and only events matching the own user's hash trigger
        // a re-render. observeOn moves that work to the main thread, where views may be touched.
        val disposable: Disposable = RefreshUserProfileService.userProfileEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { serverIdHash ->
                if (selfUser!!.serverIdHash == serverIdHash) {
                    setUserProfileImage()
                    setUserProfileName()
                    refreshUserOptions()
                }
            }
        bag.add(disposable)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        // Cancels the profile-event subscription. A fresh bag is created in the next onStart.
        bag.dispose()
    }

    /**
     * Renders the cached data at once, then asks the session's user status manager to refresh the
     * self user and renders again in the callback. The callback is posted to the main looper so
     * view work runs on the UI thread. The isVisible check skips the update once the fragment is
     * no longer shown.
     */
    private fun refreshUser() {
        setUserProfileImage()
        setUserProfileName()
        refreshUserOptions()
        SelrofenSession.getActiveSession()?.userStatusManager?.refreshUsers(
                listOf(SelrofenUser.getSelfUser()),
                false,
                true
        ) {
            Handler(Looper.getMainLooper()).post {
                if (this.isVisible) {
                    setUserProfileImage()
                    setUserProfileName()
                    refreshUserOptions()
                }
            }
        }
    }

    fun setUserProfileImage() {
        ViewUtil.setupProfileImageView(activity, null, view?.findViewById<CircleImageView>(R.id.userProfileImage), null, selfUser)
    }

    /**
     * Shows the alias line only when it differs from the primary name, ignoring case. For example,
     * name "Ann" with alias "ann" hides it, while alias "ann.b" shows it. The values are read back
     * from the TextViews, so a null name or alias compares as empty text. The view must exist once
     * selfUser is set.
     */
    fun setUserProfileName() {
        selfUser?.let { wui ->
            view?.findViewById<TextView>(R.id.userProfileName)?.text = wui.primaryName
            view?.findViewById<TextView>(R.id.userProfileAlias)?.text = wui.userAlias
            val name = view!!.findViewById<TextView>(R.id.userProfileName).text.toString()
            val alias = view!!.findViewById<TextView>(R.id.userProfileAlias).text.toString()
            if (!name.equals(alias, true)) {
                view!!.findViewById<TextView>(R.id.userProfileAlias).visibility = View.VISIBLE
            } else {
                view!!.findViewById<TextView>(R.id.userProfileAlias).visibility = View.GONE
            }
        }
    }

    private fun onEditProfileImageClicked() {
        // When SelrofenCore.isMessenger() is true, the user must first confirm a warning: Yes
        // dismisses it and opens the chooser, No only dismisses it. Otherwise the chooser opens
        // directly.
        if (SelrofenCore.isMessenger()) {
            showAlert(getString(R.string.dialog_title_warning),
                    getString(R.string.dialog_message_edit_avatar),
                    false,
                    getString(R.string.button_yes),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss(); showUserProfileEditDialog() },
                    getString(R.string.button_no),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        } else {
            showUserProfileEditDialog()
        }
    }

    private fun showUserProfileEditDialog() {
        activity?.let { fragmentActivity ->
            val names = ArrayList<String>()
            val actions = ArrayList<(DialogInterface) -> Unit>()

            names.add(getString(R.string.attachment_take_a_photo))
            actions.add {
                // Without camera permission this only requests it. The camera is not opened here
                // after a grant, so the option has to be picked again.
                if (PermissionManager.hasPermission(fragmentActivity, *PermissionManager.TAKE_PICTURE)) {
                    launchCameraIntent()
                } else {
                    PermissionManager.requestPermissions(fragmentActivity, *PermissionManager.TAKE_PICTURE)
                }
            }
            names.add(getString(R.string.attachment_choose_from_gallery))
            actions.add {
                getSelectionIntent("image/*").also { imageIntent ->
                    if (imageIntent.resolveActivity(fragmentActivity.packageManager) != null) {
                        startActivityForResult(imageIntent, REQUEST_IMAGE_SELECTION)
                        ValidSessionActivity.bypassReauthentication = true
                    }
                }
            }
            names.add(getString(R.string.attachment_delete_photo))
            actions.add {
                // Sends a null URI to SetUserProfileService through updateProfileImage.
                updateProfileImage(null)
            }

            val adapter = ArrayAdapter<String>(fragmentActivity, android.R.layout.simple_selectable_list_item).apply { addAll(names) }
            AlertDialog.Builder(fragmentActivity).setAdapter(adapter) { dialog, position ->
                actions[position].invoke(dialog)
                dialog.dismiss()
            }.show()
        }
    }

    private fun onAddPhoneNumberClicked() {
        startActivity(Intent(activity, IDConnectionsActivity::class.java))
    }

    private fun onChangePasswordClicked() {
        startActivity(Intent(activity, ChangePasswordActivity::class.java))
    }

    private fun onShowMyStatusClicked() {
        // Flips the stored presence preference and mirrors the new value into the switchboard's
        // enableUserPresence. The delayed refresh 100 ms later re-reads the preference and the
        // config to redraw the switch and the status row.
        activity?.let {
            if (PreferenceUtil.isPresenceEnabled(it)) {
                PreferenceUtil.setPresenceEnabled(it, false)
                App.appContext.switchboard.enableUserPresence = false
            } else {
                PreferenceUtil.setPresenceEnabled(it, true)
                App.appContext.switchboard.enableUserPresence = true
            }

            Handler(Looper.getMainLooper()).postDelayed( {
                refreshUserOptions()
            }, 100)
        }
    }

    /**
     * The status row is hidden when SelrofenConfig disables presence. The online indicator appears
     * only when both the switch (the user preference) and the config allow presence; otherwise the
     * presence layout becomes INVISIBLE and keeps its space. The phone row shows only outside
     * enterprise builds. The password row needs config permission and cached storage keys. The
     * checked test requires the view to exist.
     */
    fun refreshUserOptions() {
        activity?.let {
            val presenceEnabled = SelrofenConfig.isPresenceEnabled()
            view?.findViewById<RelativeLayout>(R.id.showMyStatusLayout)?.setVisible(presenceEnabled)
            view?.findViewById<Switch>(R.id.showMyStatusSwitch)?.isChecked = PreferenceUtil.isPresenceEnabled(it)

            if (view!!.findViewById<Switch>(R.id.showMyStatusSwitch).isChecked && presenceEnabled) {
                view!!.findViewById<ImageView>(R.id.presenceStatusIcon).applyPresence(UserPresence.ONLINE)
                view!!.findViewById<TextView>(R.id.presenceStatusText).applyPresence(UserPresence.ONLINE, 0)
                view?.findViewById<LinearLayout>(R.id.presenceLayout)?.setVisible(true)
            } else {
                view?.findViewById<LinearLayout>(R.id.presenceLayout)?.visibility = View.INVISIBLE
            }

            view?.findViewById<RelativeLayout>(R.id.addPhoneNumberLayout)?.setVisible(!BuildUtils.isEnterpriseBuild())
            view?.findViewById<RelativeLayout>(R.id.changePasswordLayout)?.setVisible(SelrofenConfig.canChangePassword() && SelrofenFileCache.areStorageKeysCached(it))
        }
    }

    private fun launchCameraIntent() {
        activity?.let { activity ->
            profileImageUri = fileManager.createTemporarySharedFile(FileType.IMAGE)
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, profileImageUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            // Grants read and write access on the URI to every activity that can handle the
            // capture intent, so whichever camera app runs can write into a file this app owns.
            val resInfoList = activity.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (packageInfo in resInfoList) {
                val packageName = packageInfo.activityInfo.packageName
                activity.grantUriPermission(packageName, profileImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                ValidSessionActivity.bypassReauthentication = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled here. Other result codes, such as cancellations, go to the
        // superclass, and a RESULT_OK with an unknown request code is dropped. Camera results use
        // the stored profileImageUri. Gallery results use the returned intent's data, which may be
        // null.
        if (resultCode == Activity.RESULT_OK) {
            Handler(Looper.getMainLooper()).post {
                when (requestCode) {
                    REQUEST_IMAGE_CAPTURE -> {
                        updateProfileImage(profileImageUri)
                    }
                    REQUEST_IMAGE_SELECTION -> {
                        updateProfileImage(data?.data)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Starts SetUserProfileService with the image URI as the intent data (null from the delete
     * option) and shows a progress dialog, which uploadProfileComplete closes.
     */
    private fun updateProfileImage(imageUri: Uri?) {
        activity?.let {
            val intent = Intent(it, SetUserProfileService::class.java)
            intent.data = imageUri
            it.startService(intent)
            showProgressDialog()
        }
    }

    @Subscribe
    fun uploadProfileComplete(event: SetUserProfileService.Event) {
        requireActivity().runOnUiThread {
            dismissProgressDialog()
            if (!event.success) {
                showToast(getString(R.string.error_profile_image_upload_failed), Toast.LENGTH_SHORT)
            }
            setUserProfileImage()
            profileImageUri = null
            fileManager.deleteTemporarySharedFile()
        }
    }

    @Subscribe
    fun onAppConfigChanged(event: SelrofenConfig.Event) {
        requireActivity().runOnUiThread {
            try {
                refreshUserOptions()
            } catch (e: Exception) { }
        }
    }

    /**
     * Builds up to three coach marks in order. The avatar button comes first whenever found; the
     * phone and status rows are added only if currently VISIBLE. For example, an enterprise build
     * with presence disabled gets only the avatar item.
     */
    private fun startSelrofenCoachMarks() {
        val coachmarkItems = arrayListOf<SelrofenCoachmarkItem>()
        val primary7Color = ViewUtil.getAttributeColor(requireContext(), R.attr.primary_7)
        val appName = getString(R.string.selrofen_app_name)

        // avatar
        view?.findViewById<FloatingActionButton>(R.id.editProfileImageButton)?.let {
            var body = getString(R.string.coachmarks_my_account_edit_avatar_message, appName)
            // Pro builds append an extra sentence to the avatar message.
            if (BuildUtils.isProBuild()) {
                body = body + " " + getString(R.string.coachmarks_my_account_edit_avatar_message_pro)
            }
            coachmarkItems.add(SelrofenCoachmarkItem.ActionItem(getString(R.string.coachmarks_my_account_edit_avatar_title),
                    body,
                    primary7Color,
                    true,
                    SelrofenCoachmarkItem.ArrowDirection.LEFT_OR_RIGHT,
                    true,
                    { actionCompletedCallback ->
                        view?.let {
                            // Hands back a weak reference to the avatar button after 600 ms, so
                            // the coach-mark dialog does not hold the view strongly. With no view,
                            // it passes an empty reference at once.
                            it.postDelayed ({
                                actionCompletedCallback(WeakReference(requireView().findViewById<FloatingActionButton>(R.id.editProfileImageButton)))
                            }, 600)
                        } ?: actionCompletedCallback(WeakReference(null))
                    }))
        }

        // add phone number
        view?.findViewById<RelativeLayout>(R.id.addPhoneNumberLayout)?.takeIf { it.visibility == View.VISIBLE }?.let {
            coachmarkItems.add(SelrofenCoachmarkItem.DirectItem(WeakReference(requireView().findViewById<RelativeLayout>(R.id.addPhoneNumberLayout)),
                    getString(R.string.coachmarks_my_account_add_phone_title),
                    getString(R.string.coachmarks_my_account_add_phone_message, appName),
                    primary7Color,
                    false,
                    SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    true))
        }

        // toggle show my status
        view?.findViewById<RelativeLayout>(R.id.showMyStatusLayout)?.takeIf { it.visibility == View.VISIBLE }?.let {
            coachmarkItems.add(SelrofenCoachmarkItem.DirectItem(WeakReference(requireView().findViewById<RelativeLayout>(R.id.showMyStatusLayout)),
                    getString(R.string.coachmarks_my_account_show_status_title),
                    getString(R.string.coachmarks_my_account_show_status_message, appName),
                    primary7Color,
                    false,
                    SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    true))
        }

        // Shown in the child fragment manager, so it belongs to this fragment. Skip routes to
        // skipCoachMarks.
        SelrofenCoachmarkDialog(coachmarkItems).apply {
            setListener(object : SelrofenCoachmarkListener {
                override fun onSkipPressed() {
                    super.onSkipPressed()
                    skipCoachMarks()
                }
            })
        }.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
    }

    override fun startCoachMarks() {
        // Runs only while attached to an activity. The flag is cleared before the walkthrough is
        // shown.
        activity?.let {
            // prevent coach-marks from showing after dismisses
            PreferenceUtil.setShouldShowMyAccountCoachMarks(it, false)
            startSelrofenCoachMarks()
        }
    }

    override fun skipCoachMarks() {
        // Clears the flag again and confirms the skip with an alert.
        activity?.let {
            PreferenceUtil.setShouldShowMyAccountCoachMarks(it, false)
            showAlert(getString(R.string.coachmarks_skip_title), getString(R.string.coachmarks_skip_message))
        }
    }

    override val useFullScreenOnPhone: Boolean
        get() = true

    override val useTabletDialogMinWidth: Boolean
        get() = true
}
