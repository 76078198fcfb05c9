// Stand-in for RxPermissions 2 (com.github.tbruyelle:rxpermissions): asks the system for runtime permissions through a headless fragment and reports the answer as an RxJava 2 Observable.
package com.tbruyelle.rxpermissions2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable

class RxPermissions private constructor(private val fragmentManager: () -> FragmentManager) {

    constructor(activity: FragmentActivity) : this({ activity.supportFragmentManager })

    constructor(fragment: Fragment) : this({ fragment.childFragmentManager })

    /**
     * Emits one Permission for all the given ones together: granted only when every one is
     * granted, with the rationale flag set when any refused one may still be asked again. The
     * system is asked, at subscription, only for those not yet granted.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        val fragment = requestFragment()
        // With no permissions this emits one granted Permission; RxPermissions throws
        // IllegalArgumentException when given none.
        fragment.request(permissions.toList()) { results ->
            emitter.onNext(combine(results))
            emitter.onComplete()
        }
    }

    private fun requestFragment(): RxPermissionsFragment {
        val manager = fragmentManager()
        val found = manager.findFragmentByTag(TAG) as RxPermissionsFragment?
        if (found != null) return found
        val fragment = RxPermissionsFragment()
        manager.beginTransaction().add(fragment, TAG).commitNow()
        return fragment
    }

    private fun combine(results: List<Permission>) = Permission(
        results.joinToString(", ") { it.name },
        results.all { it.granted },
        results.any { !it.granted && it.shouldShowRequestPermissionRationale }
    )

    companion object {
        private const val TAG = "RxPermissions"
    }
}
