package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.billing.FacebookAuthHelper;
import com.obsavio.android.util.billing.PlayBillingException;

import java.util.Map;

public class RestoreAction extends CallbackAction {
  private String productId;

  public RestoreAction(ActionManager wire, Action parent,
                       Map<String, String> attr) {
    super(wire, parent, attr);
  }

  /**
   * Runs the success or cancel callbacks depending on the check for the given product ID.
   */
  @Override
  public void run2(Container container) {
    // Stores the container both ways before applyAttributes, which reads attributes against it.
    setContainer2(container);
    setContainer(container);
    Logger2.info("Restore", "Restore action running.");

    applyAttributes();

    productId = getAttribute("productid");

    // If no product ID was specified, show an error and bail:
    if (productId == null) {
      // Without a product ID no callback runs, but the action still completes so the sequence does
      // not stall.
      reportError("Product ID was not specified.  Please pass a SKU in the 'productid' attribute of the <purchase> tag.");
      complete(container);
      return;
    }

    // The success or cancel callback runs synchronously, before complete below. An auth exception
    // reports an error and runs neither callback.
    try {
      if (FacebookAuthHelper.isAuthorized(this)) {
        runOnSuccess(container);
      } else {
        runOnCancel(container);
      }
    } catch (PlayBillingException ex) {
      reportError(ex.getMessage());
    }

    complete(container);
  }
}
