/*
 * Checks geometry code in the math package against small hand-built inputs. A six-triangle nav
 * mesh is fed through its binary reader to test path finding, sliding, containment and memory
 * accounting. A camera's matrices drive both a frustum and a picking ray, and sprite frame records
 * are packed as key and count headers. Shape picking runs through the render queue's layer and
 * matrix stack. Nav mesh queries and picks report through static calls (NavMesh.fillHitPoints,
 * CollisionShape.findNearest and getResults), so each result is read right after the query that
 * made it, and captured probes stay until recycleProbes.
 */
package math;

import static org.junit.Assert.*;

import adapter.AdaIO;

import common.Drawable;
import common.Mesh;
import common.SceneStack;
import common.ScriptValue;

import core.Matrix;
import core.Vector3;

import drawable.Space;
import drawable.Sprite;

import engine.MemoryBudget;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.ScriptVm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MathTest {
	/** L-shaped floor: squares [0,10]x[0,10], [10,20]x[0,10], [10,20]x[10,20], two triangles each. */
	private static final float[][] TRIS = {
		{0, 0, 10, 0, 10, 10}, {0, 0, 10, 10, 0, 10},
		{10, 0, 20, 0, 20, 10}, {10, 0, 20, 10, 10, 10},
		{10, 10, 20, 10, 20, 20}, {10, 10, 20, 20, 10, 20},
	};
	/** Per triangle and edge (v[i] to v[i+1]): neighbour triangle and its edge (-1, -1 for a wall). */
	private static final int[][] LINKS = {
		{-1, -1, 3, 2, 1, 0}, {0, 2, -1, -1, -1, -1},
		{-1, -1, -1, -1, 3, 0}, {2, 2, 4, 0, 0, 1},
		{3, 1, -1, -1, 5, 0}, {4, 2, -1, -1, -1, -1},
	};

	/**
	 * Builds a fresh mesh from the bytes on every call, so no test sees another's nav mesh
	 * instance.
	 */
	private static NavMesh lShapedMesh() throws IOException {
		return new NavMesh(new DataInputStream(new ByteArrayInputStream(lShapedBytes())));
	}

	/**
	 * Writes the L-shaped floor in the layout NavMesh accepts, big-endian as DataOutputStream
	 * always writes. The layout is a short triangle count, then for each triangle three vertices
	 * (x, y = 0, z, a fourth float, the neighbour triangle as a short and its edge as a byte) and
	 * a centroid, then four length-prefixed short tables, six bounds floats, two ints and a long.
	 */
	private static byte[] lShapedBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(TRIS.length);
		for (int t = 0; t < TRIS.length; t++) {
			for (int v = 0; v < 3; v++) {
				out.writeFloat(TRIS[t][v * 2]);
				out.writeFloat(0);
				out.writeFloat(TRIS[t][v * 2 + 1]);
				out.writeFloat(10);
				// A wall's -1 fits both the short and the signed byte, and edge numbers 0 to 2 fit
				// the byte.
				out.writeShort(LINKS[t][v * 2]);
				out.writeByte(LINKS[t][v * 2 + 1]);
			}
			// Centroid of the three corners: triangle 0 at (0,0), (10,0), (10,10) gives x = 20/3 ≈
			// 6.67 and z = 10/3 ≈ 3.33.
			out.writeFloat((TRIS[t][0] + TRIS[t][2] + TRIS[t][4]) / 3);
			out.writeFloat(0);
			out.writeFloat((TRIS[t][1] + TRIS[t][3] + TRIS[t][5]) / 3);
		}
		// Each table goes out as its length and then its shorts, so all is written as 7 followed
		// by 6, 0, 1, 2, 3, 4, 5.
		short[] all = {6, 0, 1, 2, 3, 4, 5};
		short[][] tables = {{-1}, all, {-1, -1, -1, -1}, all};
		for (short[] table : tables) {
			out.writeShort(table.length);
			for (short s : table) out.writeShort(s);
		}
		// Bounds span 0 to 20 on x and z, with y flat at 0.
		float[] bounds = {0, 0, 0, 20, 0, 20};
		for (float f : bounds) out.writeFloat(f);
		out.writeInt(0);
		out.writeInt(0);
		out.writeLong(0);
		return bytes.toByteArray();
	}

	/**
	 * fillHitPoints takes no mesh and returns the count of floats it put in the array. The floats
	 * alternate x and z, so a two-point path gives four.
	 */
	private static float[] hitPoints() {
		ScriptValue array = new ScriptValue();
		float[] points = new float[NavMesh.fillHitPoints(array)];
		for (int i = 0; i < points.length; i++) points[i] = ((ScriptValue) array.getArray().get(i)).toFloat();
		return points;
	}

	@Test
	public void pathBendsAtTheInnerCorner() throws IOException {
		NavMesh mesh = lShapedMesh();
		mesh.findPathAt(2, 8, 12, 18, false);
		// A straight line from (2, 8) to (12, 18) runs along z = x + 6 and reaches x = 10 at z =
		// 16, inside the missing square. The path therefore bends at the inner corner (10, 10).
		assertArrayEquals(new float[] {2, 8, 10, 10, 12, 18}, hitPoints(), 0.001f);

		// Inside one triangle the path is the straight segment.
		mesh.findPathAt(1, 5, 2, 8, false);
		assertArrayEquals(new float[] {1, 5, 2, 8}, hitPoints(), 0.001f);

		// The missing square is off the mesh: no path.
		assertFalse(mesh.containsPoint(5, 15));
		mesh.findPathAt(2, 8, 5, 15, false);
		// An unreachable goal leaves no points at all, not even the start.
		assertEquals(0, hitPoints().length);
	}

	@Test
	public void slideStopsAtAWall() throws IOException {
		NavMesh mesh = lShapedMesh();
		// 20 units toward +X from (15, 15) would cross the wall at x = 20: the move keeps z and
		// stops 2 units inside.
		mesh.slideAlong(15, 15, 90, 20);
		assertArrayEquals(new float[] {18, 15}, hitPoints(), 0.001f);
		// A move that stays on the floor is taken whole.
		mesh.slideAlong(2, 2, 90, 5);
		// Starting at (2, 2), 5 units toward +X ends at (7, 2), well inside the first square.
		assertArrayEquals(new float[] {7, 2}, hitPoints(), 0.001f);
	}

	@Test
	public void cameraMatricesDriveRayAndFrustum() {
		Camera camera = new Camera();
		camera.setEyeAndTarget(0, 0, 10, 0, 0, 0);
		camera.setFov(90);
		camera.setNearFar(1, 100);
		Matrix projection = new Matrix();
		Matrix view = new Matrix();
		// Fills the caller's projection and view matrices for an 800 x 600 target.
		camera.computeMatrices(projection, view, 800, 600);

		Frustum frustum = new Frustum();
		// Planes come from the projection-view product, so they bound the view in the same world
		// coordinates as the spheres and boxes tested next.
		frustum.extractPlanes(projection.mult(view, new Matrix()));
		assertTrue(frustum.intersectsSphere(new Vector3(0, 0, 0), 1));
		assertFalse(frustum.intersectsSphere(new Vector3(0, 0, 20), 1));   // behind the eye
		// The eye at z = 10 looks toward -Z with far 100, so the view ends near z = -90; a sphere
		// at z = -200 lies 210 away.
		assertFalse(frustum.intersectsSphere(new Vector3(0, 0, -200), 1)); // past far
		// At depth 10 a 90-degree view reaches at most 10 × 4/3 ≈ 13.3 to either side, so a box
		// centred 100 to the side is far outside.
		assertFalse(frustum.intersectsBox(new Vector3(100, 0, 0), new Vector3(1, 1, 1)));

		// The centre pixel looks down -Z from the near plane and enters the unit sphere at z = 1.
		Ray ray = new Ray();
		// The viewport is given as x, y, width, height, which makes pixel (400, 300) its centre.
		ray.unprojectRay(projection, view, new int[] {0, 0, 800, 600}, 400, 300);
		// Origin z = 9 is the eye at 10 moved forward by the near distance 1.
		assertEquals(9, ray.origin.z, 0.01f);
		assertEquals(-1, ray.direction.z, 0.001f);
		Vector3 hit = new Vector3();
		// A ray that enters and leaves the sphere yields 2, and hit gets the nearer crossing.
		// Going down -Z from z = 9, the unit sphere is first met at z = 1.
		assertEquals(2, ray.intersectSphere(new Vector3(0, 0, 0), 1, hit));
		assertEquals(1, hit.z, 0.01f);

		// A corner pixel passes the sphere by.
		ray.unprojectRay(projection, view, new int[] {0, 0, 800, 600}, 0, 0);
		// Pixel (0, 0) aims toward a corner of the view, so by depth 9 the ray is at least 9 units
		// off axis and misses both the unit sphere and the box.
		assertEquals(0, ray.intersectSphere(new Vector3(0, 0, 0), 1, hit));
		assertEquals(0, ray.intersectBox(new Vector3(0, 0, 0), 1, 1, 1, hit));
	}

	@Test
	public void shapeRecordGivesFrameSize() {
		// Records: key 2 has 7 values (sphere box record), key 5 has 5 (a timing record).
		final short[] records = {(short) (2 << 5 | 7), 0, 1, 2, 3, 4, 6, 5, (short) (5 << 5 | 5), 9, 10, 20, 30, 40};
		// Serves the same record table for every frame and ignores scale, so the index passed to
		// getFrameWidth is the key looked up.
		Sprite sprite = new Sprite() {
			@Override
			public Drawable getFrameData(int index, int scale) {
				return Sprite.collectEntries(records, index);
			}
		};
		// Seven values: width is twice the larger of the x and z extents, height twice y.
		assertEquals(10, sprite.getFrameWidth(2), 0);
		assertEquals(12, sprite.getFrameHeight(2), 0);
		// Other records read width and height from values 3 and 4.
		assertEquals(30, sprite.getFrameWidth(5), 0);
		assertEquals(40, sprite.getFrameHeight(5), 0);
		// A missing key gives no frame.
		assertEquals(0, sprite.getFrameWidth(3), 0);
	}

	@Test
	public void pickFindsTheShapeUnderThePointer() throws IOException {
		// A scene VM (empty script) draws a frame on a 2D layer, with a 100-unit box at (400, 300).
		AdaIO.initialize(RuntimeEnvironment.getApplication());
		AdaIO.usePatch(true);
		// Stored under update/ and then named as pick.cs below, which relies on patching being
		// switched on just above.
		AdaIO.setFileContent("update/pick.cs", new byte[4], false);
		ScriptVm vm = ScriptVm.createVm(new ScriptInterpreter(null, new SceneStack(null, false, true)), 16, 32, 64, "pick.cs", false);
		Space.createDefaults();
		RenderQueue.setViewport(0, 0, 800, 600, 0, 0, 1, 1);
		// A frame is begun and a layer started before any capture, and the layer id read
		// afterwards is the one findNearest filters on.
		RenderQueue.beginFrame();
		RenderQueue.setRenderer(vm);
		RenderQueue.startLayer(0, 0);
		RenderQueue.pushMatrix();
		// Captures take the translated view, so the box covers 350 to 450 by 250 to 350. That area
		// holds (420, 310) but not (100, 100).
		RenderQueue.translateView(400, 300, 0);
		ScriptValue tag = new ScriptValue("box");
		Object key = new Object();
		// beginCapture and submitProbe are paired by the same key object, and the tag is what a
		// hit hands back.
		CollisionShape.beginCapture(new CollisionShape(0, 0, 0, 0, 50, 50, 50), tag, key);
		CollisionShape.submitProbe(key);
		RenderQueue.popMatrix();
		int layer = RenderQueue.getLayerId();

		// findNearest returns the very tag object given to beginCapture, and getResults then holds
		// every shape under the point.
		assertSame(tag, CollisionShape.findNearest(layer, 420, 310));
		assertEquals(1, CollisionShape.getResults().getArray().size());
		assertNull(CollisionShape.findNearest(layer, 100, 100));
		// Probes are kept per layer, so the next layer id finds nothing.
		assertNull(CollisionShape.findNearest(layer + 1, 420, 310));
		CollisionShape.recycleProbes();
		// After recycleProbes the same point finds nothing, so probes last only until that call.
		assertNull(CollisionShape.findNearest(layer, 420, 310));

		// A frame may capture more shapes than the pool first holds.
		RenderQueue.pushMatrix();
		RenderQueue.translateView(400, 300, 0);
		// The same tag and key are used every time, yet each capture stays a separate result,
		// giving 65.
		for (int i = 0; i < 65; i++) {
			CollisionShape.beginCapture(new CollisionShape(0, 0, 0, 0, 50, 50, 50), tag, key);
			CollisionShape.submitProbe(key);
		}
		RenderQueue.popMatrix();
		assertSame(tag, CollisionShape.findNearest(layer, 420, 310));
		assertEquals(65, CollisionShape.getResults().getArray().size());
		// Recycled again so that later tests do not meet these probes in the static state.
		CollisionShape.recycleProbes();
	}

	@Test
	public void stridedRecordsBeforeAKeyTakeTheEntryBefore() {
		// Keys 1, 3 and 5, one stride of two values each; the last entry answers any later key.
		short[] records = {(short) (1 << 5 | 1), 10, 11, (short) (3 << 5 | 1), 30, 31, (short) (5 << 5 | 1), 50, 51};
		// Key 2 has no record of its own and falls between keys 1 and 3, so key 1's stride 10, 11
		// is taken.
		Drawable between = Sprite.collectEntriesStrided(records, 2, 2);
		assertEquals(2, between.size());
		assertEquals(10, between.get(0));
		assertEquals(11, between.get(1));
		// Below the first key there is no entry before: the first is taken.
		assertEquals(10, Sprite.collectEntriesStrided(records, 0, 2).get(0));
	}

	@Test
	public void aNavMeshFileReservesWhatItsReleaseRestores() throws IOException {
		AdaIO.initialize(RuntimeEnvironment.getApplication());
		AdaIO.usePatch(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// An int and a short come ahead of the nav mesh bytes built above.
		out.writeInt(120);
		out.writeShort(3);
		out.write(lShapedBytes());
		// Written under update/ and opened below by bare name, which relies on usePatch(true).
		AdaIO.setFileContent("update/floor.mesh", bytes.toByteArray(), false);
		// The budget is read just before loading, so the check covers only this mesh's reservation
		// and release, whatever earlier tests reserved.
		int before = MemoryBudget.getRemaining();
		Mesh floor = new Mesh("floor.mesh");
		assertTrue(floor.getNavMesh().containsPoint(5, 5));
		floor.release();
		assertEquals(before, MemoryBudget.getRemaining());
	}
}
