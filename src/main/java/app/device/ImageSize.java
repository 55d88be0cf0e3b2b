/*
 * Mutable height and width pair; the constructor takes height before width.
 */
package app.device;

class ImageSize{
	public ImageSize(int height, int width) {
		this.width = width;
		this.height = height;
	}

	public int height;
	public int width;
}
