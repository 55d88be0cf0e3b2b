/*
 * Builds the payload of a LogPaymentTransaction message from one PaymentData record. buildPayload
 * writes the fields in a fixed order as key^value| pairs and closes the record with the 0x1E
 * separator. MessageRequest.buildMessage then measures this text for the header's LEN field and
 * appends it after the header. The request uses the extended-format constructor.
 */
package app.comm.status;

public final class LogPaymentRequest extends MessageRequest {
   private PaymentData payment;

   public LogPaymentRequest(RequestContext context, PaymentData payment) {
      super(MessageType2.LogPaymentTransaction, context, true);
      this.payment = payment;
   }

   @Override
   protected String buildPayload() {
      StringBuilder builder = new StringBuilder();

      String result;
      build: {
         try {
            // tranId goes through appendValue, so it is always written, as "tranId^|" when empty.
            // Every later field uses appendField with always false and is dropped when null or
            // empty, so the number of fields changes with the data.
            this.appendValue("tranId", this.payment.tranId, builder);
            this.appendField("tranTs", this.payment.tranTs, false, builder);
            this.appendField("recid", this.payment.recid, false, builder);
            this.appendField("RECEIVEREMAIL", this.payment.receiverEmail, false, builder);
            this.appendField("payid", this.payment.payId, false, builder);
            this.appendField("paystatus", this.payment.payStatus, false, builder);
            this.appendField("paytype", this.payment.payType, false, builder);
            this.appendField("fname", this.payment.firstName, false, builder);
            this.appendField("lname", this.payment.lastName, false, builder);
            this.appendField("addOwner", this.payment.addOwner, false, builder);
            this.appendField("ADDRESSSTATUS", this.payment.addressStatus, false, builder);
            this.appendField("amnt", this.payment.amount, false, builder);
            this.appendField("feeamnt", this.payment.feeAmount, false, builder);
            this.appendField("currcode", this.payment.currencyCode, false, builder);
            this.appendField("cntryCode", this.payment.countryCode, false, builder);
            this.appendField("transtype", this.payment.transType, false, builder);
            // This field has an empty key and is written as "^value|" only when extra1 is
            // non-empty. extra2 below works the same way.
            this.appendField("", this.payment.extra1, false, builder);
            this.appendField("iPurch", this.payment.purchaseInfo, false, builder);
            this.appendField("pydesc", this.payment.payDescription, false, builder);
            this.appendField("", this.payment.extra2, false, builder);
            this.appendField("pendReas", this.payment.pendingReason, false, builder);
            this.appendField("salestax", this.payment.salesTax, false, builder);
            // The 0x1E record separator ends the payment record.
            builder.append('\u001e');
         } catch (Exception e) {
            break build;
         }

         result = builder.toString();
         return result;
      }

      result = null;
      return result;
   }

   /**
    * Holds the payment's text fields. They are private and are read only by the enclosing
    * LogPaymentRequest.
    */
   public static final class PaymentData {
      private String recid;
      private String receiverEmail;
      private String currencyCode;
      private String amount;
      private String payId;
      private String firstName;
      private String lastName;
      private String tranId;
      private String transType;
      private String tranTs;
      private String feeAmount;
      private String countryCode;
      private String addOwner;
      private String addressStatus;
      private String payStatus;
      private String payType;
      private String pendingReason;
      private String salesTax;
      private String extra1;
      private String purchaseInfo;
      private String payDescription;
      private String extra2;

      /**
       * Parameters are positional, and their order differs from the payload order. For example,
       * salesTax is the twelfth argument but is written last. Swapping two strings causes no
       * compile error, only a wrong field.
       */
      public PaymentData(String recid, String receiverEmail, String currencyCode, String amount, String payId, String firstName, String lastName, String tranId, String transType, String tranTs, String feeAmount, String salesTax, String countryCode, String addOwner, String addressStatus, String payStatus, String payType, String pendingReason, String extra1, String purchaseInfo, String payDescription, String extra2) {
         this.recid = recid;
         this.receiverEmail = receiverEmail;
         this.currencyCode = currencyCode;
         this.amount = amount;
         this.payId = payId;
         this.firstName = firstName;
         this.lastName = lastName;
         this.tranId = tranId;
         this.transType = transType;
         this.tranTs = tranTs;
         this.feeAmount = feeAmount;
         this.countryCode = countryCode;
         this.addOwner = addOwner;
         this.addressStatus = addressStatus;
         this.payStatus = payStatus;
         this.payType = payType;
         this.pendingReason = pendingReason;
         this.salesTax = salesTax;
         this.extra1 = extra1;
         this.purchaseInfo = purchaseInfo;
         this.payDescription = payDescription;
         this.extra2 = extra2;
      }
   }
}
