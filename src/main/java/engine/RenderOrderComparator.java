package engine;

import common.ShaderParams;

import core.Comparable;

/**
 * The higher layer returns true first. Only a's sortMode chooses the tie-break chain: smaller
 * depthKey returns true in the depth chain.
 */
final class RenderOrderComparator implements Comparable {

    public boolean compare(Object a , Object b) {

        ShaderParams wrapA = (ShaderParams)a;
        ShaderParams wrapB = (ShaderParams)b;

        if (wrapA.sortHigh < wrapB.sortHigh) {
            return false;
        }

        if (wrapA.sortHigh > wrapB.sortHigh) {
            return true;
        }

        if (wrapA.stencilMode > 0) {

            if (wrapA.depth > wrapB.depth) {
                return false;
            }

            if (wrapA.depth < wrapB.depth) {
                return true;
            }

            if (wrapA.maskId < wrapB.maskId) {
                return false;
            }

            if (wrapA.maskId > wrapB.maskId) {
                return true;
            }

            return wrapA.sortLow > wrapB.sortLow;
        }

        // group must be non-null on both sides for this branch. Ties fall through group hash to
        // index.
        if (wrapA.maskId < wrapB.maskId) {
            return false;
        }

        if (wrapA.maskId > wrapB.maskId) {
            return true;
        }

        int groupHashA = wrapA.target.hashCode();
        int groupHashB = wrapB.target.hashCode();

        if (groupHashA < groupHashB) {
            return false;
        }

        if (groupHashA > groupHashB) {
            return true;
        }

        return wrapA.drawIndex > wrapB.drawIndex;
    }
}
