// Part of the RxPermissions 2 stand-in (com.github.tbruyelle:rxpermissions): headless fragment that sends permission requests and receives their answers.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class RxPermissionsFragment : Fragment() {

    private class Pending(val permissions: List<String>, val callback: (List<Permission>) -> Unit)

    private val pending = HashMap<Int, Pending>()
    private var nextCode = 1

    /** Answers at once when everything is granted; otherwise asks the system for the rest. */
    internal fun request(permissions: List<String>, callback: (List<Permission>) -> Unit) {
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isEmpty()) {
            callback(permissions.map { Permission(it, true, false) })
            return
        }
        // Each request gets its own code, cycling within 0 to 255; RxPermissions sends every
        // request with one fixed code.
        val code = nextCode++ and 0xff
        pending[code] = Pending(permissions, callback)
        requestPermissions(missing.toTypedArray(), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pending.remove(requestCode) ?: return
        val answered = HashMap<String, Boolean>()
        for (i in permissions.indices) {
            answered[permissions[i]] = i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED
        }
        request.callback(request.permissions.map { name ->
            val granted = answered[name] ?: isGranted(name)
            Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name))
        })
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
}
