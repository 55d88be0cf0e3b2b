/*
 * Starts an in-app purchase of the product named by the "productid" attribute by handing this
 * action to the billing helper. A missing product ID or a billing exception is reported through
 * reportError. run2 completes the action right after starting the purchase, whatever the outcome.
 * consumePurchase consumes a held purchase through its token, clears the product's root attributes
 * and runs the success callback; on a billing exception it runs the cancel callback instead.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.billing.FacebookAuthHelper;
import com.obsavio.android.util.billing.PlayBillingException;

import java.util.Map;

public class PurchaseAction extends CallbackAction {

	private String productId = null;

	private String purchaseResult = null;

	public PurchaseAction(ActionManager actionManager, Action parent,
			Map<String, String> defaultAttributes) {
		super(actionManager, parent, defaultAttributes);
	}
	
	private void consumePurchase(String productId, Container container) {
		try {
			String purchaseToken = FacebookAuthHelper.getPurchaseToken(getProductId());
			if (purchaseToken == null) {
				throw new PlayBillingException(String.format("Tried to consume a product (%s) that hadn't been purchased.", productId));
			}
			FacebookAuthHelper.consumeReceipt(FacebookAuthHelper.toReceipt(purchaseToken));
			// Both the product attribute and its "-installed" flag are set to empty strings once
			// the purchase is consumed.
			container.setRootAttribute(productId, "");
			container.setRootAttribute(productId + "-installed", "");
			runOnSuccess(container);
		} catch (PlayBillingException e) {
			Logger2.warn("Purchase", "Error consuming a purchase: %s.", e.getMessage());
			runOnCancel(container);
		}
	}
	
	@Override
	public void run2(Container container) {
		this.setContainer(container);
		this.setContainer2(container);
		applyAttributes();

		this.productId = getAttribute("productid");
		this.purchaseResult = null;
		
		Logger2.info("Purchase", "Purchase action running.");
		
		if (productId == null) {
			reportError("Product ID was not specified.  Please pass a SKU in the 'productid' attribute of the <purchase> tag.");
			complete(getContainer());
			return;
		}

		try {
			if ("onlyfortesting".equals(purchaseResult)) {
				consumePurchase(productId, container);
			} else {
				FacebookAuthHelper.startPurchase(this);
			}
		} catch (PlayBillingException e) {
			reportError(e.getMessage());
		}
		
		complete(getContainer());
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}

}
