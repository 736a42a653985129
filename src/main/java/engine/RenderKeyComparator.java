package engine;

import common.ShaderParams;

import core.Comparable;

/**
 * A differing source block returns false in both directions. The same happens when a is not
 * frozen or either target is null, so these pairs never compare as greater.
 */
final class RenderKeyComparator implements Comparable {

    public boolean compare(Object a , Object b) {

        ShaderParams cmdA = (ShaderParams)a;
        ShaderParams cmdB = (ShaderParams)b;

        if (cmdA.sortHigh < cmdB.sortHigh) {
            return false;
        }

        if (cmdA.sortHigh > cmdB.sortHigh) {
            return true;
        }

        if (cmdA.source != cmdB.source) {
            return false;
        }

        if (!cmdA.frozen) {
            return false;
        }

        int aDrawIndex = cmdA.drawIndex;
        if (aDrawIndex < cmdB.drawIndex) {
            return false;
        }

        if (aDrawIndex > cmdB.drawIndex) {
            return true;
        }

        if (cmdA.kind < cmdB.kind) {
            return false;
        }

        if (cmdA.kind > cmdB.kind) {
            return true;
        }

        if (cmdA.target == null) {
            return false;
        }

        if (cmdB.target == null) {
            return false;
        }

        return cmdA.target.hashCode() > cmdB.target.hashCode();
    }
}
