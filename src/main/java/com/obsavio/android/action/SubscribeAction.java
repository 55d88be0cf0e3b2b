/*
 * Starts a subscription purchase, through the billing helper, for the SKU given in productid. A
 * missing productid is reported as an error and the action completes right away. A billing
 * exception is logged, and the action completes after the request in either case.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.billing.FacebookAuthHelper;
import com.obsavio.android.util.billing.PlayBillingException;

import java.util.Map;

public class SubscribeAction extends CallbackAction {
    private String productId = null;

    public SubscribeAction(ActionManager mgr, Action parent, Map<String, String> q) {
        super(mgr, parent, q);
    }

    @Override
    public void run2(final Container contextContainer) {
        this.setContainer2(contextContainer);
        Logger2.info("Subscribe", "Subscribe action running.");
        this.loadAttributes();
        this.productId = this.getAttribute("productid");

        // Only null is rejected; an empty productid is still passed to the billing helper.
        if (this.productId == null) {
            this.reportError("Product ID was not specified.  Plase pass a SKU in the 'productid' attribute of the <subscribe> tag.");
            this.complete(contextContainer);
            return;
        } // end of if productId is null

        try {
            FacebookAuthHelper.subscribe(this.productId);
        }
        catch (final PlayBillingException ex) {
            this.logError("There was an error communicating with the Google Play API: " + ex.getMessage(), ex);
        }

        this.complete(contextContainer);
    }
}
