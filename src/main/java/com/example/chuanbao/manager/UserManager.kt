package com.example.chuanbao.manager

import android.content.Context
import android.content.SharedPreferences
import com.example.chuanbao.network.TransportPreference
import java.util.Random

object UserManager {
    private const val PREF_NAME = "user_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_TOKEN = "token"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_PHONE_NUMBER = "phone_number"
    private const val KEY_DEVICE_UUID = "device_uuid"

    /**
     * Null until init, so getters return null or false and writes are no-ops.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        
        // Ensure TransportPreference is also initialized
        TransportPreference.init(context)
    }

    // Deterministic ID Generator from String (Java String.hashCode)
    private fun generateStableId(input: String): String {
        // Reproduces String.hashCode: Int arithmetic wraps on overflow.
        var h = 0
        for (i in 0 until input.length) {
            h = 31 * h + input[i].code
        }
        // Mix hash bits: (h ^ (h >>> 13)) * 0xc2b2ae35
        val j = (h xor (h ushr 13)) * 0xc2b2ae35.toInt()
        val k = (j xor (j ushr 16)).toLong()
        // Ensure positive and fit into Int
        val positive = k and 0xFFFFFFFFL
        // Map to 1..2147483646
        val candidate = (positive % (Int.MAX_VALUE - 1)) + 1
        
        return candidate.toString()
    }
    
    fun getOrGenerateDeviceId(): String {
        val sharedPrefs = prefs ?: return "unknown_device"
        
        // 1. Try Phone Number
        val phoneNumber = sharedPrefs.getString(KEY_PHONE_NUMBER, null)
        // 2. Try User ID (Account)
        val userId = getUserId()
        
        var targetId: String? = null
        var sourceValid = false
        
        // A phone number takes precedence over the user id. An empty phone number falls through.
        if (!phoneNumber.isNullOrEmpty()) {
            targetId = generateStableId(phoneNumber)
            sourceValid = true
        } else if (userId != null) {
            targetId = generateStableId(userId)
            sourceValid = true
        }
        
        // Override existing persisted ID if source is valid
        if (sourceValid && targetId != null) {
            // Overwrites any earlier random ID, so the ID changes once a phone number or user id
            // is known.
            sharedPrefs.edit().putString(KEY_DEVICE_UUID, targetId).apply()
            return targetId
        }
        
        // Return persisted ID if exists
        val persisted = sharedPrefs.getString(KEY_DEVICE_UUID, null)
        // A persisted value that doesn't parse as a Long is replaced by a new random ID.
        if (persisted != null) {
             // If persisted ID is not a number, re-generate
             if (persisted.toLongOrNull() == null) {
                 // Invalid persisted ID, fall through to generate random
             } else {
                 return persisted
             }
        }
        
        // Fallback: Random & Persist (Only if no valid source yet)
        val random = Random().nextInt(Int.MAX_VALUE).toString()
        sharedPrefs.edit().putString(KEY_DEVICE_UUID, random).apply()
        return random
    }

    fun saveUser(userId: String, token: String, phoneNumber: String?) {
        val sharedPrefs = prefs ?: return
        val editor = sharedPrefs.edit()
        editor.putString(KEY_USER_ID, userId)
        editor.putString(KEY_TOKEN, token)
        // A null phone number keeps any previously stored number.
        if (phoneNumber != null) {
            editor.putString(KEY_PHONE_NUMBER, phoneNumber)
        }
        editor.putBoolean(KEY_IS_LOGGED_IN, true)
        editor.apply()
    }

    fun getUserId(): String? = prefs?.getString(KEY_USER_ID, null)

    fun getToken(): String? = prefs?.getString(KEY_TOKEN, null)

    fun isLoggedIn(): Boolean = prefs?.getBoolean(KEY_IS_LOGGED_IN, false) ?: false

    fun logout() {
        val sharedPrefs = prefs ?: return
        val editor = sharedPrefs.edit()
        // Also removes the stored device ID and phone number, so the next getOrGenerateDeviceId
        // falls back to a new random ID.
        editor.clear()
        editor.apply()
    }
}
