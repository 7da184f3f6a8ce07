/*
 * Shows a frameless dialog that explains verification, styled with the theme ThemeManager reports
 * as current. Once the layout is inflated, onViewCreated makes the close icon dismiss the dialog
 * and then calls applyStringSpans. applyStringSpans loads each explanatory string resource and
 * adds style, typeface and inline icon spans at fixed character offsets. It then puts each result
 * into its TextView. Because it uses requireView, it can only run once the view exists, from
 * onViewCreated onward.
 */
package com.selrofen.enterprise.verification

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.util.ViewUtil

class VerificationLearnMoreDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME removes the dialog's frame, so the inflated layout supplies its whole
        // look.
        setStyle(DialogFragment.STYLE_NO_FRAME, ThemeManager.getCurrentTheme().themeRes)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with a null parent, so layout params on the root element are not resolved
        // against any container.
        return LayoutInflater.from(context).inflate(R.layout.dialog_verification_learn_more, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.closeIcon).setOnClickListener { dismiss() }

        applyStringSpans()
    }

    /**
     * Every offset is a character index into the current locale's string. setSpan throws
     * IndexOutOfBoundsException when an end is past the string's length, so each string must be at
     * least as long as its largest end, for example 108 characters for
     * verification_other_device_in_person. The ranges must also land on the intended words in
     * every translation.
     */
    private fun applyStringSpans() {
        // Apply bold italics, italics, and sans-serif-medium to parts of the verification strings
        val securityIcon = ViewUtil.getDrawable(requireContext(), R.drawable.ic_security, ViewUtil.getAttributeResID(requireContext(), R.attr.secondary_1)).apply {
            // An ImageSpan draws its drawable at the drawable's bounds, so each icon gets its
            // intrinsic size here. Without this, the bounds stay empty and nothing would show.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        val shareIcon = ViewUtil.getDrawable(requireContext(), R.drawable.ic_share_white_24dp, ViewUtil.getAttributeResID(requireContext(), R.attr.secondary_1)).apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
        val securityCheckIcon = ViewUtil.getDrawable(requireContext(), R.drawable.ic_security_check, ViewUtil.getAttributeResID(requireContext(), R.attr.secondary_1)).apply {
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }

        // on my device in bold italics
        SpannableStringBuilder(getString(R.string.verification_on_my_device)).apply {
            setSpan(StyleSpan(Typeface.BOLD_ITALIC), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }.also {
            // The same styled builder serves both subtitle TextViews.
            requireView().findViewById<TextView>(R.id.subtitleOnMyDevice1).text = it
            requireView().findViewById<TextView>(R.id.subtitleOnMyDevice2).text = it
        }
        // on their device in bold italics
        SpannableStringBuilder(getString(R.string.verification_on_other_device)).apply {
            setSpan(StyleSpan(Typeface.BOLD_ITALIC), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }.also {
            requireView().findViewById<TextView>(R.id.subtitleOnOtherDevice1).text = it
            requireView().findViewById<TextView>(R.id.subtitleOnOtherDevice2).text = it
        }
        // in person
        // on their phone
        SpannableStringBuilder(getString(R.string.verification_other_device_in_person)).apply {
            setSpan(StyleSpan(Typeface.ITALIC), 29, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 29, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An ImageSpan over the single character 53..54 draws the icon in place of that
            // character, so the string needs a placeholder character there. The italic run then
            // starts right after it at 54.
            setSpan(ImageSpan(securityIcon), 53, 54, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.ITALIC), 54, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 54, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(StyleSpan(Typeface.ITALIC), 91, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 91, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }.also { requireView().findViewById<TextView>(R.id.inPersonOnOtherDevice).text = it }
        // on my phone
        SpannableStringBuilder(getString(R.string.verification_my_device_in_person)).apply {
            setSpan(StyleSpan(Typeface.ITALIC), 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(TypefaceSpan("sans-serif-medium"), 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }.also { requireView().findViewById<TextView>(R.id.inPersonOnMyDevice).text = it }
        // remote
        // on their device
        SpannableStringBuilder(getString(R.string.verification_other_device_remote)).apply {
            // Uses exactly the offsets of the in-person string (29..40, icon at 53, 54..75) but
            // without the third run. Both strings must therefore keep the same layout up to index
            // 75.
            setSpan(StyleSpan(Typeface.ITALIC), 29, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 29, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(ImageSpan(securityIcon), 53, 54, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.ITALIC), 54, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 54, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }.also { requireView().findViewById<TextView>(R.id.remoteOnOtherDevice).text = it }
        // on my device
        SpannableStringBuilder(getString(R.string.verification_my_device_remote)).apply {
            // Here the share icon replaces index 6, and the styled runs are 7..17 and 32..49. The
            // INCLUSIVE and EXCLUSIVE flags only affect text inserted later at a span's edges, and
            // nothing here inserts text afterward.
            setSpan(ImageSpan(shareIcon), 6, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(StyleSpan(Typeface.ITALIC), 7, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 7, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(StyleSpan(Typeface.ITALIC), 32, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 32, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }.also { requireView().findViewById<TextView>(R.id.remoteOnMyDevice).text = it }

        // both parties must have identical
        SpannableStringBuilder(getString(R.string.verification_both_parties_title)).apply {
            // Only characters 48..55 become bold italic, since the end index 56 is exclusive.
            setSpan(StyleSpan(Typeface.BOLD_ITALIC), 48, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }.also {
            requireView().findViewById<TextView>(R.id.subtitleBothPartiesIdentical).text = it
        }
        // both parties must have identical
        SpannableStringBuilder(getString(R.string.verification_both_parties_identical)).apply {
            setSpan(StyleSpan(Typeface.ITALIC), 2, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSpan(TypefaceSpan("sans-serif-medium"), 2, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The icon sits at index 11, directly after the italic run 2..11, which stops before
            // 11 because its end is exclusive.
            setSpan(ImageSpan(securityCheckIcon), 11, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }.also {
            requireView().findViewById<TextView>(R.id.bothPartiesIdentical).text = it
        }
    }
}
