package app.flow.step;

/**
 * Position, size, enabled and visible flags, and a scope for a view; new instances start enabled,
 * visible and Base-scoped, and the copy constructor copies every field.
 */
public class ViewSettings {

	public enum Scope {
		Base, Platform, View
	}

	public int left;
	public int top;
	public int width;
	public int height;
	public boolean enabled = true;
	public boolean visible = true;
	public Scope scope = Scope.Base;

	public ViewSettings() {
	}

	public ViewSettings(ViewSettings other) {

		left = other.left;
		top = other.top;
		width = other.width;
		height = other.height;
		enabled = other.enabled;
		visible = other.visible;
		scope = other.scope;
	}

}
