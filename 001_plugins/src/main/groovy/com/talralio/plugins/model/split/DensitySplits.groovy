/*
 * Copies density split settings (the enable flag, applicable filters and compatible screens) from
 * DensitySplitOptions into plain fields; null input keeps both lists empty and enabled false.
 */
package com.talralio.plugins.model.split

import com.android.build.gradle.internal.dsl.DensitySplitOptions
import com.talralio.plugins.Shared

class DensitySplits {

    ArrayList filters = []
    ArrayList compatible_screens = []
    boolean enabled

    DensitySplits(DensitySplitOptions densities) {
        if (densities == null) {
            return
        }

        this.enabled = densities.enable

        if (Shared.invokeApi(densities, "applicableFilters")) {
            this.filters = densities.applicableFilters.toArray(new String[densities.applicableFilters.size()])
        }

        // Checked separately from filters, so either list can be filled while the other stays
        // empty.
        if (Shared.invokeApi(densities, "compatibleScreens")) {
            this.compatible_screens = densities.compatibleScreens.toArray(new String[densities.compatibleScreens.size()])
        }

    }

}
