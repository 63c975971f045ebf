package com.ValteRix.flipimagemirrorimage.peref

import android.content.Context
import android.content.SharedPreferences

/**
 * The stored subscription flag ("status"), kept in the app's SharedPreferences so it survives a
 * restart. init must run before readbool or writebool.
 */
object SubscribePerf {
    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("subscribe", Context.MODE_PRIVATE)
    }

    /**
     * Before init this returns null rather than default.
     */
    fun readbool(key: String, default: Boolean): Boolean? {
        return preferences?.getBoolean(key, default)
    }

    fun writebool(key: String, value: Boolean) {
        // Throws before init; apply updates memory now and writes to disk later.
        preferences!!.edit().putBoolean(key, value).apply()
    }
}
