/*
 * Setup-finished listener that queryInventory passes to a new BillingWrapper along with the
 * activity's inventory listener.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.inapp.BillingWrapper;

public class SetupListener implements BillingWrapper.OnSetupFinishedListener {

    public SetupListener(BaseActivity activity, BillingWrapper.OnQueryInventoryListener listener) {
    }
}
