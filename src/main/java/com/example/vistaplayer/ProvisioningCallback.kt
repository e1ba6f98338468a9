/*
 * Reports a provisioning check's outcome: provisioned data, not provisioned, or an error.
 */
package com.example.vistaplayer

import org.json.JSONObject

interface ProvisioningCallback {
    fun onProvisioned(data: JSONObject)
    fun onNotProvisioned()
    fun onError(e: Exception)
}
