package app.scanner.controls;

/**
 * The size that a form's controls are scaled to, and whether they use their base dimensions (the
 * form's design orientation) or their view dimensions.
 */
public class ControlRegistry {
	private final double width;
	private final double height;
	private final boolean baseDimensions;

	public ControlRegistry(double width, double height, boolean baseDimensions) {
		this.width = width;
		this.height = height;
		this.baseDimensions = baseDimensions;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** True when the controls use their base dimensions. */
	public boolean usesBaseDimensions() {
		return baseDimensions;
	}
}
