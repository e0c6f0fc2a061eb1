/*
 * Wraps a Splits block, building ABISplits and DensitySplits from its parts; a null Splits, or a
 * null part, leaves that field null.
 */
package com.talralio.plugins.model.split

import com.android.build.gradle.internal.dsl.Splits

class BBSplits {

    ABISplits abi_splits
    DensitySplits density_splits

    BBSplits(Splits split) {
        if (split == null) {
            return
        }

        if (split.abi != null) {
            this.abi_splits = new ABISplits(split.abi)
        }
        if (split.density != null) {
            this.density_splits = new DensitySplits(split.density)
        }
    }

}
