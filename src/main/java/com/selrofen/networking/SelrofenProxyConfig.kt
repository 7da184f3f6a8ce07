/*
 * Holds three proxy settings (a force-enabled flag, an enabled flag and a config string) plus a
 * separate warp config that WarpProxy saves through saveRegistrationConfig. Context, prefs and
 * server configuration are fetched from SelrofenCore on every access, so a change in isEnterprise
 * takes effect on the next call. Setters write synchronously with commit. Server configuration
 * changes are persisted with save(context).
 */
package com.selrofen.networking

import android.content.Context
import android.content.SharedPreferences
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenServerConfiguration
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.util.CoreUtils
import com.selrofen.networking.proxy.WarpProxy
import timber.log.Timber

/**
 * When SelrofenCore reports enterprise, settings are read from and saved to the server configuration.
 * Otherwise they are kept in the local prefs file.
 */
object SelrofenProxyConfig : WarpProxy.Helper {

    /**
     * File name passed to SharedPreferencesHelper for every local read and write.
     */
    private const val PREFS_FILE = "proxyConfig.prefs"

    private const val PREF_PROXY_FORCE_ENABLED = "proxyForceEnabled"
    private const val PREF_PROXY_ENABLED = "proxyEnabled"
    private const val PREF_PROXY_CONFIG = "proxyConfiguration"
    private const val PREF_WARP_CONFIG = "warpConfig"

    private val context: Context
        get() = SelrofenCore.coreContext.context

    private val prefs: SharedPreferences
        get() = SharedPreferencesHelper.getSharedPreferences(context, PREFS_FILE)

    private val enterpriseConfig: SelrofenServerConfiguration
        get() = SelrofenCore.getDeviceConfig()

    private val isEnterprise: Boolean
        get() = SelrofenCore.isEnterprise()

    @JvmStatic
    fun isSupported(): Boolean {
        // With the warp proxy any CPU counts as supported; otherwise only ARM CPUs do.
        return if (SelrofenCore.useWarpProxy) {
            true
        } else {
            CoreUtils.getCPUArch().isARM
        }
    }

    @JvmStatic
    fun isForceEnabled(): Boolean {
        return if (isEnterprise) {
            enterpriseConfig.isProxyForceEnabled
        } else {
            // Both flags default to false when never stored locally.
            prefs.getBoolean(PREF_PROXY_FORCE_ENABLED, false)
        }
    }

    @JvmStatic
    fun setForceEnabled(enabled: Boolean) {
        Timber.i("Setting proxy force enabled: %b", enabled)
        if (isEnterprise) {
            enterpriseConfig.setProxyForceEnabled(enabled)
            enterpriseConfig.save(context)
        } else {
            val editor = prefs.edit()
            editor.putBoolean(PREF_PROXY_FORCE_ENABLED, enabled)
            // The result of commit is ignored here and in the other setters.
            editor.commit()
        }
    }

    @JvmStatic
    fun isProxyEnabled(): Boolean {
        return if (isEnterprise) {
            enterpriseConfig.isProxyEnabled
        } else {
            prefs.getBoolean(PREF_PROXY_ENABLED, false)
        }
    }

    @JvmStatic
    fun setProxyEnabled(enabled: Boolean) {
        Timber.i("Setting proxy enabled: %b", enabled)
        if (isEnterprise) {
            enterpriseConfig.setProxyEnabled(enabled)
            enterpriseConfig.save(context)
        } else {
            prefs.edit().putBoolean(PREF_PROXY_ENABLED, enabled).commit()
        }
    }

    @JvmStatic
    fun getProxyConfig(): String {
        // Precedence is warp, then enterprise, then local. Because setProxyConfig never writes the
        // warp key, values set through it are not returned while useWarpProxy is true.
        return if (SelrofenCore.useWarpProxy) {
            prefs.getString(PREF_WARP_CONFIG, "") ?: ""
        } else if (isEnterprise) {
            enterpriseConfig.proxyConfig
        } else {
            prefs.getString(PREF_PROXY_CONFIG, "") ?: ""
        }
    }

    /**
     * True when a proxy configuration is stored (getProxyConfig is not empty).
     */
    @JvmStatic
    fun hasProxyConfig(): Boolean = getProxyConfig().isNotEmpty()

    @JvmStatic
    fun setProxyConfig(newConfig: String?) {
        // A null config is stored as an empty string, which makes hasProxyConfig false.
        val config = newConfig ?: ""
        Timber.i("Setting proxy config: %s", config)
        if (isEnterprise) {
            enterpriseConfig.setProxyConfig(config)
            enterpriseConfig.save(context)
        } else {
            val editor = prefs.edit()
            editor.putString(PREF_PROXY_CONFIG, config)
            editor.commit()
        }
    }

    /**
     * Always writes to local prefs, even for enterprise, and returns whether commit succeeded.
     */
    override fun saveRegistrationConfig(registrationConfig: String): Boolean {
        return prefs.edit().putString(PREF_WARP_CONFIG, registrationConfig).commit()
    }

}
