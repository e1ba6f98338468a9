/*
 * Receives provisioning results, a pairing code, errors and playlist reset requests from
 * ProvisioningManager.
 */
package com.evvotec.vistaplayer

import org.json.JSONObject

interface ProvisioningCallback {
    fun onProvisioned(data: JSONObject)
    fun onNotProvisioned(pairCode: String? = null)
    fun onError(e: Exception)
    // Reset de playlist
    fun resetPlaylist()
}
