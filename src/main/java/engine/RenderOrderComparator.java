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

        if (wrapA.layer < wrapB.layer) {
            return false;
        }

        if (wrapA.layer > wrapB.layer) {
            return true;
        }

        int aMode = wrapA.sortMode;
        if (aMode > 0) {

            if (wrapA.depthKey > wrapB.depthKey) {
                return false;
            }

            if (wrapA.depthKey < wrapB.depthKey) {
                return true;
            }

            if (wrapA.matrixId < wrapB.matrixId) {
                return false;
            }

            if (wrapA.matrixId > wrapB.matrixId) {
                return true;
            }

            return wrapA.sequence > wrapB.sequence;
        }

        // group must be non-null on both sides for this branch. Ties fall through group hash to
        // index.
        if (wrapA.matrixId < wrapB.matrixId) {
            return false;
        }

        if (wrapA.matrixId > wrapB.matrixId) {
            return true;
        }

        int groupHashA = wrapA.group.hashCode();
        int groupHashB = wrapB.group.hashCode();

        if (groupHashA < groupHashB) {
            return false;
        }

        if (groupHashA > groupHashB) {
            return true;
        }

        return wrapA.index > wrapB.index;
    }
}
