package engine;

import common.ShaderParams;

import core.Comparable;

/**
 * A differing program returns false in both directions. The same happens when a is disabled or
 * either group is null, so these pairs never compare as greater.
 */
final class RenderKeyComparator implements Comparable {

    public boolean compare(Object a , Object b) {

        ShaderParams wrapA = (ShaderParams)a;
        ShaderParams wrapB = (ShaderParams)b;

        if (wrapA.sortHigh < wrapB.sortHigh) {
            return false;
        }

        if (wrapA.sortHigh > wrapB.sortHigh) {
            return true;
        }

        if (wrapA.source != wrapB.source) {
            return false;
        }

        if (!wrapA.frozen) {
            return false;
        }

        int aZOrder = wrapA.drawIndex;
        if (aZOrder < wrapB.drawIndex) {
            return false;
        }

        if (aZOrder > wrapB.drawIndex) {
            return true;
        }

        if (wrapA.kind < wrapB.kind) {
            return false;
        }

        if (wrapA.kind > wrapB.kind) {
            return true;
        }

        if (wrapA.target == null) {
            return false;
        }

        if (wrapB.target == null) {
            return false;
        }

        return wrapA.target.hashCode() > wrapB.target.hashCode();
    }
}
