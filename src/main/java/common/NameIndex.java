/*
 * Maps the member names in a comma-separated list to their positions. It keeps each trimmed name's
 * hash code beside its original index, sorts the pairs by hash, and indexOf binary-searches a
 * name's hash. Equality and hashing use only the index's own name.
 */
package common;

public final class NameIndex {

	public final String name;

	/**
	 * Swaps the pair only when the earlier slot holds the larger hash, so the constructor's nested
	 * loop leaves hashes ascending with their indices kept alongside.
	 */
	private void swap(int idx1, int idx2) {
		int hash1 = hashes[idx1];
		int hash2 = hashes[idx2];
		if (hash1 <= hash2) {
			return;
		}
		hashes[idx1] = hash2;
		hashes[idx2] = hash1;
		int t = indices[idx1];
		indices[idx1] = indices[idx2];
		indices[idx2] = t;
	}

	public NameIndex(String name, String members) {
		// If the list has any space, it is split on ", ", otherwise on "," alone; for example "a,
		// b" gives "a" and "b", and trim removes any leftover spaces.
		String separator = members.indexOf(" ") >= 0 ? ", " : ",";
		String[] names = members.split(separator);
		hashes = new int[names.length];
		indices = new int[names.length];

		for (int i = 0; i < names.length; i++) {
			hashes[i] = names[i].trim().hashCode();
			indices[i] = i;
		}

		// Sort hashes ascending (keeping their member indices) for the binary search in indexOf.
		for (int i = 0, count = names.length; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				swap(i, j);
			}
		}
		this.name = name;
	}

	private int[] hashes;

	/**
	 * The argument is hashed untrimmed and matched by hash alone; when no hash matches, an
	 * EngineException is thrown instead of returning a sentinel.
	 */
	public int indexOf(String member) {
		int hash = member.hashCode();
		int low = 0;
		int high = hashes.length - 1;
		while (high >= low) {

			int index = (high - low >> 1) + low;
			if (hash == hashes[index]) {
				return indices[index];
			}
			if (hash > hashes[index]) {
				low = index + 1;
			} else {
				high = index - 1;
			}
		}
		throw new engine.EngineException("Don't find member: " + member);
	}

	private int[] indices;

	/**
	 * Matches a String equal to the name, or another NameIndex of the same name.
	 */
	public boolean equals(Object obj) {
		Object other = obj instanceof NameIndex ? ((NameIndex) obj).name : obj;
		return name.equals(other);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
