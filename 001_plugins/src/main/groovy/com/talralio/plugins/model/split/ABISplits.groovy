/*
 * Copies ABI split settings from AbiSplitOptions into plain fields; null input leaves filters
 * empty and both flags false.
 */
package com.talralio.plugins.model.split

import com.android.build.gradle.internal.dsl.AbiSplitOptions
import com.talralio.plugins.Shared

class ABISplits {

    ArrayList filters = []
    boolean enabled
    boolean universal_apk

    ABISplits(AbiSplitOptions abis) {
        if (abis == null) {
            return
        }

        this.enabled     = abis.enable
        this.universal_apk = abis.universalApk

        // Filters are copied only when Shared.invokeApi accepts the applicableFilters name;
        // otherwise the empty list stays.
        if (Shared.invokeApi(abis, "applicableFilters")) {
            this.filters = abis.applicableFilters.toArray(new String[abis.applicableFilters.size()])
        }
    }

}
