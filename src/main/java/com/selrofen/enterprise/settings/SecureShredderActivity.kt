/*
 * Runs a manual file shred through the app's file shredder service after the user confirms it, and
 * shows progress and the final status. onCreate builds the idle screen and wires the shred button.
 * onStart checks whether manual shredding is allowed and hooks up the learn-more link. Confirming
 * the dialog switches to the in-progress state, keeps the screen awake and streams progress on the
 * main thread; each way the run can end clears that flag and picks the completed, interrupted or
 * error state. If the configuration disables the feature, one alert cancels any running shred and
 * closes the screen when OK is pressed.
 */
package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.jakewharton.rxbinding4.view.clicks
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.setVisible
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Activity to allow users to manually shred files
 */
class SecureShredderActivity : ValidSessionActivity() {

    /**
     * Stops a second disabled-feature alert from stacking on the first; it is set to true and
     * never reset in this class, because the alert's OK button finishes the activity.
     */
    private var showingFeatureDisabledAlert = false

    /**
     * Kept apart from activeUIBag so that showFeatureDisabledAlert can cancel just the running
     * shred; it stays null until the user first confirms a shred.
     */
    private var shredderDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_secure_shredder)

        lockOrientation()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Starts in the idle state with the progress text at "0.00", the same two-decimal form the
        // progress updates use later.
        showEmptyState()

        val shredButton = findViewById<Button>(R.id.manualShredButton)
        shredButton.setOnClickListener {
            onManualShredButtonClicked()
        }

        // Enterprise builds hide the learn-more link and give the shred button the
        // ContextUtils.toDp(this, 20) margin on its left, right and bottom, with none on top.
        if (SelrofenCore.isEnterprise()) {
            val learnMoreButton = findViewById<TextView>(R.id.learnMoreButton)
            learnMoreButton.setVisible(false)

            val buttonMargin = ContextUtils.toDp(this, 20)
            val shredderLayoutParam =
                shredButton.layoutParams as ConstraintLayout.LayoutParams
            shredderLayoutParam.setMargins(buttonMargin, 0, buttonMargin, buttonMargin)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like back; true is returned only for that item, and
            // every other item goes to the superclass.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so returning to this screen after the setting changed shows the
        // alert again.
        if (!SelrofenConfig.isShredderManualEnabled()) {
            showFeatureDisabledAlert()
        }
        val learnMoreButton = findViewById<TextView>(R.id.learnMoreButton)
        // throttleFirst keeps the first tap in each 1500 ms window: taps at 0 ms and 1000 ms open
        // the page once, and a tap at 1600 ms opens it again.
        learnMoreButton.clicks()
                .throttleFirst(1500L, TimeUnit.MILLISECONDS)
                .subscribe {
                    onLearnMoreButtonClicked()
                }
                .disposeBy(activeUIBag)
    }

    private fun showEmptyState() {
        val progressText = findViewById<TextView>(R.id.progressText)
        progressText.text =
            getString(R.string.secure_shredder_progress, "0.00")

        val shredderStatusTitle = findViewById<TextView>(R.id.shredderStatusTitle)
        shredderStatusTitle.setVisible(true)

        val shredderStatusMessage = findViewById<TextView>(R.id.shredderStatusMessage)
        shredderStatusMessage.setVisible(true)

        val shredderStatusIcon = findViewById<ImageView>(R.id.shredderStatusIcon)
        shredderStatusIcon.setVisible(true)

        val manualShredButton = findViewById<Button>(R.id.manualShredButton)
        // Each state except in-progress re-enables the button, so a new shred can be started once
        // a run has ended in any way.
        manualShredButton.isEnabled = true

        shredderStatusTitle.text = getString(R.string.secure_shredder_manual_title)
        shredderStatusMessage.text = getString(R.string.secure_shredder_manual_message)
        shredderStatusIcon.setImageDrawable(ViewUtil.getDrawable(this, R.drawable.ic_shredder_rest, ViewUtil.getAttributeResID(this, R.attr.primary_5)))
    }

    fun showCompletedState() {
        val shredderStatusTitle = findViewById<TextView>(R.id.shredderStatusTitle)
        shredderStatusTitle.setVisible(true)

        val shredderStatusMessage = findViewById<TextView>(R.id.shredderStatusMessage)
        shredderStatusMessage.setVisible(true)

        val shredderStatusIcon = findViewById<ImageView>(R.id.shredderStatusIcon)
        shredderStatusIcon.setVisible(true)

        val manualShredButton = findViewById<Button>(R.id.manualShredButton)
        manualShredButton.isEnabled = true

        shredderStatusTitle.text = getString(R.string.secure_shredder_complete_title)
        shredderStatusMessage.text = getString(R.string.secure_shredder_complete_message)
        shredderStatusIcon.setImageDrawable(ViewUtil.getDrawable(this, R.drawable.ic_shredder_complete, ViewUtil.getAttributeResID(this, R.attr.utility_2)))
    }

    /**
     * Interrupted uses the same error icon and color as the error state, but different text; it is
     * reached when the shred subscription is cancelled, not when it fails.
     */
    fun showInterruptedState() {
        val shredderStatusTitle = findViewById<TextView>(R.id.shredderStatusTitle)
        shredderStatusTitle.setVisible(true)

        val shredderStatusMessage = findViewById<TextView>(R.id.shredderStatusMessage)
        shredderStatusMessage.setVisible(true)

        val shredderStatusIcon = findViewById<ImageView>(R.id.shredderStatusIcon)
        shredderStatusIcon.setVisible(true)

        val manualShredButton = findViewById<Button>(R.id.manualShredButton)
        manualShredButton.isEnabled = true

        shredderStatusTitle.text = getString(R.string.secure_shredder_interrupted_title)
        shredderStatusMessage.text = getString(R.string.secure_shredder_interrupted_message)
        shredderStatusIcon.setImageDrawable(ViewUtil.getDrawable(this, R.drawable.ic_shredder_error, ViewUtil.getAttributeResID(this, R.attr.utility_1)))
    }

    fun showErrorState() {
        val shredderStatusTitle = findViewById<TextView>(R.id.shredderStatusTitle)
        shredderStatusTitle.setVisible(true)

        val shredderStatusMessage = findViewById<TextView>(R.id.shredderStatusMessage)
        shredderStatusMessage.setVisible(true)

        val shredderStatusIcon = findViewById<ImageView>(R.id.shredderStatusIcon)
        shredderStatusIcon.setVisible(true)

        val manualShredButton = findViewById<Button>(R.id.manualShredButton)
        manualShredButton.isEnabled = true

        shredderStatusTitle.text = getString(R.string.secure_shredder_error_title)
        shredderStatusMessage.text = getString(R.string.secure_shredder_error_message)
        shredderStatusIcon.setImageDrawable(ViewUtil.getDrawable(this, R.drawable.ic_shredder_error, ViewUtil.getAttributeResID(this, R.attr.utility_1)))
    }

    /**
     * This is the only state that shows manualShredderLayout and disables the shred button, so a
     * second run cannot start while one is active; no state in this class hides the layout again.
     */
    fun showInProgressState() {
        val manualShredderLayout = findViewById<RelativeLayout>(R.id.manualShredderLayout)
        manualShredderLayout.setVisible(true)

        val shredderStatusTitle = findViewById<TextView>(R.id.shredderStatusTitle)
        shredderStatusTitle.setVisible(true)

        val shredderStatusMessage = findViewById<TextView>(R.id.shredderStatusMessage)
        shredderStatusMessage.setVisible(true)

        val shredderStatusIcon = findViewById<ImageView>(R.id.shredderStatusIcon)
        shredderStatusIcon.setVisible(true)

        shredderStatusTitle.text = getString(R.string.secure_shredder_in_progress_title)
        shredderStatusMessage.text = getString(R.string.secure_shredder_dialog_message, getString(R.string.selrofen_app_name))
        shredderStatusIcon.setImageDrawable(ViewUtil.getDrawable(this, R.drawable.ic_shredder_in_progress, ViewUtil.getAttributeResID(this, R.attr.colorAccent)))

        val manualShredButton = findViewById<Button>(R.id.manualShredButton)
        manualShredButton.isEnabled = false
    }

    private fun onManualShredButtonClicked() {

        val okAction = DialogInterface.OnClickListener { _, _ ->
            showInProgressState()

            // keep the screen on while shredding
            this@SecureShredderActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // The work is subscribed on the computation scheduler, but results come back on the
            // main thread, so the view changes in the callbacks below are made on the UI thread;
            // the new disposable overwrites any earlier one.
            shredderDisposable = App.appContext.fileShredderService.startManualShredder()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // Every way a run can end clears the keep-screen-on flag before it changes the
                    // status, so the screen can sleep again whatever the outcome.
                    this@SecureShredderActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    showCompletedState()
                }
                .doOnCancel() {
                    // Runs when the subscription is disposed, for example by
                    // showFeatureDisabledAlert or by activeUIBag, so a shred cancelled that way
                    // shows as interrupted.
                    this@SecureShredderActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    showInterruptedState()
                }
                .doOnError() {
                    this@SecureShredderActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    showErrorState()
                }
                .subscribe({ progress ->
                    val progressText = findViewById<TextView>(R.id.progressText)
                    // progress is a fraction: 0.4567 becomes "45.67" in the text, and the bar
                    // receives 45 because toInt drops the fraction.
                    progressText.text =
                            getString(R.string.secure_shredder_progress, String.format("%.2f", progress * 100))

                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.progress = (progress * 100).toInt()
                }, {
                    // The error state is already shown by doOnError.
                })
                .disposeBy(activeUIBag)
        }

        // Cancel does nothing, so the dialog just closes and the idle state stays on screen.
        val cancelAction = DialogInterface.OnClickListener { _, _ ->
        }

        // The confirmation uses the same message string that the in-progress state shows as its
        // status text.
        showAlertDialog(getString(R.string.dialog_title_warning),
                getString(R.string.secure_shredder_dialog_message, getString(R.string.selrofen_app_name)),
                true,
                getString(R.string.secure_shredder_shred),
                okAction,
                negativeClickListener = cancelAction)
    }

    private fun onLearnMoreButtonClicked() {
        val url = getString(R.string.faq_secure_shredder)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // The activity is started only if some app can handle the URL; if none can, the tap does
        // nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Called when application configurations are changed.
     */
    override fun appConfigurationChanged() {
        super.appConfigurationChanged()
        // Configuration changes can turn the feature off while the screen is open; the guard in
        // showFeatureDisabledAlert stops a duplicate alert.
        if (!SelrofenConfig.isShredderManualEnabled()) {
            showFeatureDisabledAlert()
        }
    }

    private fun showFeatureDisabledAlert() {
        // Returns early if the alert is already up, so repeated configuration changes or restarts
        // add no second alert.
        if (showingFeatureDisabledAlert) {
            return
        }

        showingFeatureDisabledAlert = true
        // Cancels a running shred before the alert appears, which sends it through doOnCancel to
        // the interrupted state.
        shredderDisposable?.dispose()

        val title = getString(R.string.permissions_feature_disabled_title)
        val message = getString(R.string.permissions_feature_disabled_message)
        showAlertDialog(title, message, true, getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { _, _ -> finish() })
    }
}
