/*
 * Mutable int wrapper used as a hash key: equal by value and hashed to that same value.
 */
package common;

public final class IntKey {
	public IntKey setValue(int v) {
		value = v;
		return this;
	}

	public IntKey(int value) {
		this.value = value;
	}

	public int value;

	public boolean equals(Object obj) {
		return ((IntKey) obj).value == value;
	}

	public int hashCode() {
		return value;
	}
}
