package engine;

import common.ShaderParams;

import core.Comparable;

/**
 * The higher sortHigh returns true first. Only a's stencilMode chooses the tie-break chain:
 * smaller depth returns true in the depth chain.
 */
final class RenderOrderComparator implements Comparable {

    public boolean compare(Object a , Object b) {

        ShaderParams cmdA = (ShaderParams)a;
        ShaderParams cmdB = (ShaderParams)b;

        if (cmdA.sortHigh < cmdB.sortHigh) {
            return false;
        }

        if (cmdA.sortHigh > cmdB.sortHigh) {
            return true;
        }

        if (cmdA.stencilMode > 0) {

            if (cmdA.depth > cmdB.depth) {
                return false;
            }

            if (cmdA.depth < cmdB.depth) {
                return true;
            }

            if (cmdA.maskId < cmdB.maskId) {
                return false;
            }

            if (cmdA.maskId > cmdB.maskId) {
                return true;
            }

            return cmdA.sortLow > cmdB.sortLow;
        }

        // target must be non-null on both sides for this branch. Ties fall through the target's
        // hash to drawIndex.
        if (cmdA.maskId < cmdB.maskId) {
            return false;
        }

        if (cmdA.maskId > cmdB.maskId) {
            return true;
        }

        int targetHashA = cmdA.target.hashCode();
        int targetHashB = cmdB.target.hashCode();

        if (targetHashA < targetHashB) {
            return false;
        }

        if (targetHashA > targetHashB) {
            return true;
        }

        return cmdA.drawIndex > cmdB.drawIndex;
    }
}
