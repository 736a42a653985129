package common;

public final class NameIndex {

	public final String name;

	/**
	 * Swaps only when the earlier hash is larger, moving hashes and indices together so each pair
	 * stays matched.
	 */
	private void swap(int idx1, int idx2) {
		int e1 = hashes[idx1];
		int e2 = hashes[idx2];
		if (e1 <= e2) {
			return;
		}
		hashes[idx1] = e2;
		hashes[idx2] = e1;
		int t = indices[idx1];
		indices[idx1] = indices[idx2];
		indices[idx2] = t;
	}

	public NameIndex(String name, String str) {
		// Any space in the text makes ", " the separator; otherwise it is ",". Each entry is
		// trimmed before hashing.
		String split = str.indexOf(" ") >= 0 ? ", " : ",";
		String[] secs = str.split(split);
		hashes = new int[secs.length];
		indices = new int[secs.length];

		for (int i = 0; i < secs.length; i++) {
			hashes[i] = secs[i].trim().hashCode();
			indices[i] = i;
		}

		// Sort hashes ascending (keeping their member indices) for the binary search in indexOf.
		for (int w = 0, c = secs.length; w < c - 1; w++) {
			for (int m = w + 1; m < c; m++) {
				swap(w, m);
			}
		}
		this.name = name;
	}

	private int[] hashes;

	/**
	 * Finds a name by its string hash. For "a, b, c", "b" gives 1. Names with equal hashes cannot
	 * be told apart, and an unknown name throws.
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
		Object str = obj instanceof NameIndex ? ((NameIndex) obj).name : obj;
		return name.equals(str);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
