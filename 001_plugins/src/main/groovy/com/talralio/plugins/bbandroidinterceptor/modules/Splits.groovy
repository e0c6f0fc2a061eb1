/*
 * Converts a split configuration into a Splits snapshot: process hands the abi and density parts
 * to the nested ABISplits and DensitySplits converters, each of which returns null for a null part
 * and otherwise copies the enabled flags and turns the filter collections into String arrays.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

class Splits {
  ABISplits abi_splits
  DensitySplits density_splits

  static class ABISplits {
    def filters = []
    boolean enabled
    boolean universal_apk

    public static ABISplits process(abis) {
      if (abis == null) {
        return null
      }
      ABISplits myABISplits = new ABISplits()
      myABISplits.enabled = abis.enable
      myABISplits.universal_apk = abis.universalApk
      // Filters are copied only when Shared.invokeApi reports applicableFilters available;
      // otherwise filters keeps its empty-list default.
      if (Shared.invokeApi(abis, 'applicableFilters')) {
        myABISplits.filters = abis.applicableFilters.toArray(new String[abis.applicableFilters.size()])
      }
      return myABISplits
    }
  }

  static class DensitySplits {
    def filters = []
    def compatible_screens = []
    boolean enabled

    public static DensitySplits process(densities) {
      if (densities == null) {
        return null
      }
      DensitySplits myDensitySplits = new DensitySplits()
      myDensitySplits.enabled = densities.enable
      if (Shared.invokeApi(densities, 'applicableFilters')) {
        myDensitySplits.filters = densities.applicableFilters.toArray(new String[densities.applicableFilters.size()])
      }
      // compatibleScreens is checked separately, so a density split can carry filters alongside an
      // empty compatible_screens list, or the reverse.
      if (Shared.invokeApi(densities, 'compatibleScreens')) {
        myDensitySplits.compatible_screens = densities.compatibleScreens.toArray(new String[densities.compatibleScreens.size()])
      }
      return myDensitySplits
    }
  }

  public static Splits process(theSplit) {
    if (theSplit == null) {
      return null
    }
    return new Splits(
      abi_splits: ABISplits.process(theSplit.abi),
      density_splits: DensitySplits.process(theSplit.density)
    )
  }

}
