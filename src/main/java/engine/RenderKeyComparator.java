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

        if (wrapA.priority < wrapB.priority) {
            return false;
        }

        if (wrapA.priority > wrapB.priority) {
            return true;
        }

        if (wrapA.program != wrapB.program) {
            return false;
        }

        if (!wrapA.enabled) {
            return false;
        }

        int aZOrder = wrapA.zOrder;
        if (aZOrder < wrapB.zOrder) {
            return false;
        }

        if (aZOrder > wrapB.zOrder) {
            return true;
        }

        if (wrapA.kind < wrapB.kind) {
            return false;
        }

        if (wrapA.kind > wrapB.kind) {
            return true;
        }

        if (wrapA.group == null) {
            return false;
        }

        if (wrapB.group == null) {
            return false;
        }

        return wrapA.group.hashCode() > wrapB.group.hashCode();
    }
}
