/*
 * Flow step that keeps ExitSubscriptAction's behaviour unchanged and reports its type name as
 * "ExitForm".
 */
package app.flow.step;

final public class ExitFormItem extends ExitSubscriptAction {

    public ExitFormItem(String itemId, String itemName) {
        super(itemId, itemName);
    }

	@Override
		public String getTypeName() {
			return "ExitForm";
		}

}
