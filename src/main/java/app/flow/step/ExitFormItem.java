package app.flow.step;

/**
 * Everything except the type name is inherited from ExitSubscriptAction.
 */
final public class ExitFormItem extends ExitSubscriptAction {

    public ExitFormItem(String name, String label) {
        super(name, label);
    }

	@Override
		public String getTypeName() {
			return "ExitForm";
		}

}
