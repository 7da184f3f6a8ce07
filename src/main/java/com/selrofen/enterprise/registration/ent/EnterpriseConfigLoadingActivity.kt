/*
 * Takes a config file for an enterprise build that has no device config yet, reads it up to a size
 * cap, and passes the file name and bytes to RegistrationActivity. The URI comes from the
 * launching intent if it has one; otherwise the user picks a file and the picker's result arrives
 * in onActivityResult. Every path ends in finish, either directly in onCreate or after the picker
 * returns.
 */
package com.selrofen.enterprise.registration.ent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.util.getFileName
import com.selrofen.util.getSelectionIntent
import org.jetbrains.anko.internals.AnkoInternals
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.InputStream

class EnterpriseConfigLoadingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Exit immediately if we're not enterprise
        if (!BuildUtils.isEnterpriseBuild()) {
            Timber.d("Ignoring config in non-enterprise build")
            finish()
            return
        }

        // Exit immediately if we already have configured the app
        if (SelrofenCore.getDeviceConfig().exists()) {
            Timber.d("Ignoring config because one exists already")
            finish()
            return
        }

        // Process any configuration included in the intent
        if (processConfigFromIntent(intent)) {
            Timber.d("Processed config from intent")
            finish()
            return
        }

        // Ask the user to select a file manually
        val browseIntent = getSelectionIntent()
        // A null result means no installed app handles the selection intent, and starting it
        // anyway would throw ActivityNotFoundException, so a toast is shown instead.
        if (browseIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(browseIntent, REQUEST_LOAD_CONFIG_FILE)
        } else {
            Toast.makeText(this, getString(R.string.registration_enterprise_config_no_file_manager), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker's result.
         */
        private const val REQUEST_LOAD_CONFIG_FILE = 1000

        /**
         * 10 * 1024 = 10240 bytes; readLimited turns any larger file into an empty array.
         */
        const val MAX_CONFIG_FILE_SIZE = 10 * 1024

        fun launchConfigBrowser(context: Context) {
            Timber.d("Launching Selrofen config browser")
            // The launch intent carries no data URI, so onCreate goes straight to the file picker.
            AnkoInternals.internalStartActivity(context, EnterpriseConfigLoadingActivity::class.java, emptyArray())
        }
    }

    /**
     * The activity finishes whatever the request or result code, so a cancelled picker just closes
     * it; the boolean from processConfigFromIntent is not used here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_LOAD_CONFIG_FILE) {
            if (data?.data != null) {
                processConfigFromIntent(data)
            }
        }

        finish()
    }

    /**
     * Returns true once RegistrationActivity has been started. If openInputStream returns null, an
     * empty array is still forwarded and counts as success. Any exception is logged and gives
     * false.
     */
    private fun processConfigFromIntent(data: Intent?) : Boolean {
        var successful = false
        val uri = data?.data ?: return false
        try {
            val fileName = uri.getFileName(contentResolver)
            // Files larger than the limit are read as empty
            val filesize = contentResolver.openInputStream(uri)?.use {
                readLimited(it, MAX_CONFIG_FILE_SIZE)
            } ?: ByteArray(0)
            Timber.d("Read config file \"$fileName\" with a size of ${filesize.size} bytes")
            startActivity(RegistrationActivity.getIntentForEnterpriseConfig(this, fileName, filesize))
            successful = true
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        return successful
    }

    /**
     * Reads in 4096-byte chunks and checks the total after each chunk, so at most limit + 4096
     * bytes are buffered. With a limit of 10240, a 10240-byte file passes (4096, 8192, 10240, then
     * end of stream), but a 10241-byte file reaches 10241 on its third read and returns empty.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            out.write(chunk, 0, n)
            if (out.size() > limit) return ByteArray(0)
        }
        return out.toByteArray()
    }
}
