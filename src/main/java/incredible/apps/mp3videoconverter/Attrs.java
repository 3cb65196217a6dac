/*
 * Holds attribute id arrays that custom views pass to obtainStyledAttributes.
 */
package incredible.apps.mp3videoconverter;

/**
 * Attribute arrays for obtainStyledAttributes, which needs them sorted by ascending id.
 */
public final class Attrs {

	/**
	 * Index 0 the icon, 1 the text (attrs.xml declares icon before text, so the ids ascend).
	 */
	public static final int[] RectLayout = new int[] {R.attr.icon, R.attr.text};

	/**
	 * Never instantiated; only the static arrays are read.
	 */
	private Attrs() {
	}
}
