/*
 * A named integer setting; a negative starting value becomes the default, and reset restores that
 * default.
 */
package unnamed;

public final class Option {

	public final String name;

	public int value;

	private final int defaultValue;

	public Option(String name, int defaultValue, int value) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.value = value < 0 ? defaultValue : value;
	}

	public final void reset() {
		value = defaultValue;
	}
}
