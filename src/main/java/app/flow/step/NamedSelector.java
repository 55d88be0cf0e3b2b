package app.flow.step;

public interface NamedSelector
{
	/**
	 * Select an item by name.
	 * 
	 * @param name the name of the item to be selected.
	 * @return <code>true</code> if the item with the given name was selected.
	 */
	 boolean select(String name);
	 
	/**
	 * @return the label of the currently-selected item.
	 */
	 String getLabel();
}
