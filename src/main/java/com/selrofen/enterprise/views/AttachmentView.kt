/*
 * Shows a single decrypted attachment full-screen, choosing a GIF view, a PDF view or a zoomable
 * photo view from the metadata's MIME type. The constructor resolves the decrypted file once and
 * builds a centred 64 dp spinner. The content view and the spinner are added to the layout on the
 * first attach only. The viewers' load and error handlers hide the spinner. Tapping or
 * long-pressing the content removes this view from its parent.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.github.barteksc.pdfviewer.PDFView
import com.github.chrisbanes.photoview.PhotoView
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.SelrofenUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.imagecaching.CachingManager
import com.selrofen.imagecaching.Callback

import java.io.File

import pl.droidsonroids.gif.GifDrawableBuilder
import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

class AttachmentView : RelativeLayout {

    companion object {
        const val MAX_GIF_SIZE: Int = 1024

        const val TAG = "AttachmentView"
    }

    private val metaData: AttachmentMetaData
    private val file: File
    private val attrs: AttributeSet?
    private val loadingView: ProgressBar

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, metaData: AttachmentMetaData): super(context, attrs, defStyleAttr) {
        this.metaData = metaData
        this.attrs = attrs
        // The file is resolved once, and all three viewers read from this same file.
        this.file = ContextUtils.getDecryptedFile(context, metaData)
        loadingView = ProgressBar(context)
        val layoutParams = RelativeLayout.LayoutParams(
            ContextUtils.toDp(context, 64),
            ContextUtils.toDp(context, 64)
        )
        // The spinner is 64 by 64 and sits centred over the content view, which is added beneath
        // it.
        layoutParams.addRule(CENTER_IN_PARENT);
        loadingView.layoutParams = layoutParams
    }

    constructor(context: Context) :this(context, null)
    constructor(context: Context, attrs: AttributeSet?) :this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :this(context, attrs, defStyleAttr, AttachmentMetaData())

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The fixed tag lets other code find this view with findViewWithTag.
        tag = TAG
        // onAttachedToWindow can run again after a detach. Because the spinner's parent is already
        // set by then, the views are not added a second time.
        if (loadingView.parent == null) {
            addView(initializeView())
            addView(loadingView)
        }
        // Making the view focusable in touch mode lets requestFocus succeed even while the device
        // is in touch mode.
        isFocusableInTouchMode = true
        requestFocus()
    }

    private fun initializeView(): View {
        // The MIME type must match exactly. Any other value, including a null one, falls through
        // to the photo viewer.
        val imageView: View = when (metaData.mimeType) {
            "image/gif" -> {
                GifImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    try {
                        val gifFromFile = GifDrawableBuilder().from(file).build()
                        setImageDrawable(gifFromFile)
                        // The GIF is decoded synchronously, so the spinner can be hidden right
                        // away. On failure the exception is logged, the spinner is hidden and the
                        // GIF view stays empty.
                        loadingView.setVisible(false)
                    }catch(e: Exception){
                        Timber.e(e)
                        loadingView.setVisible(false)
                    }
                }
            }
            "application/pdf" -> {
                // Unlike the other two viewers, the PDF view is built with the layout attributes.
                // The document loads asynchronously, and both onLoad and onError hide the spinner.
                PDFView(context, attrs).apply {
                    fromFile(file)
                        .enableAntialiasing(true)
                        .enableSwipe(true)
                        .enableDoubletap(true)
                        .enableAnnotationRendering(true)
                        .onTap { true }
                        .onLoad { loadingView.setVisible(false) }
                        .onError{ loadingView.setVisible(false) }
                        .load()
                }
            }
            else -> {
                PhotoView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    try{
                        // Scale the image down so that large images can be loaded; only the width is constrained
                        val scaledImage = SelrofenUtil.getScaledImageDimension(metaData.width, metaData.height, 2048L)

                        // The image is loaded asynchronously at the scaled width, with 0 passed as
                        // the height, and both callbacks hide the spinner.
                        CachingManager.with(context)
                            .load(file)
                            .resize(scaledImage.x, 0)
                            .into(this, object : Callback {
                            override fun onSuccess() {
                                loadingView.setVisible(false)
                            }
                            override fun onError() {
                                loadingView.setVisible(false)
                            }
                        })
                    }catch(e: Exception){
                        Timber.e(e)
                    }
                }
            }
        }
        // The black background fills the area that FIT_CENTER leaves uncovered around the content.
        imageView.setBackgroundColor(Color.BLACK)
        imageView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.setOnClickListener { dismiss() }
        // A long press also dismisses the view, and returning true marks the long press as
        // consumed.
        imageView.setOnLongClickListener {
            dismiss()
            true
        }
        return imageView
    }

    /**
     * When the view has no ViewGroup parent, dismiss does nothing.
     */
    fun dismiss() {
        (this.parent as? ViewGroup)?.let {
            (it as? ViewGroup)?.removeView(this)
        }
    }
}
