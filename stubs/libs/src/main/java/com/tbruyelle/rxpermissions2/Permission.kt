// Stand-in for RxPermissions 2's Permission (com.github.tbruyelle:rxpermissions): the answer for one permission or a combined group.
package com.tbruyelle.rxpermissions2

class Permission(
    @JvmField val name: String,
    @JvmField val granted: Boolean,
    /** True when a refused permission may still be asked again (not "never ask again"). */
    @JvmField val shouldShowRequestPermissionRationale: Boolean
)
