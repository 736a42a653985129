package math;

import common.Drawable;
import common.ScriptValue;
import common.Vector2;

import core.Matrix;
import core.ObjVector;
import core.Vector3;
import engine.RenderQueue;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A class describing a navigation mesh for an AI.
 */
public final class NavMesh {
    /**
     * Implements a triangle for the NavMesh.
     */
    private static class Triangle {
	/**
	 * Maps the sum of the entry and exit edges to the index of an edge cost.
	 */
	public static final int[] EDGE_STEP = {
	    0, 0, 2, 1
	};

	/**
	 * Scratch space for performing containment tests.
	 */
	private static Vector2[] scratch = new Vector2[3];

	static {
	    for (int i = 0; i < scratch.length; i++) {
		scratch[i] = new Vector2();
	    }
	}

	/**
	 * A pointer to the parent triangle, for searching.
	 */
	public Triangle parent;

	/**
	 * True while the triangle is in the open set.
	 */
	public boolean queued;

	/**
	 * The id of the search attempt.
	 */
	public int searchId;

	/**
	 * The entry edge of the triangle, for searching.
	 */
	public byte entryEdge;

	/**
	 * The F-score of the triangle for searching.
	 */
	public float fScore;

	/**
	 * The G-score of the triangle for searching.
	 */
	public float gScore;

	/**
	 * The H-score of the triangle for searching.
	 */
	public float hScore;

	/**
	 * The vertices of the triangle.
	 */
	public Vector3[] vertices = new Vector3[3];

	/**
	 * The vertices of the triangle in the XZ plane.
	 */
	public Vector2[] vertices2d = new Vector2[3];

	/**
	 * The edge costs of the triangle.
	 */
	public float[] edgeCosts = new float[3];

	/**
	 * The neighbors of the triangle.
	 */
	public short[] neighbors = new short[3];

	/**
	 * The neighboring edges of the triangle.
	 */
	public byte[] neighborEdges = new byte[3];

	/**
	 * The center of the triangle.
	 */
	public Vector3 center;

	/**
	 * The center of the triangle in the XZ plane.
	 */
	public Vector2 center2d;

	/**
	 * Creates a new triangle.
	 *
	 * @param in
	 *            The input stream to read from.
	 */
	public Triangle(DataInputStream in) throws IOException {
	    // Per vertex: three floats, an edge cost float, a neighbor short and a neighbor edge byte;
	    // then three center floats, 69 bytes per triangle. The 2D copies store Z in y.
	    for (int i = 0; i < 3; i++) {
		vertices[i] = new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
		vertices2d[i] = new Vector2(vertices[i].x, vertices[i].z);
		edgeCosts[i] = in.readFloat();
		neighbors[i] = in.readShort();
		neighborEdges[i] = in.readByte();
	    }

	    center = new Vector3(in.readFloat(), in.readFloat(), in.readFloat());
	    center2d = new Vector2(center.x, center.z);
	}

	/**
	 * Gets the cost to traverse the edge.
	 *
	 * @param e
	 *            The edge.
	 */
	public float getEdgeCost(int e) {
	    // The start triangle has no entry edge, so (e + 1) % 3 stands in and exit e reads
	    // edgeCosts[e]: e=0 gives sum 1 and index 0, e=1 gives 3 and 1, e=2 gives 2 and 2. Entered
	    // through 0, exit 1 reads edgeCosts[0] and exit 2 reads edgeCosts[2]; entry 1 with exit 2
	    // reads edgeCosts[1]. The result includes this triangle's G-score.
	    int edge = entryEdge >= 0 ? entryEdge : (e + 1) % 3;
	    return gScore + edgeCosts[EDGE_STEP[edge + e]];
	}

	/**
	 * Gets the squared distance from the center to the ray.
	 *
	 * @param ray
	 *            The ray.
	 */
	public float distanceSqTo(Ray ray) {
	    // t is the distance along the ray only for a unit direction and is not clamped, so centers
	    // behind the origin are measured against the extended line.
	    tmpDir.set(center).sub(ray.origin);
	    float t = ray.direction.dot(tmpDir);
	    tmpPlanePoint.set(ray.direction).mult(t).add(ray.origin);
	    tmpPlanePoint.sub(center);

	    return tmpPlanePoint.x * tmpPlanePoint.x + tmpPlanePoint.y * tmpPlanePoint.y + tmpPlanePoint.z
		    * tmpPlanePoint.z;
	}

	/**
	 * Finds the edge crossed when moving from the center to a point.
	 *
	 * @param x
	 *            The X value.
	 * @param z
	 *            The Z value.
	 * @param out
	 *            Will hold the intersection point.
	 */
	public int crossEdge(float x, float z, Vector3 out) {
	    int edge = -1;
	    float ox = center2d.x;
	    float oz = center2d.y;

	    for (int i = 0; i < 3; i++) {
		// Border edges are tested too, so slideAlong finds the wall it crosses.
		Vector3 v0 = vertices[(i + 1) % 3];
		Vector3 v1 = vertices[i];

		float ux = v1.x;
		float uz = v1.z;
		float vx = v0.x;
		float vz = v0.z;

		float segmentX = x - ox;
		float edgeZ = uz - vz;
		float edgeX = ux - vx;
		float segmentZ = z - oz;

		// Solves center + a*(p - center) = v1 + b*(v0 - v1); d is zero when segment and edge are
		// parallel, and those edges are skipped.
		float d = (segmentX * edgeZ) - (edgeX * segmentZ);

		if (d != 0) {
		    float dInv = 1 / d;

		    float e = (ux - ox);
		    float f = (uz - oz);

		    float a = ((edgeZ * e) - (edgeX * f)) * dInv;

		    if ((a < 0) || (a > 1)) {
			continue;
		    }

		    float b = ((segmentX * f) - (segmentZ * e)) * dInv;

		    if ((b < 0) || (b > 1)) {
			continue;
		    }

		    float px = (ox + ((x - ox) * a));
		    float pz = (uz + ((v0.z - uz) * b));

		    // Each coordinate moves 2 units toward the center: a crossing at x=50 with the center
		    // at x=40 becomes 48. y is always set to 0.
		    px += (px < ox) ? +2 : -2;
		    pz += (pz < oz) ? +2 : -2;

		    out.x = px;
		    out.y = 0;
		    out.z = pz;

		    edge = i;

		    break;
		}
	    }

	    return edge;
	}

	/**
	 * Checks if the triangle contains a point.
	 *
	 * @param x
	 *            The X coordinate.
	 * @param z
	 *            The Z coordinate.
	 */
	public boolean containsPoint(float x, float z) {
	    Vector2 v0 = scratch[0].copy(vertices2d[2]).subtract(vertices2d[0]);
	    Vector2 v1 = scratch[1].copy(vertices2d[1]).subtract(vertices2d[0]);
	    Vector2 v2 = scratch[2].set(x, z).subtract(vertices2d[0]);

	    float a = v0.dot(v0);
	    float d = v0.dot(v1);
	    float c = v0.dot(v2);
	    float e = v1.dot(v1);
	    float b = v1.dot(v2);
	    float invDenom = 1 / ((a * e) - (d * d));
	    float u = ((e * c) - (d * b)) * invDenom;

	    // Bounds are inclusive, so points on an edge or vertex count as inside. The static scratch
	    // is shared by all triangles.
	    if ((u < 0) || (u > 1)) {
		return false;
	    }

	    float v = ((a * b) - (d * c)) * invDenom;

	    if ((v < 0) || (v > 1) || (u + v > 1)) {
		return false;
	    }

	    return true;
	}
    }

    /**
     * Heights on 64-unit tiles, each split into 8x8 cells of 8 units; cellIndex gives, per tile in
     * row-major order, the block of 64 heights it uses.
     */
    private static class HeightGrid {
	/**
	 * The cell heights.
	 */
	private short[] heights;

	/**
	 * The indices into the cell heights.
	 */
	private short[] cellIndex;

	/**
	 * The number of grid columns.
	 */
	private int cols;

	/**
	 * The number of grid rows.
	 */
	private int rows;

	/**
	 * The X origin.
	 */
	private int offsetX;

	/**
	 * The Z origin.
	 */
	private int offsetZ;

	/**
	 * Number of bytes for grid data.
	 */
	private int byteSize;

	public HeightGrid(DataInputStream in) throws IOException {
	    int count = in.readInt();
	    heights = new short[count];

	    for (int i = 0; i < count; i++) {
		heights[i] = in.readShort();
	    }

	    byteSize += count * 2;

	    count = in.readInt();
	    cellIndex = new short[count];

	    for (int i = 0; i < count; i++) {
		cellIndex[i] = in.readShort();
	    }

	    byteSize += count * 2;

	    cols = in.readShort();
	    rows = in.readShort();
	    offsetX = in.readShort();
	    offsetZ = in.readShort();
	}

	public float sampleHeight(float x, float z) {
	    int cellX = (int) (x + offsetX);
	    int cellZ = (int) (z + offsetZ);

	    // A negative tile, or one at or past cols or rows, returns height 0.
	    int xTile = cellX >> 6;

	    if ((xTile < 0) || (xTile >= cols)) {
		return 0;
	    }

	    int zTile = cellZ >> 6;

	    if ((zTile < 0) || (zTile >= rows)) {
		return 0;
	    }

	    // With zero offsets, x=100 and z=30 give tile (1, 0) and cell (4, 3), so the height is
	    // heights[cellIndex[1] * 64 + 28].
	    cellX &= (64 - 1);
	    cellZ &= (64 - 1);
	    cellX >>= 3;
	    cellZ >>= 3;

	    int blockStart = cellIndex[zTile * cols + xTile] << 6;
	    int heightIndex = blockStart + ((cellZ << 3) + cellX);
	    return heights[heightIndex];
	}
    }

    /**
     * Offsets to probe around a position that is outside the mesh.
     */
    private static float[] neighborOffsets = {
	0, 0, 0, -2, 0, 2, -2, 0, 2, 0
    };

    /**
     * Holds the last hit position.
     */
    private static Vector3 hitPoint = new Vector3();

    /**
     * Scratch space for performing intersections.
     */
    private static Vector3 tmpDir = new Vector3();

    /**
     * Scratch space for performing intersections.
     */
    private static Vector3 tmpPlanePoint = new Vector3();

    /**
     * A cache of allocated points to avoid garbage collection.
     */
    private static Vector2[] pool = new Vector2[256];
    static {
	// The pool, hitPoints and queryRay are shared by every NavMesh. Each query resets poolCount,
	// so points in hitPoints stay valid only until the next query on any instance.
	for (int i = 0; i < pool.length; i++) {
	    pool[i] = new Vector2();
	}
    }

    /**
     * The number of points used at any one time.
     */
    private static int poolCount = 0;

    /**
     * The result points of the last query.
     */
    private static ObjVector hitPoints = new ObjVector();

    /**
     * The ray used for queries.
     */
    private static Ray queryRay = new Ray();

    /**
     * Fills hit points to an array in the script.
     *
     * @param hitPoints
     *            The output array.
     */
    public static int fillHitPoints(ScriptValue hitPoints) {
	// Writes x, then y (which holds Z), per point. The script array grows but never shrinks; the
	// return value, twice the point count, gives the valid entries.
	ObjVector array = hitPoints.getArray();
	int count = NavMesh.hitPoints.size();
	int index = 0;

	for (int i = 0; i < count; i++) {
	    Vector2 point = (Vector2) NavMesh.hitPoints.get(i);
	    ensureSlot(array, index++).setDecimal(point.x);
	    ensureSlot(array, index++).setDecimal(point.y);
	}

	return count * 2;
    }

    /**
     * Ensures the array has an element at the index.
     *
     * @param array
     *            The array.
     * @param index
     *            The element index.
     */
    private static ScriptValue ensureSlot(ObjVector array, int index) {
	while (array.size() < (index + 1)) {
	    array.append(new ScriptValue());
	}

	return (ScriptValue) array.get(index);
    }

    /**
     * The triangles collected from the cells the ray passes through.
     */
    private Drawable hitCells = new Drawable();

    /**
     * The number of bytes this NavMesh uses.
     */
    private int byteSize;

    /**
     * Finds the closest triangle to the ray.
     *
     * @param ray
     *            The ray.
     * @param hit
     *            The hit point.
     */
    public int raycastTriangle(Ray ray, Vector3 hit) {
	float hw = (boundMaxX - boundMinX) / 2;
	float hh = (boundMaxY - boundMinY) / 2;
	float hd = (boundMaxZ - boundMinZ) / 2;

	hitCells.clear();

	collectTriangles(hitCells, ray, 0, boundMinX + hw, boundMinY + hh, boundMinZ + hd, hw, hh, hd);

	// Triangles are tested in collection order and the first hit is returned, which need not be
	// the nearest along the ray.
	if (hitCells.size() > 0) {
	    // Test the triangles in the cells the ray passes through first.
	    for (int i = 0; i < hitCells.size(); i++) {
		Triangle triangle = triangles[hitCells.get(i)];

		if (ray.intersectTriangle(triangle.vertices[0], triangle.vertices[1], triangle.vertices[2], hit)) {
		    return hitCells.get(i);
		}
	    }
	}

	int index = -1;
	float lengthSq = Float.MAX_VALUE;

	for (int i = 0; i < triangles.length; i++) {
	    Triangle triangle = triangles[i];
	    float distance = triangle.distanceSqTo(ray);

	    if (distance < lengthSq) {
		lengthSq = distance;
		index = i;
	    }
	}

	Triangle triangle = triangles[index];

	// The fallback hits the plane at the nearest center's height. If the way from the center
	// crosses an edge, the point lands just inside it; otherwise, inside the triangle, it becomes
	// the center. The index is returned though the ray missed this triangle.
	if (intersectGroundPlane(ray, triangle.center.y, hit)) {
	    if (triangle.crossEdge(hit.x, hit.z, hit) < 0) {
		hit.set(triangle.center);
	    }

	    return index;
	} else {
	    return -1;
	}
    }

    /**
     * Gets the list of triangles to test against the ray.
     *
     * @param cells
     *            The list receiving the triangle indices.
     * @param ray
     *            The ray.
     * @param index
     *            The node index.
     * @param cx
     *            The center X coordinate.
     * @param cy
     *            The center Y coordinate.
     * @param cz
     *            The center Z coordinate.
     * @param hw
     *            The half-width.
     * @param hh
     *            The half-height.
     * @param hd
     *            The half-depth.
     */
    private void collectTriangles(Drawable cells, Ray ray, int index, float cx, float cy, float cz, float hw,
	    float hh, float hd) {
	short value = nodes[index];

	if (value == 0) {
	    return;
	}

	// The root is entered without a box test; deeper nodes are dropped when the ray misses their
	// box. intersectBox writes into the shared tmpDir and hitPoint.
	if ((index > 0) && (ray.intersectBox(tmpDir.set(cx, cy, cz), hw, hh, hd, hitPoint) < 1)) {
	    return;
	}

	// A negative value marks a leaf: -value - 1 is the offset of a count in leafTriangles,
	// followed by that many triangle indices. Value -5 reads the count at 4 and indices from 5.
	// Zero marks an empty node.
	if (value < 0) {
	    int offset = -value - 1;
	    int count = leafTriangles[offset++] + offset;

	    while (offset < count) {
		cells.add(leafTriangles[offset++]);
	    }

	    return;
	}

	hw *= 0.5f;
	hh *= 0.5f;
	hd *= 0.5f;

	float x0 = cx - hw;
	float x1 = cx + hw;
	float y1 = cy + hh;
	float y0 = cy - hh;
	float z1 = cz + hd;
	float z0 = cz - hd;

	// A positive value indexes the first of eight consecutive child nodes. The calls below visit Y
	// fastest, then X, then Z, and must keep that order to match the layout of nodes.
	int child = value;

	collectTriangles(cells, ray, child++, x0, y1, z0, hw, hh, hd);
	collectTriangles(cells, ray, child++, x0, y0, z0, hw, hh, hd);
	collectTriangles(cells, ray, child++, x1, y1, z0, hw, hh, hd);
	collectTriangles(cells, ray, child++, x1, y0, z0, hw, hh, hd);
	collectTriangles(cells, ray, child++, x0, y1, z1, hw, hh, hd);
	collectTriangles(cells, ray, child++, x0, y0, z1, hw, hh, hd);
	collectTriangles(cells, ray, child++, x1, y1, z1, hw, hh, hd);
	collectTriangles(cells, ray, child++, x1, y0, z1, hw, hh, hd);
    }

    /**
     * The triangles of the found path, from the end to the start.
     */
    private ObjVector path = new ObjVector();

    /**
     * The open list.
     */
    private ObjVector openSet = new ObjVector();

    /**
     * Holds the id of the search.
     */
    private int searchStamp = 0;

    /**
     * The tile triangles.
     */
    private Triangle[] triangles;

    /**
     * The array of nodes for the NavMesh.
     */
    private short[] nodes;

    /**
     * The array of leaf triangles for the NavMesh.
     */
    private short[] leafTriangles;

    /**
     * The array of child links for the NavMesh.
     */
    private short[] childLinks;

    /**
     * The array of cell triangles for the NavMesh.
     */
    private short[] cellTriangles;

    /**
     * The coordinates of the NavMesh bounds.
     */
    private float boundMinX;
    private float boundMinY;
    private float boundMinZ;
    private float boundMaxX;
    private float boundMaxY;
    private float boundMaxZ;

    /**
     * The height grid for the NavMesh.
     */
    private HeightGrid heightGrid;

    /**
     * Creates a NavMesh from a stream.
     *
     * @param in
     *            The input stream to read from.
     */
    public NavMesh(DataInputStream in) throws IOException {
	// Stream order: triangles, then nodes, leafTriangles, childLinks and cellTriangles, each after
	// a signed short count, then min and max bounds, then the height grid. Counts above 32767 do
	// not fit.
	short count = in.readShort();
	triangles = new Triangle[count];

	for (int i = 0; i < count; i++) {
	    triangles[i] = new Triangle(in);
	}

	// A fixed 128 bytes per triangle, not the 69 read from the stream.
	byteSize += count * 128;

	count = in.readShort();
	nodes = new short[count];

	for (int i = 0; i < count; i++) {
	    nodes[i] = in.readShort();
	}

	byteSize += count * 2;

	count = in.readShort();
	leafTriangles = new short[count];

	for (int i = 0; i < count; i++) {
	    leafTriangles[i] = in.readShort();
	}

	byteSize += count * 2;

	count = in.readShort();
	childLinks = new short[count];

	for (int i = 0; i < count; i++) {
	    childLinks[i] = in.readShort();
	}

	byteSize += count * 2;

	count = in.readShort();
	cellTriangles = new short[count];

	for (int i = 0; i < count; i++) {
	    cellTriangles[i] = in.readShort();
	}

	byteSize += count * 2;

	boundMinX = in.readFloat();
	boundMinY = in.readFloat();
	boundMinZ = in.readFloat();
	boundMaxX = in.readFloat();
	boundMaxY = in.readFloat();
	boundMaxZ = in.readFloat();

	heightGrid = new HeightGrid(in);
	byteSize += heightGrid.byteSize;
    }

    /**
     * Gets the area of two lines using cross product.
     *
     * @param a
     *            The base vertex.
     * @param b
     *            The first vertex.
     * @param c
     *            The second vertex.
     */
    private float cross2d(Vector2 a, Vector2 b, Vector2 c) {
	// Cross product of (a - c) and (b - c), twice the signed area of c, a, b; a=(0,0), b=(1,0),
	// c=(0,1) gives 1.
	return (a.x - c.x) * (b.y - c.y) - (a.y - c.y) * (b.x - c.x);
    }

    /**
     * Gets the leaf index at the position.
     *
     * @param index
     *            The node index.
     * @param x
     *            The X coordinate.
     * @param z
     *            The Z coordinate.
     * @param minX
     *            The minimum X value of the cell.
     * @param minZ
     *            The minimum Z value of the cell.
     * @param maxX
     *            The maximum X value of the cell.
     * @param maxZ
     *            The maximum Z value of the cell.
     */
    private int queryLeaf(int index, float x, float z, float minX, float minZ, float maxX, float maxZ) {
	float centerX = minX + ((maxX - minX) * 0.5f);
	float centerZ = minZ + ((maxZ - minZ) * 0.5f);

	// Bit 0 means x is past the center and bit 1 means z is; a point exactly on a center line goes
	// to the lower half. Bounds 0..100 with x=60, z=20 give quadrant 1.
	int quadrant = (x > centerX ? 1 : 0) + (z > centerZ ? 2 : 0);
	// Each quadtree node owns four consecutive childLinks entries. A negative entry -k-1 is a leaf
	// whose list starts at offset k in cellTriangles, a positive entry is where the child's four
	// entries start, and zero yields -1.
	short child = childLinks[index + quadrant];

	if (child < 0) {
	    return -child - 1;
	}

	if (child > 0) {
	    if (quadrant == 0) {
		return queryLeaf(child, x, z, minX, minZ, centerX, centerZ);
	    }

	    if (quadrant == 1) {
		return queryLeaf(child, x, z, centerX, minZ, maxX, centerZ);
	    }

	    if (quadrant == 2) {
		return queryLeaf(child, x, z, minX, centerZ, centerX, maxZ);
	    }

	    if (quadrant == 3) {
		return queryLeaf(child, x, z, centerX, centerZ, maxX, maxZ);
	    }
	}

	return -1;
    }

    /**
     * Pops the open triangle with the lowest F-score from a set.
     *
     * @param open
     *            The open set.
     */
    private Triangle popClosest(ObjVector open) {
	// The set must be non-empty; on equal F-scores the earliest entry wins.
	int count = open.size();
	int index = -1;
	float fScore = Float.MAX_VALUE;

	for (int i = 0; i < count; i++) {
	    Triangle triangle = (Triangle) open.get(i);

	    if (triangle.fScore < fScore) {
		fScore = triangle.fScore;
		index = i;
	    }
	}

	Triangle closest = (Triangle) open.get(index);

	// Swap-remove: the last entry fills the gap, which reorders the remaining entries.
	if (index < --count) {
	    open.set(index, open.getLast());
	}

	open.removeLast();

	return closest;
    }

    /**
     * Casts a ray from the mouse position onto a horizontal plane.
     *
     * @param mouseX
     *            The mouse X coordinate.
     * @param mouseY
     *            The mouse Y coordinate.
     * @param groundHeight
     *            The height of the plane.
     */
    public static void castRay(float mouseX, float mouseY, float groundHeight) {
	Matrix projMatrix = RenderQueue.getProjectionMatrix();
	Matrix viewMatrix = RenderQueue.getModelViewMatrix();
	int[] viewport = RenderQueue.getViewport();

	queryRay.unprojectRay(projMatrix, viewMatrix, viewport, mouseX, mouseY);
	hitPoints.clear();
	poolCount = 0;

	if (intersectGroundPlane(queryRay, groundHeight, hitPoint)) {
	    hitPoints.append(nextPoint().set(hitPoint.x, hitPoint.z));
	}
    }

    /**
     * Adjusts the path using the funnel algorithm.
     *
     * @param start
     *            The start position.
     * @param end
     *            The end position.
     * @param hitPoints
     *            Will hold the path points.
     */
    private void stringPull(Vector2 start, Vector2 end, ObjVector hitPoints) {
	boolean isReset = true;

	Vector2 portalLeft = null;
	Vector2 portalRight = null;

	Vector2 apex = nextPoint().copy(start);

	int cornerLeft = 0;
	int cornerRight = 0;

	// The last entry is the start triangle, which has entryEdge -1 and no portal, so the walk
	// starts one before it and moves toward the end.
	int index = path.size() - 2;

	while (index >= 0) {
	    Triangle triangle = (Triangle) path.get(index--);
	    Vector2 left;
	    Vector2 right;

	    Vector2 v0;
	    Vector2 v1;

	    // The first entry of the path is closed by the end point.
	    if (index < 0) {
		v0 = end;
		v1 = end;
	    } else {
		// A portal is the edge the path entered through: left is vertex entryEdge and right is the
		// next vertex.
		left = triangle.vertices2d[triangle.entryEdge];
		right = triangle.vertices2d[(triangle.entryEdge + 1) % 3];
		v0 = left;
		v1 = right;
	    }

	    if (isReset) {
		// While reset, portals touching the apex are skipped; the first portal that does not touch
		// it opens a new funnel and emits the apex as a corner.
		if (((apex.x != v0.x) || (apex.y != v0.y)) && ((apex.x != v1.x) || (apex.y != v1.y))) {
		    // Emitted corners are copies in fresh pool points, because apex is moved in place
		    // later and would otherwise change corners already emitted.
		    hitPoints.append(nextPoint().copy(apex));
		    isReset = false;
		    portalLeft = v0;
		    portalRight = v1;
		    // Corner indices are stored after the decrement, so a restart from a corner resumes at
		    // the entry after the one that set it.
		    cornerLeft = index;
		    cornerRight = index;
		}

		continue;
	    }

	    // When the new right vertex passes the left side, the funnel closes: the left vertex
	    // becomes the apex and the scan rewinds to just past it. The next branch does the same for
	    // the other side.
	    if (cross2d(apex, portalLeft, v1) < 0) {
		apex.copy(portalLeft);
		index = cornerLeft;
		isReset = true;

		continue;
	    } else if (cross2d(apex, portalRight, v0) > 0) {
		apex.copy(portalRight);
		index = cornerRight;
		isReset = true;

		continue;
	    }

	    // A side only moves when its new vertex differs and does not widen the funnel; otherwise
	    // its corner index stays.
	    if (((portalLeft.x != v0.x) || (portalLeft.y != v0.y)) && (cross2d(apex, portalLeft, v0) >= 0)) {
		cornerLeft = index;
		portalLeft = v0;
	    }

	    if (((portalRight.x != v1.x) || (portalRight.y != v1.y)) && (cross2d(apex, portalRight, v1) <= 0)) {
		cornerRight = index;
		portalRight = v1;
	    }
	}

	hitPoints.append(nextPoint().copy(end));
    }

    /**
     * Reconstructs the node path.
     *
     * @param end
     *            The ending triangle.
     * @param isAdjacent
     *            True to add the ending triangle an extra time.
     */
    private void buildPath(Triangle end, boolean isAdjacent) {
	path.clear();

	// The list runs from the end back to the start triangle, whose parent is null; with isAdjacent
	// the end triangle sits at both index 0 and index 1.
	if (isAdjacent) {
	    path.append(end);
	}

	Triangle current = end;

	do {
	    path.append(current);
	    current = current.parent;
	} while (current != null);
    }

    /**
     * Performs raycasting against a horizontal plane.
     *
     * @param ray
     *            The ray.
     * @param d
     *            The height of the plane.
     * @param position
     *            Will hold the hit position.
     */
    private static boolean intersectGroundPlane(Ray ray, float d, Vector3 position) {
	float denom = tmpDir.set(0, 1, 0).dot(ray.direction);

	// 1.1920929e-07f is the float machine epsilon; rays nearly parallel to the plane are rejected.
	if (Math.abs(denom) < 1.1920929e-07f) {
	    return false;
	}

	// Reduces to t = (d - origin.y) / direction.y: origin y=10, direction y=-1 and d=0 give t=10.
	// Negative t means the plane is behind the origin.
	float t = (tmpDir.dot(tmpPlanePoint.set(0, d, 0)) - tmpDir.dot(ray.origin)) / denom;

	if (t < 0) {
	    return false;
	}

	position.set(ray.direction).mult(t).add(ray.origin);

	return true;
    }

    /**
     * Gets the next point from the pool.
     *
     * @return The next point.
     */
    private static Vector2 nextPoint() {
	// No bounds check: the 257th call since the last reset throws ArrayIndexOutOfBoundsException.
	return pool[poolCount++];
    }

    /**
     * Gets the number of bytes this NavMesh uses.
     *
     * @returns The number of bytes.
     */
    public int getByteSize() {
	return byteSize;
    }

    /**
     * Snaps the mouse position to closest NavMesh point.
     *
     * @param mouseX
     *            The mouse X coordinate.
     * @param mouseY
     *            The mouse Y coordinate.
     */
    public void snapPoint(float mouseX, float mouseY) {
	Matrix projMatrix = RenderQueue.getProjectionMatrix();
	Matrix viewMatrix = RenderQueue.getModelViewMatrix();
	int[] viewport = RenderQueue.getViewport();

	queryRay.unprojectRay(projMatrix, viewMatrix, viewport, mouseX, mouseY);
	hitPoints.clear();
	poolCount = 0;

	if (raycastTriangle(queryRay, hitPoint) < 0) {
	    return;
	}

	hitPoints.append(nextPoint().set(hitPoint.x, hitPoint.z));
    }

    /**
     * Finds a path from a position to the point under the mouse.
     *
     * @param fromX
     *            The starting X coordinate.
     * @param fromZ
     *            The starting Z coordinate.
     * @param mouseX
     *            The mouse X coordinate.
     * @param mouseY
     *            The mouse Y coordinate.
     */
    public void findPath(float fromX, float fromZ, float mouseX, float mouseY) {
	Matrix projMatrix = RenderQueue.getProjectionMatrix();
	Matrix viewMatrix = RenderQueue.getModelViewMatrix();
	int[] viewport = RenderQueue.getViewport();

	queryRay.unprojectRay(projMatrix, viewMatrix, viewport, mouseX, mouseY);
	hitPoints.clear();
	poolCount = 0;

	int end = raycastTriangle(queryRay, hitPoint);

	if (end < 0) {
	    return;
	}

	searchPath(-1, fromX, fromZ, end, hitPoint.x, hitPoint.z, hitPoints);
    }

    /**
     * Performs a path search between two positions.
     *
     * @param startX
     *            The starting X coordinate.
     * @param startZ
     *            The starting Z coordinate.
     * @param endX
     *            The ending X coordinate.
     * @param endZ
     *            The ending Z coordinate.
     * @param endResolve
     *            True if the end position should be resolved by a ray cast from above.
     */
    public void findPathAt(float startX, float startZ, float endX, float endZ, boolean endResolve) {
	hitPoints.clear();
	poolCount = 0;

	hitPoint.x = endX;
	hitPoint.z = endZ;

	int end = -1;

	if (endResolve) {
	    // Casts straight down from high above; a fallback hit may move the end point to a triangle
	    // center or next to an edge.
	    queryRay.origin.set(endX, 99999, endZ);
	    queryRay.direction.set(0, -1, 0);

	    end = raycastTriangle(queryRay, hitPoint);
	}

	searchPath(-1, startX, startZ, end, hitPoint.x, hitPoint.z, hitPoints);
    }

    /**
     * Performs a path search at a position.
     *
     * @param start
     *            The start triangle.
     * @param fromX
     *            The starting X coordinate.
     * @param fromZ
     *            The starting Z coordinate.
     * @param end
     *            The end triangle.
     * @param endX
     *            The ending X coordinate.
     * @param endZ
     *            The ending Z coordinate.
     * @param hitPoints
     *            The list of hit points.
     */
    public void searchPath(int start, float fromX, float fromZ, int end, float endX, float endZ, ObjVector hitPoints) {
	Triangle startTriangle = null;

	if (start < 0) {
	    int i = 0;

	    // neighborOffsets holds X,Z pairs: the start position, then 2 units toward -Z, +Z, -X and
	    // +X. The end is looked up only at its exact position.
	    while (i < neighborOffsets.length) {
		int index = findTriangleAt(fromX + neighborOffsets[i++], fromZ + neighborOffsets[i++]);

		if (index >= 0) {
		    start = index;
		    startTriangle = triangles[start];
		    break;
		}
	    }
	} else {
	    startTriangle = triangles[start];
	}

	if (startTriangle == null) {
	    return;
	}

	Triangle endTriangle = null;

	if (end < 0) {
	    end = findTriangleAt(endX, endZ);
	}

	if (end < 0) {
	    return;
	} else {
	    endTriangle = triangles[end];
	}

	Vector2 startPoint = nextPoint().set(fromX, fromZ);
	Vector2 endPoint = nextPoint().set(endX, endZ);

	runAStar(startTriangle, startPoint, endTriangle, endPoint, hitPoints);
    }

    /**
     * Performs the A* search and builds the path.
     *
     * @param start,
     *            end The start and end triangles.
     * @param startPoint,
     *            endPoint The start and end positions.
     * @param hitPoints
     *            The list of hit points.
     */
    public void runAStar(Triangle startTriangle, Vector2 startPoint, Triangle endTriangle, Vector2 endPoint,
	    ObjVector hitPoints) {
	if (startTriangle == endTriangle) {
	    hitPoints.append(nextPoint().copy(startPoint));
	    hitPoints.append(nextPoint().copy(endPoint));

	    return;
	}

	openSet.clear();
	// The stamp marks triangles touched by this search, so state left from earlier searches needs
	// no clearing; an older stamp means unseen.
	startTriangle.searchId = ++searchStamp;
	startTriangle.parent = null;
	startTriangle.entryEdge = -1;
	startTriangle.queued = true;
	startTriangle.fScore = 0;
	startTriangle.gScore = 0;
	openSet.append(startTriangle);

	boolean isFound = false;
	Triangle current = null;

	while ((openSet.size() > 0) && !isFound) {
	    current = popClosest(openSet);
	    current.queued = false;

	    for (int e = 0; e < current.neighbors.length; e++) {
		int index = current.neighbors[e];

		if (index < 0) {
		    continue;
		}

		Triangle neighbor = triangles[index];

		// The search stops as soon as the end triangle appears as a neighbor, without comparing
		// other routes to it.
		if (neighbor == endTriangle) {
		    neighbor.parent = current;
		    neighbor.entryEdge = current.neighborEdges[e];
		    isFound = true;
		    current = neighbor;

		    break;
		}

		// A triangle with this stamp that is no longer queued is closed and never revisited, which
		// also keeps the start triangle from being re-entered.
		if ((neighbor.searchId != searchStamp) || neighbor.queued) {
		    float gScore = current.getEdgeCost(e);

		    if (neighbor.searchId != searchStamp) {
			neighbor.searchId = searchStamp;
			neighbor.parent = current;
			neighbor.entryEdge = current.neighborEdges[e];
			neighbor.queued = true;
			neighbor.hScore = neighbor.center2d.distance(endPoint);
			neighbor.fScore = neighbor.hScore + gScore;
			neighbor.gScore = gScore;
			openSet.append(neighbor);
		    } else if (neighbor.queued && (neighbor.gScore > gScore)) {
			neighbor.parent = current;
			neighbor.entryEdge = current.neighborEdges[e];
			neighbor.fScore = neighbor.hScore + gScore;
			neighbor.gScore = gScore;
		    }
		}
	    }
	}

	if (!isFound) {
	    // At most two of the entries already in hitPoints survive a failed search; callers that
	    // clear it first get an empty result.
	    while (hitPoints.size() > 2) {
		hitPoints.removeLast();
	    }

	    return;
	}

	// The end triangle is appended twice so that stringPull, which skips the last entry, sees the
	// end triangle's entry portal and then one more entry, which it closes with the end point.
	buildPath(current, true);
	stringPull(startPoint, endPoint, hitPoints);
    }

    /**
     * Slides a position.
     *
     * @param startX
     *            The current X coordinate.
     * @param startZ
     *            The current Z coordinate.
     * @param direction
     *            The direction angle in degrees.
     * @param length
     *            The distance to step.
     */
    public void slideAlong(float startX, float startZ, float direction, float length) {
	float fromX = startX;
	float fromZ = startZ;

	// 0 degrees moves toward +Z and 90 toward +X: direction 90 with length 5 gives toX = fromX + 5
	// and toZ about fromZ.
	double rad = Math.toRadians(direction);
	float toX = (float) (fromX + (Math.sin(rad) * length));
	float toZ = (float) (fromZ + (Math.cos(rad) * length));

	hitPoints.clear();
	poolCount = 0;

	int index = findTriangleAt(toX, toZ);

	if (index >= 0) {
	    hitPoints.append(nextPoint().set(toX, toZ));

	    return;
	}

	index = findTriangleAt(fromX, fromZ);

	if (index < 0) {
	    hitPoints.append(nextPoint().set(fromX, fromZ));

	    return;
	}

	Triangle triangle = triangles[index];
	int edge = triangle.crossEdge(toX, toZ, hitPoint);

	if (triangle.neighbors[edge] >= 0) {
	    boolean isFound = false;
	    int i = 2;

	    // Skips the (0, 0) pair and probes the four other offsets, scaled by length, for a
	    // different triangle whose crossed edge has no neighbor; if none is found the start
	    // position is returned.
	    while (i < neighborOffsets.length) {
		int n = findTriangleAt(toX + (neighborOffsets[i++] * length), toZ
			+ (neighborOffsets[i++] * length));

		if ((n < 0) || (n == index)) {
		    continue;
		}

		triangle = triangles[n];
		edge = triangle.crossEdge(toX, toZ, hitPoint);

		if (triangle.neighbors[edge] < 0) {
		    isFound = true;

		    break;
		}
	    }

	    if (!isFound) {
		hitPoints.append(nextPoint().set(fromX, fromZ));

		return;
	    }
	}

	Vector3 v0 = triangle.vertices[(edge + 1) % 3];
	Vector3 v1 = triangle.vertices[edge];

	// m is the slope dz/dx of the edge.
	float dz = v1.z - v0.z;
	float dx = v1.x - v0.x;

	if ((dz != 0) && (dx != 0)) {
	    float m = dz / dx;
	    float mSquared = m * m;

	    // Projects the target onto the edge line: edge (0,0)-(10,10), m=1, target (10,0) gives
	    // (5,5). The result is then moved 10 units toward the triangle center.
	    toX = (v0.x * mSquared + (toZ - v0.z) * m + toX) / (mSquared + 1);
	    toZ = m * (toX - v0.x) + v0.z;

	    Vector2 direction2d = nextPoint().set(toX, toZ);
	    direction2d.subtract(triangle.center2d).normalize();

	    toX -= direction2d.x * 10;
	    toZ -= direction2d.y * 10;
	} else {
	    // For an edge parallel to an axis, only the coordinate across the edge comes from the
	    // crossing point; the other keeps the target value.
	    if (dz == 0) {
		toZ = hitPoint.z;
	    } else {
		toX = hitPoint.x;
	    }
	}

	if (findTriangleAt(toX, toZ) >= 0) {
	    fromX = toX;
	    fromZ = toZ;
	}

	hitPoints.append(nextPoint().set(fromX, fromZ));
    }

    /**
     * Checks if the NavMesh contains a point.
     *
     * @param x
     *            The X coordinate.
     * @param z
     *            The Z coordinate.
     */
    public boolean containsPoint(float x, float z) {
	return findTriangleAt(x, z) >= 0;
    }

    /**
     * Gets the height at a position.
     *
     * @param x
     *            The X coordinate.
     * @param z
     *            The Z coordinate.
     */
    public float getHeightAt(float x, float z) {
	return heightGrid.sampleHeight(x, z);
    }

    /**
     * Gets the index of the triangle at a position.
     *
     * @param x
     *            The X coordinate.
     * @param z
     *            The Z coordinate.
     */
    public int findTriangleAt(float x, float z) {
	int index = queryLeaf(0, x, z, boundMinX, boundMinZ, boundMaxX, boundMaxZ);

	if (index < 0) {
	    return -1;
	}

	int offset = index;
	// cellTriangles uses the same count-then-indices layout as leafTriangles. The first containing
	// triangle wins, so a point on a shared edge goes to whichever is listed first.
	int count = cellTriangles[offset++] + offset;

	while (offset < count) {
	    Triangle triangle = triangles[cellTriangles[offset]];

	    if (triangle.containsPoint(x, z)) {
		return cellTriangles[offset];
	    }

	    offset++;
	}

	return -1;
    }
}
