/*
 * Lets the user compare a bilateral fingerprint code with one contact and mark that contact
 * verified or unverified. onCreateView resolves both users and the contact's private-chat
 * vGroupID, and onStart fetches a missing signing key. refreshUI derives the fingerprint, its text
 * code and QR bitmap on an io thread, then fills the views on the main thread. The verify button
 * sends a verified or unverified message, first creating the 1:1 convo through the repository
 * listener when needed. The matching upload event then dismisses the progress dialog and refreshes
 * or closes the screen, and coach marks start from refreshUI once the code is visible.
 */
package com.selrofen.enterprise.verification

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.crypto.Fingerprint
import com.selrofen.crypto.FingerprintOutputType
import com.selrofen.crypto.IdentityType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.setDefaultAnimation
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.sdk.identityFromValues

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.Arrays

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf

import timber.log.Timber

/**
 * Listens to the convo repository only while waiting for a newly created 1:1 convo. It implements
 * CoachmarksHelper so the tour can be started or skipped through startCoachMarks and
 * skipCoachMarks.
 */
class VerificationFragment : ValidSessionFragment(), Repository.RepositoryEventListener<SelrofenConvoInterface>, CoachmarksHelper {

    /**
     * Both users are set in onCreateView before any other method reads them: otherUser is the
     * contact being verified and selfUser is the local account.
     */
    private lateinit var otherUser: SelrofenUserInterface
    private lateinit var selfUser: SelrofenUserInterface
    /**
     * Assigned only inside refreshUI once both users have signing keys, so the share handler
     * checks isInitialized before reading it.
     */
    private lateinit var fingerprint: Fingerprint

    /**
     * Set when the QR area is tapped to open the scanner; onStart reads it on return to decide
     * whether the scan completed a verification, then clears it.
     */
    private var startedCamera = false
    /**
     * When true, the scanner replaces this fragment's parent container instead of starting a
     * separate activity.
     */
    private var isSubScreen: Boolean = false
    /**
     * Private-chat vGroupID for otherUser, used to find the 1:1 convo in the repository and to
     * filter repository and upload events down to this contact.
     */
    private lateinit var vGroupID: String

    /**
     * True when the contact was already verified at view creation, so returning from the scanner
     * does not close the screen; cleared after a successful unverify upload.
     */
    private var alreadyVerified: Boolean = false

    companion object {
        private const val ARG_IS_SUBSCREEN = "isSubScreen"
        /**
         * Packs the contact's server ID hash under the key "userHash", which onCreateView
         * requires, plus the subscreen flag, which defaults to false.
         */
        fun newInstance(userId: String, isSubscreen : Boolean = false): VerificationFragment {
            val fragment = VerificationFragment()
            fragment.arguments = bundleOf("userHash" to userId, ARG_IS_SUBSCREEN to isSubscreen)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_verification, container, false)
        // A missing hash aborts with IllegalArgumentException, since every later step depends on
        // otherUser.
        val serverIDHash = arguments?.getString("userHash")
                ?: throw IllegalArgumentException("Must provide valid EXTRA_SERVERIDHASH")
        // Bundle.getBoolean returns false for a missing key, and the elvis covers absent
        // arguments.
        isSubScreen = arguments?.getBoolean(ARG_IS_SUBSCREEN) ?: false


        selfUser = SelrofenUser.getSelfUser() as SelrofenUserInterface
        otherUser = SelrofenUser.getUserWithServerIDHash(serverIDHash) as SelrofenUserInterface

        // Computed once here; sendVerificationMessage, onItemAdded and onUploadMessageServiceEvent
        // all compare against this value.
        vGroupID = SelrofenConvo.getVGroupIDForUser(otherUser as SelrofenUser, SelrofenConvo.RoomType.PRIVATE_CHAT)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.verifyButton).setOnClickListener {
            sendVerificationMessage()
        }
        requireView().findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            exitScreen()
        }
        requireView().findViewById<TextView>(R.id.learnMoreText).setOnClickListener {
            if (BuildUtils.isEnterpriseBuild()) {
                // The tag lookup keeps a second tap from stacking another dialog while one is
                // already showing.
                fragmentManager?.run {
                    val fragmentTag = VerificationLearnMoreDialogFragment::class.java.simpleName
                    if (findFragmentByTag(fragmentTag) == null) {
                        VerificationLearnMoreDialogFragment().show(this, fragmentTag)
                    }
                }
            } else {
                val url = getString(R.string.faq_verification_url)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                // startActivity is called only when some activity can handle the VIEW intent,
                // which avoids ActivityNotFoundException on devices with no handler for the link.
                if (intent.resolveActivity(it.context.packageManager) != null) {
                    startActivity(intent)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            // The fingerprint exists only after refreshUI succeeded with both signing keys; before
            // that the tap does nothing.
            if (!::fingerprint.isInitialized) return@setOnClickListener
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            // Shares the short base32 form, the same string refreshUI groups for display.
            shareIntent.putExtra(Intent.EXTRA_TEXT, fingerprint.getBase32String(FingerprintOutputType.FINGERPRINT_OUTPUT_SHORT))
            shareIntent.type = "text/plain"
            startActivity(Intent.createChooser(shareIntent, getString(R.string.verification_share_title)))
        }
        // Captures the state at view creation; onStart uses it to tell a fresh verification from
        // one that was already in place.
        if (otherUser.isVerified()) {
            alreadyVerified = true
        }
    }

    /**
     * will exit screen
     */
    fun exitScreen(){
        activity?.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Paired with App.unsubscribe in onStop, so the registration spans only the started state
        // of the fragment.
        App.subscribe(this)
        // Trace on return from the scanner: startedCamera true, alreadyVerified false and the
        // contact now verified closes the screen. Any other combination only clears startedCamera
        // and stays.
        if (startedCamera && !alreadyVerified) {
            if (otherUser.isVerified()) {
                exitScreen()
            } else {
                startedCamera = false
            }
        } else {
            startedCamera = false
        }
        // Runs before the key fetch so the name and verification state show at once; the code and
        // QR appear only after both keys exist.
        refreshUI()
        // No fingerprint can be built without the contact's signing key, so it is fetched on an io
        // thread and refreshUI runs again on success.
        if (otherUser.userSigningKey == null) {
            Timber.i("Refreshing user signing key")
            showProgressDialog()
            val disposable = Single.just(otherUser)
                    .subscribeOn(Schedulers.io())
                    .map {
                        SelrofenEnterpriseUtil.fetchUserKeys(Arrays.asList(it))
                    }
                    .doOnSuccess {
                        // Throwing here routes a failed fetch into the error consumer below, which
                        // shows an alert and leaves the screen when OK is pressed.
                        if (!it.isSuccess) {
                            throw IllegalStateException("Could not refresh keys")
                        }
                        // Reloads otherUser so the next refreshUI sees the fetched signing key.
                        otherUser.refreshFromDB()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissProgressDialog()
                        refreshUI()
                    }, { throwable ->
                        dismissProgressDialog()
                        Timber.e(throwable)
                        val positiveListener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            exitScreen()
                        }
                        showAlertDialog(getString(R.string.dialog_title_error),
                                getString(R.string.error_verification_fetching_key),
                                true,
                                getString(R.string.dialog_button_ok),
                                positiveListener)
                    })
            // Kept in activeUIBag, the same bag that refreshUI's subscription joins through
            // disposeBy.
            activeUIBag.add(disposable)
        }
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    override fun onDestroy() {
        // Removes the repository listener in case a convo creation started by
        // sendVerificationMessage never reported back before the fragment ended.
        App.appContext.convoRepository.removeEventListener(this)
        super.onDestroy()
    }

    override fun onRefresh() {
    }

    /**
     * Called from onStart, after a key fetch, and after upload and contact backup events, so each
     * run sets every view state anew rather than relying on earlier runs.
     */
    private fun refreshUI() {
        // Returns early when the fragment is detached, since getString and requireView need it
        // attached.
        val activity = activity ?: return
        val instructions = getString(R.string.verification_instructions, otherUser.primaryName)
        val instructionsSpannable = SpannableStringBuilder(instructions)
        // The span covers the first occurrence of primaryName. For a name of length 5 found at
        // index 12, italic and the medium typeface apply to characters 12 up to 17, end exclusive.
        val boldStartIndex = instructionsSpannable.indexOf(otherUser.primaryName)
        val boldEndIndex = boldStartIndex + otherUser.primaryName.length
        instructionsSpannable.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), boldStartIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        instructionsSpannable.setSpan(TypefaceSpan("sans-serif-medium"), boldStartIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.instructions).text = instructionsSpannable

        // The verified branch shows the checkmark and relabels the button as unverify, and the
        // other branch hides it and offers verify. The same button therefore toggles the state
        // through sendVerificationMessage.
        if (otherUser.isVerified()) {
            val subtitle = getString(R.string.verification_subtitle_verified, otherUser.primaryName)
            val subtitleSpannable = SpannableStringBuilder(subtitle)
            val subtitleBoldStartIndex = subtitleSpannable.indexOf(otherUser.primaryName)
            val subtitleBoldEndIndex = subtitleBoldStartIndex + otherUser.primaryName.length
            subtitleSpannable.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), subtitleBoldStartIndex, subtitleBoldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            subtitleSpannable.setSpan(TypefaceSpan("sans-serif-medium"), subtitleBoldStartIndex, subtitleBoldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            requireView().findViewById<TextView>(R.id.subtitle).text = subtitleSpannable
            requireView().findViewById<ImageView>(R.id.verifiedCheckmark).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.verifyButton).text = getString(R.string.verification_button_unverify)
        } else {
            val subtitle = getString(R.string.verification_subtitle_not_verified, otherUser.primaryName)
            val subtitleSpannable = SpannableStringBuilder(subtitle)
            val subtitleBoldStartIndex = subtitleSpannable.indexOf(otherUser.primaryName)
            val subtitleBoldEndIndex = subtitleBoldStartIndex + otherUser.primaryName.length
            subtitleSpannable.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), subtitleBoldStartIndex, subtitleBoldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            subtitleSpannable.setSpan(TypefaceSpan("sans-serif-medium"), subtitleBoldStartIndex, subtitleBoldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            requireView().findViewById<TextView>(R.id.subtitle).text = subtitleSpannable
            requireView().findViewById<ImageView>(R.id.verifiedCheckmark).visibility = View.GONE
            requireView().findViewById<Button>(R.id.verifyButton).text = getString(R.string.button_verify)
        }

        Single.just(Pair(selfUser, otherUser))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { it.first.userSigningKey != null && it.second.userSigningKey != null }
                .map {
                    val id1 = identityFromValues(IdentityType.IDENTITY_TYPE_ROOT, selfUser.serverIdHash, selfUser.userSigningKey)!!
                    val id2 = identityFromValues(IdentityType.IDENTITY_TYPE_ROOT, otherUser.serverIdHash, otherUser.userSigningKey)!!
                    // Stores the fingerprint in the field for the share handler, as well as
                    // passing it down the chain.
                    fingerprint = id1.bilateralFingerprint(id2)
                    fingerprint
                }
                .map {
                    // The displayed code is the short base32 string grouped by
                    // formatAsRecoveryKey. The QR string is the fingerprint type's swigValue
                    // followed by the long base32 string, so a type with swigValue 2 yields a QR
                    // string starting with "2".
                    val fiveByFiveDigitCode = StringUtils.formatAsRecoveryKey(it.getBase32String(FingerprintOutputType.FINGERPRINT_OUTPUT_SHORT))
                    val shortCode = it.type.swigValue().toString() + it.getBase32String(FingerprintOutputType.FINGERPRINT_OUTPUT_LONG)
                    // The bitmap is sized to the QR ImageView's layout width.
                    val bitmap = StringUtils.generateQRCode(shortCode, requireView().findViewById<ImageView>(R.id.qrCode).layoutParams.width)
                    Triple(fiveByFiveDigitCode, shortCode, bitmap)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    requireView().findViewById<TextView>(R.id.verificationCode).text = it.first
                    requireView().findViewById<TextView>(R.id.verificationCode).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.qrCodeProgress).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.qrCode).setImageBitmap(it.third)
                    requireView().findViewById<ImageView>(R.id.qrCode).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tapToScanText).visibility = View.VISIBLE
                    // The handler captures the QR string and passes it with the contact's server
                    // ID hash to showVerificationScanQR, marking startedCamera so onStart can
                    // check the outcome.
                    requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout).setOnClickListener { _ ->
                        startedCamera = true
                        showVerificationScanQR(it.second, otherUser.serverIdHash)
                    }

                    // Coach marks start only after the code is visible, because
                    // startSelrofenCoachmark adds items only for visible views.
                    if (PreferenceUtil.shouldShowVerificationCoachMarks(activity)) {
                        startCoachMarks()
                    }
                }, {
                    Timber.e(it)
                }).disposeBy(activeUIBag)
    }

    /**
     * If this is a subscreen, replaces the parent layout with a VerificationScanQRFragment,
     * otherwise starts VerificationScanQRActivity
     */
    fun showVerificationScanQR(localUserIdHash: String, otherUserIdHash : String) {
        // Returns early when detached, as neither branch can run without a host activity.
        val activity = activity ?: return
        if(isSubScreen){
            // The target container is the parent of this fragment's view; with no parent View, the
            // code falls through to starting the activity.
            val layoutId = (view?.parent as? View)?.id
            if(layoutId != null){
                // is sub screen, we replace the layout
                val sub = VerificationScanQRFragment.newInstance(localUserIdHash, otherUserIdHash)
                // The scan fragment goes on the back stack under its class name, so Back returns
                // to this screen.
                this.fragmentManager?.beginTransaction()?.setDefaultAnimation(isTablet())
                        ?.replace(layoutId, sub, sub::class.java.simpleName)
                        ?.addToBackStack(sub::class.java.simpleName)?.commit()
                return
            }
        }
        // Outside a subscreen, or without a parent container, the scanner opens as its own
        // activity with a slide transition.
        VerificationScanQRActivity.startActivity(activity, localUserIdHash, otherUserIdHash)
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
    }

    private fun sendVerificationMessage() {
        val activity = activity ?: return
        val convoRepo = App.appContext.convoRepository
        // sending a verified message takes the following steps:
        // 1) check to see if a 1:1 convo is created
        // a) If one is not created, create it and wait for it to be added to the repo
        // 2) Send the verified message over the convo
        if (!convoRepo.contains(vGroupID)) {
            // When the convo is missing, this call only registers the listener and adds the convo.
            // onItemAdded calls this method again once a convo with the same vGroupID is added.
            Timber.i("Creating 1:1 convo before sending verification")
            convoRepo.addEventListener(this)
            convoRepo.add(SelrofenConvo.createOneToOneConvo(otherUser) as SelrofenConvoInterface)
        } else {
            try {
                // The progress dialog stays up until onUploadMessageServiceEvent dismisses it
                // after the matching upload. Any exception from showing it is ignored, so the send
                // still proceeds.
                showProgressDialog()
            } catch (e: Exception) {
            }
            // The current state picks the message: an unverified contact gets a verified message
            // and a verified contact gets an unverified one.
            if (!otherUser.isVerified()) {
                VideoVerificationMessage.sendVerifiedMessage(activity!!, otherUser)
            } else {
                VideoVerificationMessage.sendUnverifiedMessage(activity!!, otherUser)
            }
        }
    }

    override fun onItemAdded(convo: SelrofenConvoInterface) {
        // Only the convo created for this contact counts; other additions are ignored and the
        // listener stays registered.
        if (convo.vGroupID == vGroupID) {
            // The listener is removed before the resend, so a later addition with the same
            // vGroupID does not start another send.
            requireActivity().runOnUiThread {
                App.appContext.convoRepository.removeEventListener(this)
                sendVerificationMessage()
            }
        }
    }

    override fun onItemRemoved(convo: SelrofenConvoInterface) {

    }

    override fun onItemUpdated(convo: SelrofenConvoInterface) {
    }

    @Subscribe
    fun onUploadMessageServiceEvent(event: UploadMessageService.Event) {
        // Only UPLOAD-state events for this contact's vGroupID whose outbox is null or a key
        // validation message pass these checks. Anything else leaves the progress dialog in place.
        if (vGroupID != event.vGroupID) {
            Timber.w("Ignoring Upload event for mismatched vGroupID")
            return
        }
        if (event.state != UploadState.UPLOAD) {
            Timber.w("Ignoring Upload event for non-UPLOAD state")
            return
        }
        val outbox = event.outbox
        if(outbox != null && outbox.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION){
            Timber.w("Ignoring Upload event for non key validation message")
            return
        }
        // On success, a now verified contact closes the screen. A now unverified contact clears
        // alreadyVerified, so a later verify through the scanner can close the screen in onStart.
        requireActivity().runOnUiThread {
            dismissProgressDialog()
            refreshUI()
            if (!event.success) {
                // show message saying upload failed
                val positiveListener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                showAlertDialog(getString(R.string.dialog_title_error), getString(R.string.error_verification_upload), true, getString(R.string.dialog_button_ok), positiveListener)
            } else if (otherUser.isVerified()) {
                exitScreen()
            } else if (otherUser.isUnverified()) {
                alreadyVerified = false
            }
        }
    }

    @Subscribe
    fun onContactBackupEvent(event: SelrofenContactMan.ContactBackupEvent) {
        Timber.d("Received contact backup event")
        // Each contact backup event rebuilds the screen on the UI thread, because refreshUI
        // touches views.
        requireActivity().runOnUiThread {
            refreshUI()
        }
    }

    /*
     * COACH MARKS
     */
    private fun startSelrofenCoachmark() {
        // Items are added in screen order (code, share icon, QR area, verify button), each only
        // when its view is visible, so the list can end up empty.
        val coachmarkItems = mutableListOf<SelrofenCoachmarkItem>()

        val context = requireContext()
        val backgroundColor = ViewUtil.getAttributeColor(context, R.attr.primary_7)

        if(requireView().findViewById<TextView>(R.id.verificationCode) != null && requireView().findViewById<TextView>(R.id.verificationCode).visibility == View.VISIBLE) {
            // The code item hands its target through a callback delayed by 300 ms; when the
            // fragment has no view, the callback gets an empty WeakReference at once.
            coachmarkItems.add(SelrofenCoachmarkItem.ActionItem(
                getString(R.string.coachmarks_security_code_title),
                getString(R.string.coachmarks_security_code_message),
                backgroundColor,
                false,
                SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                true
            ) { callback ->
                view?.postDelayed({
                    callback(WeakReference(requireView().findViewById<TextView>(R.id.verificationCode)))
                }, 300) ?: callback(WeakReference<View?>(null))
            })
        }

        if(requireView().findViewById<ImageView>(R.id.shareIcon) != null && requireView().findViewById<ImageView>(R.id.shareIcon).visibility == View.VISIBLE) {
            // Targets are held in WeakReference so the dialog does not keep the views reachable.
            val shareIcon = WeakReference<View?>(requireView().findViewById<ImageView>(R.id.shareIcon))
            coachmarkItems.add(SelrofenCoachmarkItem.DirectItem(
                shareIcon,
                getString(R.string.coachmarks_share_code_title),
                getString(R.string.coachmarks_share_code_message),
                backgroundColor,
                true,
                SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                true
            ))
        }

        if(requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout) != null && requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout).visibility == View.VISIBLE) {
            val qrCodeLayout = WeakReference<View?>(requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout))

            coachmarkItems.add(SelrofenCoachmarkItem.DirectItem(
                qrCodeLayout,
                getString(R.string.coachmarks_scan_qr_code_title),
                getString(R.string.coachmarks_scan_qr_code_message),
                backgroundColor,
                false,
                SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                true
            ))
        }

        if(requireView().findViewById<Button>(R.id.verifyButton) != null && requireView().findViewById<Button>(R.id.verifyButton).visibility == View.VISIBLE) {
            val verifyButton = WeakReference<View?>(requireView().findViewById<Button>(R.id.verifyButton))
            coachmarkItems.add(SelrofenCoachmarkItem.DirectItem(
                verifyButton,
                getString(R.string.coachmarks_verify_contact_title),
                getString(R.string.coachmarks_verify_contact_message),
                0,
                false,
                SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                true
            ))
        }

        val dialogCoachMarks = SelrofenCoachmarkDialog(coachmarkItems)
        // Skipping in the dialog routes to skipCoachMarks, which clears the preference and shows
        // the skip alert.
        dialogCoachMarks.setListener(object : SelrofenCoachmarkListener {
            override fun onSkipPressed() {
                super.onSkipPressed()
                skipCoachMarks()
            }
        })

        // Shown through childFragmentManager, so the dialog is owned by this fragment.
        dialogCoachMarks.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
    }


    override fun startCoachMarks() {
        // Clearing the preference before showing makes the tour run only once. A detached fragment
        // returns without changing the preference or showing anything.
        activity?.let { PreferenceUtil.setShouldShowVerificationCoachMarks(it, false) } ?: return
        // runOnUiThread lets the helper be called from any thread, since building the items reads
        // views.
        requireActivity().runOnUiThread {
            startSelrofenCoachmark()
        }
    }

    override fun skipCoachMarks() {
        // Also clears the preference, so a skipped tour does not come back when refreshUI runs
        // again.
        activity?.let { PreferenceUtil.setShouldShowVerificationCoachMarks(it, false) } ?: return
        showAlert(getString(R.string.coachmarks_skip_title), getString(R.string.coachmarks_skip_message))
    }
}
