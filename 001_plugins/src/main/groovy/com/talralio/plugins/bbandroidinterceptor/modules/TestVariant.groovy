/*
 * Wraps a test variant: after the base init, it records the tested variant's name, signing
 * readiness and processed signing config, then processes outputs last.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class TestVariant extends BaseVariant {

    String tested_variant_name
    boolean is_signing_ready
    SigningConfig signing_config
    /**
     * Starts empty on every instance and is filled only by processOutputs.
     */
    def outputs = []

    TestVariant() {
    }

    static TestVariant process(theProject, theTestVariant) {
        TestVariant myTestVariant = new TestVariant()
        myTestVariant.init(theProject, theTestVariant)

        myTestVariant.tested_variant_name = theTestVariant.testedVariant.name
        myTestVariant.is_signing_ready = theTestVariant.isSigningReady()
        myTestVariant.signing_config = SigningConfig.process(theTestVariant.getSigningConfig())

        myTestVariant.processOutputs(theTestVariant)
        return myTestVariant
    }
}
