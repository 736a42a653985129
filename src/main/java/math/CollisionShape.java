/*
 * Supports picking shapes on screen by casting a ray from a pixel. During drawing, beginCapture
 * names a shape and a key, and a matching submitProbe stores a probe holding the shape, its result
 * value, the current model-view matrix and the layer id. findNearest then unprojects a screen
 * point, tests the ray against the stored probes on one layer and returns the closest hit's
 * result; getResults exposes every hit, and recycleProbes empties the pool. checkBounds separately
 * tests a drawable's bounds against the view frustum. All of this works through static scratch
 * objects, so calls must not overlap.
 */
package math;

import common.Drawable;
import common.ScriptValue;

import core.Matrix;
import core.Vector3;

import engine.RenderQueue;

/**
 * Pickable shape: type 0 is a box and 1 a sphere, both tested in world space; type 2 is a box
 * tested in its local space. Static state holds a pool of probes captured at draw time.
 */
public final class CollisionShape {

    /**
     * 0, 1 or 2 as described in the class comment; castDistance treats any other value as a miss.
     */
    public int type;
    public Vector3 center;
    /**
     * Box half sizes; for a sphere only extentX is used, as the radius.
     */
    public float extentX;
    public float extentY;
    public float extentZ;

    public CollisionShape(int type, float centerX, float centerY, float centerZ, float extentX, float extentY, float extentZ) {
        this.type = type;
        this.center = new Vector3(centerX, centerY, centerZ);
        this.extentX = extentX;
        this.extentY = extentY;
        this.extentZ = extentZ;
    }

    private float lengthSquared(Vector3 vector) {
        return vector.x * vector.x + vector.y * vector.y + vector.z * vector.z;
    }

    // Returns the squared distance to the hit point, or 0 when nothing was hit
    private float castDistance(Ray ray, Matrix matrix) {
        // Length of the matrix's second column. It serves as a single scale for extents, the
        // radius and the local hit point, so scale on the other axes is not taken into account.
        float scaleY = (float) Math.sqrt(matrix.m01 * matrix.m01 + matrix.m11 * matrix.m11 + matrix.m21 * matrix.m21);
        int type = this.type;
        int hits;
        // Type 2 moves the ray into the shape's space instead, tests the unscaled box there and
        // then divides the hit point by scaleY.
        if(!(type == 0 || type == 1)) {
            if(type != 2) {
                hits = -1;
            }
            else {
                Ray local = this.computeLocal(ray, matrix);
                hits = local.intersectBox(this.center, this.extentX, this.extentY, this.extentZ, CollisionShape.hitPoint);
                if(hits > 0) {
                    CollisionShape.hitPoint.mult(1.0F / scaleY);
                }
            }
        }
        else {
            // Types 0 and 1 move the centre into the probe's space and scale the extents or radius
            // by scaleY; for example, extentX 2 under a column length of 3 gives a radius of 6.
            matrix.transform(CollisionShape.tmpPoint.set(this.center));
            if(this.type == 0) {
                hits = ray.intersectBox(CollisionShape.tmpPoint, this.extentX * scaleY, this.extentY * scaleY, this.extentZ * scaleY, CollisionShape.hitPoint);
            }
            else {
                hits = ray.intersectSphere(CollisionShape.tmpPoint, this.extentX * scaleY, CollisionShape.hitPoint);
            }
        }

        if(hits > 0) {
            // The squared length of hitPoint is measured from that space's origin, not from the
            // ray origin, and it is read only after an intersect call has reported a hit.
            return this.lengthSquared(CollisionShape.hitPoint);
        }

        return 0.0F;
    }

    public static ScriptValue findNearest(int layerId, int x, int y) {
        // With an identity matrix the ray is unprojected with the projection alone, into the space
        // the probe matrices map to.
        CollisionShape.queryMatrix.loadIdentity();
        CollisionShape.resultSet.getArray().clear();
        CollisionShape.query.unprojectRay(RenderQueue.getProjectionMatrix(), CollisionShape.queryMatrix, RenderQueue.getViewport(), x, y);

        float nearestDistance = Float.MAX_VALUE;
        Probe nearest = null;
        // Every hit is added to the result set in probe order. The strict < keeps the earliest
        // probe when distances are equal, and null is returned when nothing was hit.
        for(int i = 0; i < CollisionShape.count; ++i) {
            Probe probe = CollisionShape.probes[i];
            // Only probes whose layer id, recorded at bind time, equals layerId are tested.
            if(probe.layerId == layerId) {
                float distance = probe.owner.castDistance(CollisionShape.query, probe.matrix);
                if(distance > 0.0F){
                    CollisionShape.resultSet.append(probe.result);
                    if(distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = probe;
                    }
                }
            }
        }

        return nearest != null ? nearest.result : null;
    }

    /**
     * Drops the references held by the probes used so far. Their matrices and layer ids stay, but
     * the next bind overwrites them.
     */
    public static void recycleProbes() {
        for(int i = 0; i < CollisionShape.count; ++i) {
            CollisionShape.probes[i].reset();
        }

        CollisionShape.count = 0;
    }

    public static void submitProbe(Object key) {
        // Only a submit whose key is the very same object (identity, not equals) as the last
        // beginCapture counts, and only while the render queue is active.
        if(CollisionShape.currentShape != null && CollisionShape.currentKey == key && RenderQueue.isActive()) {
            // A full pool doubles, so every shape drawn in a frame stays pickable.
            if(CollisionShape.count == CollisionShape.probes.length) {
                CollisionShape.probes = java.util.Arrays.copyOf(CollisionShape.probes, CollisionShape.count * 2);
                for(int i = CollisionShape.count; i < CollisionShape.probes.length; i++) {
                    CollisionShape.probes[i] = new Probe();
                }
            }
            // bind snapshots the current model-view matrix and layer id, so this must run while
            // the shape's transform is current. endCapture then makes sure each beginCapture
            // yields at most one probe.
            CollisionShape.probes[CollisionShape.count++].bind(CollisionShape.currentShape, CollisionShape.currentResults);
            CollisionShape.endCapture();
        }
    }

    /**
     * A second call before submitProbe replaces the pending capture.
     */
    public static void beginCapture(CollisionShape shape, ScriptValue results, Object key) {
        CollisionShape.currentShape = shape;
        CollisionShape.currentResults = results;
        CollisionShape.currentKey = key;
    }

    public static boolean checkBounds(Drawable drawable) {
        Matrix matrix = RenderQueue.getCombinedMatrix();
        // Bound value 0 picks the form (1 means a sphere); values 1 to 3 give the centre, and
        // values from 4 onward give the radius or the half extents.
        CollisionShape.worldPos.set(drawable.getBoundValue(1), drawable.getBoundValue(2), drawable.getBoundValue(3));
        matrix.transform(CollisionShape.worldPos);
        matrix.getScale(CollisionShape.scale);
        if(drawable.getBoundValue(0) == 1) {
            // Taking the largest axis scale keeps the sphere covering the shape under uneven
            // scale: radius 2 with scale (1, 3, 2) becomes 6.
            float maxScale = Math.max(Math.max(CollisionShape.scale.x, CollisionShape.scale.y), CollisionShape.scale.z);
            float radius = drawable.getBoundValue(4);
            return RenderQueue.isInFrustumSphere(CollisionShape.worldPos, radius * maxScale);
        }

        // Box extents are scaled per axis instead; worldScale is shared and is overwritten on each
        // call.
        CollisionShape.worldScale.set(drawable.getBoundValue(4), drawable.getBoundValue(5), drawable.getBoundValue(6));
        Vector3 extents = CollisionShape.worldScale;
        Vector3 scale = CollisionShape.scale;
        extents.x *= scale.x;
        extents.y *= scale.y;
        extents.z *= scale.z;
        return RenderQueue.isInFrustumBox(CollisionShape.worldPos, extents);
    }

    /**
     * Hits from the most recent findNearest, which clears them at its start.
     */
    public static ScriptValue getResults() {
        return CollisionShape.resultSet;
    }

    // Brings the ray into the shape's local space
    private Ray computeLocal(Ray ray, Matrix matrix) {
        CollisionShape.inverseMatrix.fromMatrix(matrix);
        CollisionShape.localQuery.copyFrom(ray);
        // The origin goes through transform and the direction through mult. The direction is then
        // renormalized, since a scaling inverse changes its length, and the returned ray is the
        // shared localQuery.
        CollisionShape.inverseMatrix.invert();
        CollisionShape.inverseMatrix.transform(CollisionShape.localQuery.origin);
        CollisionShape.inverseMatrix.mult(CollisionShape.localQuery.direction);
        CollisionShape.localQuery.direction.normalize();
        return CollisionShape.localQuery;
    }

    public static void endCapture() {
        CollisionShape.currentShape = null;
        CollisionShape.currentResults = null;
        CollisionShape.currentKey = null;
    }

    static {

        // The pool starts with 64 probes and grows in submitProbe.
        CollisionShape.probes = new Probe[64];
        for(int i = 0; i < CollisionShape.probes.length; i++) {
            CollisionShape.probes[i] = new Probe();
        }
        tmpPoint = new Vector3();
        hitPoint = new Vector3();
        worldPos = new Vector3();
        worldScale = new Vector3();
        scale = new Vector3();
        query = new Ray();
        queryMatrix = new Matrix();
        inverseMatrix = new Matrix();
        localQuery = new Ray();
        resultSet = new ScriptValue();
    }

    /**
     * These statics carry no initializers; an initializer here would run after the static block
     * and overwrite what it set.
     */
    private static int count;
    private static CollisionShape currentShape;
    private static Object currentKey;
    private static ScriptValue currentResults;
    private static CollisionShape.Probe[] probes;
    private static Vector3 tmpPoint;
    private static Vector3 hitPoint;
    private static Vector3 worldPos;
    private static Vector3 worldScale;
    private static Vector3 scale;
    private static Ray query;
    private static Matrix queryMatrix;
    private static Matrix inverseMatrix;
    private static Ray localQuery;
    private static ScriptValue resultSet;

    /**
     * One captured draw. The pool keeps its probes and their matrices from round to round, so bind
     * copies into them instead of allocating.
     */
    private static class Probe {

        public CollisionShape owner;
        public ScriptValue result;
        public int layerId;
        public Matrix matrix = new Matrix();


        public CollisionShape.Probe bind(CollisionShape owner, ScriptValue result) {
            this.matrix.fromMatrix(RenderQueue.getModelViewMatrix());
            this.owner = owner;
            this.result = result;
            this.layerId = RenderQueue.getLayerId();
            return this;
        }

        public void reset() {
            this.owner = null;
            this.result = null;
        }

    }
}
