package engine;

import adapter.AdaIO;

import common.ScriptFunction;
import common.ScriptValue;
import common.SceneStack;
import common.Checksum;
import common.SaveStorage;
import common.ShaderParams;
import common.Drawable;

import core.Comparable;
import core.HashMap;
import core.Matrix;
import core.ObjQueue;
import core.ObjVector;
import core.Vector3;

import drawable.Sprite;
import drawable.Button2;
import drawable.Image;
import drawable.TextLayout;
import drawable.Particle;
import drawable.Composite;
import drawable.Module;
import drawable.Space;
import drawable.Animation;
import drawable.QuadBatch;

import math.Camera;
import math.CollisionShape;
import math.NavMesh;

import java.util.Calendar;
import java.util.Date;

public class ScriptInterpreter {

    protected EngineBase host;
    protected ScriptVm playback;
    protected SceneStack runtime;

    /**
     * This is a single pending slot. Values 1 and 2 carry pendingTarget, 3 carries none, and 0
     * means nothing is queued. A later request in the same frame replaces an earlier one, because
     * flushPending only runs the value held when it is called.
     */
    protected int pendingAction;
    protected String pendingTarget;

    /**
     * Every call that yields a value returns this same object. A caller has to read or copy it
     * before the next dispatch overwrites it.
     */
    protected ScriptValue result = new ScriptValue();
    /**
     * Returned by case 2046125781 when a fresh list is not requested, and cleared on each such
     * call.
     */
    protected ObjVector sharedList = new ObjVector();
    /**
     * Scratch list for collectDrawable. It is handed to scripts and overwritten on the next call.
     */
    protected ObjVector tempList = new ObjVector();
    /**
     * Reused by the matrix read-back cases, so its contents are only valid until the next such
     * call.
     */
    protected Vector3 scratchVector = new Vector3();
    protected Camera shapeBuilder = new Camera();
    protected Matrix matrixBuffer = new Matrix();
    protected int savedFrame;
    protected SortComparator sortComparator = new SortComparator();
    /**
     * Holds the two elements for each comparator call and is reused across calls.
     */
    protected ScriptValue[] compareArgs = new ScriptValue[2];
    protected String currentName;

    public EngineBase getHost() { return host; }

    public void applyScale(float i) {
        // currentFontMetrics looks up currentName, so nothing is drawn until a name has been set.
        if (currentName == null) return;

        Matrix scale = RenderQueue.w();
        // This is the length of the matrix column (m01, m11, m21). With column (0, 2, 0) and i =
        // 1.5, the size passed on is 3.
        float scaleX = (float) Math.sqrt(scale.m01 * scale.m01 + scale.m11 * scale.m11 + scale.m21 * scale.m21);
        RenderQueue.a(currentFontMetrics(), scale.m03, scale.m13, scale.m23, scaleX * i);
    }

    // Dispatches a script call by the hash code of its name; unknown names go to the application.
    public ScriptValue dispatch(ScriptVm vm, String cmdName, ScriptValue[] args) {
        // Only the hash is compared, never the string, so any name with the same hashCode runs
        // that case. A new command whose name hashes to an existing label cannot get its own case,
        // because Java rejects duplicate labels.
        switch (cmdName.hashCode()) {
            case -2126254274: RenderQueue.b(args[0].d()); return null;
            // args[1] is the start and args[2] the length, so "hello", 1, 3 gives "ell". A range
            // past the end throws StringIndexOutOfBoundsException.
            case -2090648763: result.a(args[0].e().substring(args[1].d(), args[1].d() + args[2].d())); return result;
            case -2078359409: result.a(Checksum.d(args[0].e())); return result;
            case -2055969700: result.a(new Animation(args[0].e(), args[1].d())); return result;
            case -2055444833: RenderQueue.D(); return null;
            case -2055247305: Checksum.c(args[0].d()); return null;
            case -2055247304: Checksum.a(args[0].d(), args[1].d()); return null;

            case -2018908424:
                Image img0 = (Image) args[0].f();
                img0.a().a(args[1].e(), args[1].d(), img0.c, img0.d, img0.e, 0.0F, 0.0F, args[2].d());
                return null;

            case -2018908422:
                Image img1 = (Image) args[0].f();
                img1.a().a(args[1].e(), args[1].d(), img1.c, img1.d, img1.e, args[2].c(), args[3].c(), args[4].d());
                return null;

            case -2011758053: host.d(args[0].e()); return null;

            case -2008538382:
                result.a(new ScriptFunction(args[0].e(), -1, args[1].e(), -1, new ScriptValue(args[2]), args[3].e(), null));
                return result;

            case -2008538381:
                // A j() of 0 on the last argument passes null instead of a list. The same test
                // appears in the other ScriptFunction forms and in cases -1700757820 and
                // 2049996991.
                result.a(new ScriptFunction(args[0].e(), -1, args[1].e(), -1, new ScriptValue(args[2]), args[3].e(),
                        args[4].j() == 0 ? null : args[4].g()));
                return result;

            case -2008538380:
                result.a(new ScriptFunction(args[0].e(), args[1].d(), args[2].e(), args[3].d(), new ScriptValue(args[4]), args[5].e(), null));
                return result;

            case -2008538379:
                result.a(new ScriptFunction(args[0].e(), args[1].d(), args[2].e(), args[3].d(), new ScriptValue(args[4]), args[5].e(),
                        args[6].j() == 0 ? null : args[6].g()));
                return result;

            case -2001811379:
                // The delimiter is escaped so that characters like "." or "|" match literally.
                // String.split drops trailing empty strings, so "a,b,," split on "," gives two
                // parts.
                String[] parts = args[0].e().split(escapeRegex(args[1].e()));
                ObjVector listValue = new ObjVector(parts.length + 1);

                for (int i = 0; i < parts.length; ++i) {
                    listValue.append(new ScriptValue(parts[i]));
                }

                result.a(listValue);
                return result;

            case -1999996531: ((Particle)((Sprite)args[0].f())).b(); return null;
            case -1994828362: RenderQueue.a(args[0].d(), (Matrix) args[1].f()); return null;
            case -1975392870: RenderQueue.n(); return result;
            case -1966667477: result.b(Checksum.d(args[0].d())); return result;
            case -1966667476: result.b(Checksum.b(args[0].d(), args[1].d())); return result;

            case -1934672952:
                Button2 btn0 = (Button2) args[0].f();
                result.b(btn0.b(vm.o()));
                btn0.a(0.0F, 0.0F);
                return result;

            case -1934672950:
                Button2 btn1 = (Button2) args[0].f();
                result.b(btn1.b(vm.o()));
                btn1.a(args[1].c(), args[2].c());
                return result;

            case -1927375779:
                // Packs the arguments into one code, n*200+100 plus the second value. For example,
                // 3 and 5 give 705, and the one-argument form with 3 gives 700. The odd hundred
                // keeps these apart from the even codes of case -1560965523 as long as the second
                // value stays below 100.
                vm.a(args[0].d() * 2 * 100 + 100);
                RenderQueue.a(args[0].d(), 0);
                return null;

            case -1927375778:
                vm.a(args[0].d() * 2 * 100 + 100 + args[1].d());
                RenderQueue.a(args[0].d(), args[1].d());
                return null;

            case -1921341406: runtime.g(); return null;

            case -1920549941:
                result.a(new ScriptFunction(args[0].e(), -1, args[1].e(), -1, null, null, null));
                return result;

            case -1920549940:
                result.a(new ScriptFunction(args[0].e(), -1, args[1].e(), -1, null, null,
                        args[2].j() == 0 ? null : args[2].g()));
                return result;

            case -1920549939:
                result.a(new ScriptFunction(args[0].e(), args[1].d(), args[2].e(), args[3].d(), null, null, null));
                return result;

            case -1920549938:
                result.a(new ScriptFunction(args[0].e(), args[1].d(), args[2].e(), args[3].d(), null, null,
                        args[4].j() == 0 ? null : args[4].g()));
                return result;

            // The track is remembered so that flushPending can restart it if another track
            // replaces it. Case 1601973143 sets this to 0 to forget it.
            case -1905666138:
                MusicPlayer.b(args[0].d());
                savedFrame = args[0].d();
                return null;

            case -1881671485:
                Sprite sprite2 = (Sprite) args[0].f();
                result.a(sprite2.f(sprite2.p));
                return result;

            case -1881671484: result.a(((Sprite) args[0].f()).f(args[1].d())); return result;
            case -1881657070: result.a(((Sprite) args[0].f()).e(((Sprite) args[0].f()).p)); return result;
            case -1881657069: result.a(((Sprite) args[0].f()).e(args[1].d())); return result;

            case -1870761775: RenderQueue.c(true); return null;
            case -1846236208: Button2.c(); return null;
            case -1840651903: RenderQueue.b(args[0].c(), args[1].c(), 0.0F); return null;
            case -1840651902: RenderQueue.b(args[0].c(), args[1].c(), args[2].c()); return null;
            case -1824645678: RenderQueue.e(false); return null;
            case -1794594775: RenderQueue.a(args[0].g(), true); return null;
            case -1784251834: Space.c(args[0].e()); return null;
            case -1759097887: RenderQueue.a(args[0].c(), args[1].c(), args[2].c(), args[3].c(), true); return null;
            case -1753784462: RenderQueue.d(false); return null;

            // Maps a pointer coordinate back into script units: subtract host.g(), divide by
            // host.i(), then round. With 250, 10 and 2 this gives 120.
            case -1746358411: result.b(Math.round((float) (PointerState.e() - host.g()) / host.i())); return result;
            case -1746358410: result.b(Math.round((float) (PointerState.b(args[0].d()) - host.g()) / host.i())); return result;
            case -1746357450: result.b(Math.round((float) (PointerState.f() - host.h()) / host.j())); return result;
            case -1746357449: result.b(Math.round((float) (PointerState.c(args[0].d()) - host.h()) / host.j())); return result;

            case -1740089501: ((Button2)args[0].f()).a((Animation)args[1].f());return null;
            case -1706595569: host.application.showWebView(args[0].e(), args[1].e()); return null;

            case -1700757820:
                ((Sprite)args[0].f()).b(args[1].j() == 0 ? null : args[1].g());
                return null;

            case -1667149593: result.b(PointerState.d()); return result;
            case -1627343441: result.b(SceneStack.dispatchKey(args[0].e(), args[1], args[2].b(), runtime)); return result;

            case -1597173095:
                String webView0 = host.application.getViewData();
                if(webView0 == null) {
                    result.l();
                }else {
                    result.a(webView0);
                }

                return result;

            case -1583035850:
                if (RenderQueue.l()) {
                    applyScale(args[0].c());
                }

                return null;

            case -1571300202: result.a(currentFontMetrics().c(args[0].c(), args[1].c())); return result;

            case -1560965523:
                // Even hundreds, n*200 plus the optional second value. For example, 3 gives 600,
                // and 3 with 5 gives 605.
                int c0 = (args[0].d() * 2 + 0) * 100;
                vm.a(c0);
                RenderQueue.a(args[0].d(), 0, null);
                return null;

            case -1560965522:
                int c1 = (args[0].d() * 2 + 0) * 100;
                vm.a(c1);
                RenderQueue.a(args[0].d(), 0, args[1]);
                return null;

            case -1560965521:
                int c2 = (args[0].d() * 2 + 0) * 100 + args[1].d();
                vm.a(c2);
                RenderQueue.a(args[0].d(), args[1].d(), args[2]);
                return null;

            case -1545521604:
                result.a(((Sprite)args[0].f()).c());
                return result;

            case -1538362817: RenderQueue.E(); return null;
            case -1508212279: result.a(((Module)((Sprite)args[0].f())).a().b().g()); return result;

            case -1478424481:
                result.a(new Composite(args[0].e(), args[1].d(), true));
                return result;

            case -1478424480:
                result.a(new Composite(args[0].e(), args[1].d(), args[2].b()));
                return result;

            case -1454060139: result.b(host.p()); return result;
            case -1393276954: result.a(new ObjQueue()); return result;

            case -1393179633:
                String webView1 = host.application.getViewData();
                if(webView1 == null) {
                    result.l();
                }else {
                    // Newlines become the two characters "/n". Case 1941500487 turns "/n" and "/N"
                    // back into newlines.
                    webView1 = webView1.replaceAll("\n", "/n");
                    result.a(webView1);
                }

                return result;

            case -1378018408:
                writeVector(Checksum.b(
                        (args[0].c() * host.i() + host.g()),
                        (args[1].c() * host.j() + host.h()),
                        args[2].c()), args[3].h());
                return null;

            case -1364170889: result.a((float)Math.ceil(args[0].c())); return result;
            case -1358282018: host.application.hideInputView(); return null;
            case -1353679759: RenderQueue.c(false); return null;
            case -1350729770: ((Sprite)args[0].f()).a(args[1].b()); return null;

            case -1347213753:
                ((Matrix) args[0].f()).getScale(scratchVector);
                writeVector(scratchVector, args[1].h());
                return null;

            case -1320569657: SaveStorage.c(args[0].e()); return null;
            case -1233137423: result.b(host.l()); return result;
            case -1233136462: result.b(host.m()); return result;
            case -1233135501: result.b(host.n()); return result;

            case -1223786435:
                String s = resolveText(args[0].e());

                if(s == null) {
                    result.l();
                } else {
                    result.a(s);
                }

                return result;

            case -1220648455: host.a(args[0].b()); return null;
            case -1172673532: result.a(new HashMap(args[0].d())); return result;
            case -1163155950: host.e(); return null;
            case -1142564935: AdaIO.deleteFile(args[0].e()); return null;
            case -1135134037: result.a(new TextLayout(args[0].e(), new ScriptValue(0), 0, args[1].d(), args[2].d(), args[3].d())); return result;
            case -1135134035: result.a(new TextLayout(args[0].e(), args[1], args[2].d(), args[3].d(), args[4].d(), args[5].d())); return result;
            case -1135134032: result.a(new TextLayout(args[0].e(), args[1].e(), args[2], args[3].d(), args[4].d(), args[5].d(), args[6].d(), args[7].d(), args[8].d())); return result;
            // The queue receives a new ScriptValue built from args[1], while result takes
            // args[1]'s value.
            case -1134532119: ((ObjQueue)args[0].f()).appendFirst(new ScriptValue(args[1])); result.a(args[1]); return result;
            case -1129166098: result.a(((Button2)args[0].f()).e()); return result;
            case -1091333471: result.a(Checksum.a(host.s(), args[0].e())); return result;
            case -1071332756: result.a((ScriptValue) ((ObjQueue) args[0].f()).removeLast()); return result;
            case -1053396153: RenderQueue.a(null, args[0].e()); return null;

            case -1053396152:
                RenderQueue.a(args[0].e(),args[1].e());
                return null;

            case -1053291089: result.a(((Sprite) args[0].f()).active); return result;
            case -1004558794: host.application.showVideoView(args[0].e(), args[1].b()); return null;
            case -996236111: currentName= args[0].e(); return null;
            case -991651026: result.a(Checksum.c(host.s())); return result;
            case -988292331: result.a(Checksum.b(host.s())); return result;
            case -986560608: result.a(Checksum.b(host.s(), args[0].e())); return result;
            case -967483636: result.a(Checksum.a(host.s())); return result;
            case -964105898: result.b(runtime.i()); return result;
            case -950088683: result.a(new Particle(args[0].e())); return result;
            case -937950537: result.a(Checksum.c(args[0].e())); return result;
            case -933553187: host.a(args[0].e(), args[1].d(), args[2].d() * 1000, args[3].d() * 1000); return null;
            case -927566816: RenderQueue.a(args[0].e()); return null;
            case -907729948: result.b(((ObjQueue)args[0].f()).size()); return result;
            // This is the counterpart of the hundredths reads, so 3 becomes 300.
            case -903520643: ((Sprite)args[0].f()).b(args[1].d() * 100); return null;

            case -897212306:
                RenderQueue.a(Clipper.a(args[0].e()), args[1].d(), null);
                return null;

            case -894746414: result.a((float)Math.sqrt(args[0].c())); return result;
            case -868971760: host.a(result); return result;
            case -863633313: result.a(SaveStorage.d()); return result;
            case -831972148: RenderQueue.a(args[0].d(), args[1].d(), args[2].d()); return null;
            case -829945082: result.a(Space.b(args[0].e())); return result;
            case -817699452: result.a(SceneStack.d()); return result;
            case -816500179: result.b(((Sprite)args[0].f()).e()); return result;
            case -816175512: host.application.hideWebView(); return null;
            case -807672899: result.b(args[0].e().indexOf(args[1].e(), args[2].d())); return result;
            case -804281613: result.b(Checksum.a()); return result;

            case -788613009:
            // Any exception, including a failed decode, leaves result set by l() instead of
            // propagating.
            try {
                result.a(new String(Checksum.a(args[0].e()), "UTF-8"));
            } catch (Exception e) {
                result.l();
            }
            return result;

            case -785566502: Button2.a(args[0].e(), args[1].d()); return null;
            case -766026562: result.a((float)Math.floor(args[0].c())); return result;
            case -764115704: ((Button2)args[0].f()).a(!args[1].b()); return null;
            case -754597138: RenderQueue.b((String)null); return null;
            case -754597137: RenderQueue.b(args[0].e()); return null;
            case -749990975: ((HashMap)args[0].f()).clear(); return null;
            case -719616053: QuadBatch.b(args[0].e()); return null;
            case -693133939: pendingTarget = args[0].e(); pendingAction = 1; return null;
            case -692565051: result.a((float)Math.toDegrees(Math.atan2(args[0].c(), args[1].c()))); return result;
            case -663360961: result.a(NodeQuery.a(args[0].d(), args[1].d(), args[2].b())); return result;
            case -663360960: result.a(NodeQuery.a(args[0].d(), args[1].d(), args[2].g(), args[3].b())); return result;
            case -627392192: result.a(RenderQueue.e()); return result;
            case -603194355: collectDrawable(0, (Sprite) args[0].f(), -1, -1); return result;
            case -603194353: collectDrawable(0, (Sprite) args[0].f(), args[1].d(), args[2].d()); return result;

            case -597710097:
                shapeBuilder.a((Composite) args[0].f(), true);
                result.a(shapeBuilder.e());
                return result;

            case -597710096:
                shapeBuilder.a((Composite) args[0].f(), true);
                shapeBuilder.a(args[1].h().g());
                return result;

            case -597710095:
                // A j() of 3 means the argument is read as a string. Any other value is cast to
                // Composite, and its o is used instead.
                String fontName = args[0].j() == 3 ? args[0].e() : ((Composite) args[0].f()).o;
                shapeBuilder.a(fontName, args[1].d(), args[2].d(), true);
                result.a(shapeBuilder.e());
                return result;

            case -591774235: ((Sprite)args[0].f()).c(args[1].d()); return null;

            case -566007786:
                Vector3 vec0 = Checksum.a(args[0].c(), args[1].c());
                vec0.x = (vec0.x - host.g()) / host.i();
                vec0.y = (vec0.y - host.h()) / host.j();
                writeVector(vec0, args[2].h());
                return null;

            case -546811362:((Sprite)args[0].f()).b(args[1].b()); return null;
            case -463879139: result.a(currentFontMetrics().b(args[0].c(), args[1].c())); return result;
            case -455417496: result.a(args[0].e().replace(args[1].e(), args[2].e())); return result;

            case -453520786:
                writeVector(((Matrix) args[0].f()).getTranslation(scratchVector), args[1].h());
                return null;

            case -381918848:
                RenderQueue.a(args[0].c(), args[1].c(), args[2].c(), args[3].c(), false);
                return null;

            case -371987545:
                ((Matrix) args[0].f()).getRotation(scratchVector);
                toDegrees(scratchVector);
                writeVector(scratchVector, args[1].h());
                return null;

            case -371755118: RenderQueue.z(); return null;
            case -371755117: RenderQueue.a(args[0].d(),-1f); return null;
            // A negative first value is clamped to 0. Case 2065786574 does the same for a float.
            case -371755115: RenderQueue.a(Math.max(0, args[0].d()), args[1].d(), args[2].d(), -1f); return null;

            case -358740872:
                if (!RenderQueue.K()) {
                    RenderQueue.c(1f, -1f, 1f);
                }
                RenderQueue.d(true);
                return null;

            case -352744685: result.b(SceneStack.f() - 1); return result;
            case -327193223: result.b(runtime.k()); return result;
            case -318620366: host.c(args[0].e()); return null;
            case -317972871: ((Module)((Sprite)args[0].f())).a(args[1].d(), args[2].d(), args[3].d(), args[4].c()); return null;
            case -299064051: RenderQueue.a(args[0].c(), args[1].c(), 0.0F, args[2].c(), args[3].c(), 0.0F); return null;
            case -299064049: RenderQueue.a(args[0].c(), args[1].c(), args[2].c(), args[3].c(), args[4].c(), args[5].c()); return null;
            case -277064392: RenderQueue.C(); return null;

            case -247726135: result.b(NodeQuery.b(args[0].d())); return result;
            case -211015951: MusicPlayer.a(args[0].d()); return null;
            case -210896415: host.k(); return null;
            case -186568267: ((TextLayout)args[0].f()).a(args[1], args[2].e(), null); return null;
            case -186568266: ((TextLayout)args[0].f()).a(args[1], args[2].e(), args[3].e()); return null;
            case -185436287: result.a(new Button2(args[0].e(), args[1].d())); return result;
            case -185436286: result.a(new Button2(args[0].d(), args[1].d(), args[2].d())); return result;

            case -139670538:
                writeVector(Checksum.b(
                        (args[0].c() * host.i() + host.g()),
                        (args[1].c() * host.j() + host.h())),
                        args[2].h());
                return null;

            case -136516174: result.a(new Image(args[0].e(), args[1].d())); return result;
            case -73412604: RenderQueue.a(args[0].e(), args[0].d(), 0.0F, 0.0F, args[1].d()); return null;
            case -73412602: RenderQueue.a(args[0].e(), args[0].d(), args[1].c(), args[2].c(), args[3].d()); return null;

            case -73287853: result.a(new ScriptFunction(args[0].e(), new ScriptValue(args[1]), args[2].e())); return result;

            case -61787980: collectDrawable(1, (Sprite) args[0].f(), -1, -1); return result;
            case -61787978: collectDrawable(1, (Sprite) args[0].f(), args[1].d(), args[2].d()); return result;
            case -41466732: RenderQueue.a(args[0].d(), args[1].d(), 0, args[2].b(), 2); return null;
            case -41466731: RenderQueue.a(args[0].d(), args[1].d(), args[2].d(), args[3].b(), 3); return null;
            case -40305075: RenderQueue.a(args[0].c(), 0.0F, 0.0F, 1.0F); return null;
            case -40305072: RenderQueue.a(args[0].c(), args[1].c(), args[2].c(), args[3].c()); return null;
            case -9374001: host.application.hideVideoView(); return null;

            case 1437106:
                currentFontMetrics().a(args[0].c(), args[1].c(), PointerState.e(), PointerState.f());
                result.b(NavMesh.a(args[2].h()));
                return result;

            case 1437109:
                currentFontMetrics().a(args[0].c(), args[1].c(), args[2].c(), args[3].c(), args[4].b());
                result.b(NavMesh.a(args[5].h()));
                return result;

            case 4208094:
                RenderQueue.a((RenderQueue.RenderLayer) args[0].f());
                RenderQueue.a(((RenderQueue.RenderLayer)args[0].f()).s.b(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;

            case 4208097:
                RenderQueue.a((RenderQueue.RenderLayer) args[0].f());
                RenderQueue.a(((RenderQueue.RenderLayer)args[0].f()).s.b(), args[1].c(), args[2].c(), args[3].d(), 0, 0, -1, -1);
                return null;

            case 38055557: result.a(host.a(args[0].d(), args[1])); return result;
            case 70773923: RenderQueue.B(); return null;

            case 81078048:
                RenderQueue.d();
                Sprite sprite3 = (Sprite) args[0].f();
                sprite3.a(0.0F, 0.0F, 0.0F);
                result.a(sprite3.c());
                return result;

            case 81078050:
                RenderQueue.d();
                Sprite sprite4 = (Sprite) args[0].f();
                sprite4.a(args[1].c(), args[2].c(), 0.0F);
                result.a(sprite4.c());
                return result;

            case 81078051:
                RenderQueue.d();
                Sprite sprite5 = (Sprite) args[0].f();
                sprite5.a(args[1].c(), args[2].c(), args[3].c());
                result.a(sprite5.c());
                return result;

            case 94848889: result.a((float)Math.cos(Math.toRadians(args[0].c()))); return result;
            case 97649242: result.b(host.f()); return result;
            case 103696816: result.a(Checksum.b(args[0].e())); return result;
            case 106858507: result.a((float)Math.pow(args[0].c(), args[1].c())); return result;
            case 109441674: result.a((float)Math.sin(Math.toRadians(args[0].c()))); return result;
            case 110126867: result.a((float)Math.tan(Math.toRadians(args[0].c()))); return result;
            case 123695619: RenderQueue.b(0.0F, 0.0F, -1F, -1F); return null;
            case 123695623: RenderQueue.b(args[0].c(), args[1].c(), args[2].c(), args[3].c()); return null;
            case 142479327: SaveStorage.a(args[0].e(), args[1]); return null;
            case 153060575: result.a(SaveStorage.a(args[0].e())); return result;
            case 157235680: host.a(args[0].e(), false); return null;
            case 186000466: Checksum.b(args[0].d()); return null;

            case 188061737:
                ObjVector sortList = args[0].g();
                // Sorts the entire list in place, ordered by the script function named in args[1].
                sortList.mergeSort(0, sortList.size(), sortComparator.withKey(args[1].e()));
                return null;

            case 207089077: result.b(Checksum.b()); return result;

            case 209417399:
                Font.a(args[0].d(), args[1].e(), args[2].d(), args[3].c());
                return null;

            case 212506436:
                RenderQueue.a(args[0].d(), args[1].d(), 0, false, 0);
                return null;

            case 212506437:
                RenderQueue.a(args[0].d(), args[1].d(), args[2].d(), false, 1);
                return null;

            case 233290482: RenderQueue.a(0); return null;
            case 233290483: RenderQueue.a(args[0].d()); return null;
            case 260900758: result.b(((TextLayout)args[0].f()).a()); return result;
            case 263664210: AdaIO.clearDirectory(args[0].e()); return null;
            // The small extra over 0.01 keeps an exact multiple of 100 at or above its whole
            // number before the cast truncates. For example, 300 gives 3.0003, which becomes 3.
            case 271926859: result.b((int)((float)((Sprite)args[0].f()).g() * 0.010001F)); return result;
            case 332935866: result.d((ScriptValue) ((HashMap)args[0].f()).get(args[1])); return result;
            case 346469694: result.a((ScriptValue) ((ObjQueue)args[0].f()).removeFirst()); return result;
            case 351795863:
                    try {
                        // new String(byte[]) decodes with the platform default charset, unlike the
                        // UTF-8 decoding in case -788613009.
                        result.a(new String(Checksum.a(args[0].e().getBytes("UTF-8"), false)));
                    } catch (Exception e) {
                        result.l();
                    }
                    return result;

            case 357096402: result.a(SaveStorage.b(args[0].e())); return result;
            case 376774597:
                ShaderParams np = RenderQueue.b();
                np.e = 50;
                np.f = "drawNinePanel";
                // When args[0].j() is 4, the argument is cast to Image and its a() is used.
                // Otherwise args[0] is read as a name for SpriteSheet.a.
                np.t = args[0].j() == 4 ? ((Image)args[0].f()).a() : SpriteSheet.a(args[0].e());
                np.i = args[1].c();
                np.j = args[2].c();
                np.o = args[3].d();
                np.p = args[4].d();
                np.q = args[5].d();
                np.g = RenderQueue.J();
                RenderQueue.a(np);
                return null;

            case 378410111: result.b(host.r()); return result;
            case 378902920: RenderQueue.a(args[0].g(), false); return null;
            case 398655557: result.b(getRuntime().j() ? PointerState.c() : 0); return result;

            case 435400011:
                // This is the inverse of the pointer mapping above. For example, 120 with host.i()
                // 2 and host.g() 10 becomes 250, and the cast truncates toward zero.
                int x1 = (int)(args[0].d() * host.i() + host.g());
                int y1 = (int)(args[1].d() * host.j() + host.h());
                currentFontMetrics().a(x1, y1);
                result.b(NavMesh.a(args[2].h()));
                return result;

            case 435400012:
                int x2 = (int)(args[0].d() * host.i() + host.g());
                int y2 = (int)(args[1].d() * host.j() + host.h());
                NavMesh.a(x2, y2, args[2].c());
                result.b(NavMesh.a(args[3].h()));
                return result;

            case 435400013: currentFontMetrics().b(args[0].c(), args[1].c(), args[2].c(), args[3].c());
                result.b(NavMesh.a(args[4].h()));
                return result;

            case 484543176: result.a(SaveStorage.c()); return result;
            case 500790796:
                result.a(Font.a(RenderQueue.F()).a(args[0].e(), args[0].d(), args[1].d(), true));
                return result;

            case 553317626: pendingAction = 3; return null;
            case 578089085:
                // Scales and rounds up to an even number. For example, 101 with host.i() 1.5 gives
                // 151.5, which truncates to 151, and ceil(75.5)*2 then gives 152.
                int x4 = (int)Math.ceil((int)(args[1].d() * host.i()) / 2.0) * 2;
                int y4 = (int)Math.ceil((int)(args[2].d() * host.j()) / 2.0) * 2;
                new Space(args[0].e(), x4, y4, args[3].d(), args[4].d(), false);
                return null;

            case 578089086:
                int x3;
                int y3;

                // When args[5] is true, the sizes are passed through unscaled and may be odd.
                if(!args[5].b()) {
                    x3 = (int)Math.ceil((int)(args[1].d() * host.i()) / 2.0) * 2;
                    y3 = (int)Math.ceil((int)(args[2].d() * host.j()) / 2.0) * 2;
                } else {
                    x3 = args[1].d();
                    y3 = args[2].d();
                }

                new Space(args[0].e(), x3, y3, args[3].d(), args[4].d(), args[5].b());
                return null;

            case 620836352:
                try {
                    result.a(new String(Checksum.a(Checksum.a(args[0].e()), args[1].e().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception e) {
                    result.l();
                }
                return result;

            case 631155827: SceneStack.a(host, args[0].e(), args[1].b(), args[2].b()); return null;
            case 631358838: ((ObjQueue)args[0].f()).clear(); return null;
            case 645343958:
                HashMap distHm = (HashMap)args[0].f();
                ScriptValue distVal = ((ScriptValue) distHm.get(args[1]));
                // Add a new entry for a missing key, otherwise update the stored value.
                if(distVal == null) {
                    // Both key and value are stored as new ScriptValue objects built from the
                    // arguments, not as the argument objects themselves.
                    distHm.put(new ScriptValue(args[1]), new ScriptValue(args[2]));
                } else {
                    distVal.a(args[2]);
                }
                return null;
            case 672778114: result.a(CollisionShape.a(RenderQueue.o(), PointerState.e(), PointerState.f())); return result;
            case 672778116:
                int caX = (int)(args[0].d() * host.i() + host.g());
                int caY = (int)(args[1].d() * host.j() + host.h());
                result.a(CollisionShape.a(RenderQueue.o(), caX, caY));
                return result;

            case 681844558: result.a(hasResource(args[0].e())); return result;

            case 715737934:
                // Yields 0 unless vm.o() is true and Button2.b() is null.
                if (vm.o() && Button2.b() == null) {
                    result.b(PointerState.c());
                } else {
                    result.b(0);
                }

                return result;

            case 715737935:
                if (vm.o() && Button2.b() == null) {
                    result.b(PointerState.a(args[0].d()));
                } else {
                    result.b(0);
                }

                return result;

            case 800425561: ((HashMap)args[0].f()).remove(args[1]); return null;
            case 815830021: result.a(AdaIO.resourceIsExist(args[0].e())); return result;
            case 846228218: host.a(args[0].e(), true); return null;
            case 849995957: pendingTarget = args[0].e(); pendingAction = 2; return null;
            case 867433675: Settings.a(args[0].d(), args[1].d()); return null;
            case 881070873: ShaderManager.a(args[0].d()); return null;
            case 893353273: result.b(((HashMap)args[0].f()).size()); return result;
            // This is the same hundredths conversion as case 271926859.
            case 927922184: result.b((int)((float)((Sprite)args[0].f()).f() * 0.010001F)); return result;
            case 972112772: RenderQueue.c(null); return null;
            case 972112773: RenderQueue.c(args[0].e()); return null;

            case 992586870:
                Vector3 vec1 = Checksum.a(args[0].c(), args[1].c(), args[2].c());
                vec1.x = (vec1.x - host.g()) / host.i();
                vec1.y = (vec1.y - host.h()) / host.j();
                writeVector(vec1, args[3].h());
                return null;

            case 1002926804: shapeBuilder.a((Composite) args[0].f(), false); result.a(shapeBuilder.e()); return result;
            case 1002926805: shapeBuilder.a((Composite) args[0].f(), false); shapeBuilder.a(args[1].h().g()); return null;
            case 1002926806:
                String fontName0 = args[0].j() == 3 ? args[0].e() : ((Composite) args[0].f()).o;
                shapeBuilder.a(fontName0, args[1].d(), args[2].d(), false);
                result.a(shapeBuilder.e());
                return result;

            case 1052606391:
                RenderQueue.d();
                ((Sprite)args[0].f()).a(0.0F, 0.0F, 0.0F);
                return null;

            case 1052606393:
                RenderQueue.d();
                ((Sprite)args[0].f()).a(args[1].c(), args[2].c(), 0.0F);
                return null;

            case 1052606394:
                RenderQueue.d();
                ((Sprite)args[0].f()).a(args[1].c(), args[2].c(), args[3].c());
                return null;

            case 1053982825:
                Image img2 = (Image) args[0].f();
                RenderQueue.a(img2.a(), img2.b);
                return null;

            case 1053982826: RenderQueue.a(((Image)args[0].f()).a(), args[1].d()); return null;

            case 1053982827:
                Image img3 = (Image) args[0].f();
                img3.a().a(img3.b, args[1].c(), args[2].c());
                return null;

            case 1053982828: ((Image)args[0].f()).a().a(args[1].d(), args[2].c(), args[3].c()); return null;
            case 1097650307: ((ObjQueue)args[0].f()).appendLast(new ScriptValue(args[1])); result.a(args[1]); return result;
            case 1101712892: ((Sprite)args[0].f()).h(); return null;
            case 1101712894: ((Sprite)args[0].f()).a(args[1].d(), args[2]); return null;
            case 1129963338: result.a(((Animation)((Sprite)args[0].f())).b()); return result;

            case 1158881378:
                Font.a(args[0].d(), args[1].d(), args[2].d(), args[3].d(), args[4].c(), args[5].c());
                return null;

            case 1176175183: MusicPlayer.a(args[0].d(), args[1].d()); return null;
            case 1218259637: host.a(args[0].d(), args[1].d()); return null;
            case 1218276405: result.b((int)((Image)args[0].f()).a().d(((Image)args[0].f()).b)); return result;
            case 1218276406: result.b((int)((Image)args[0].f()).a().d(args[1].d())); return result;
            case 1218290820: result.b((int)((Image)args[0].f()).a().c(((Image)args[0].f()).b)); return result;
            case 1218290821: result.b((int)((Image)args[0].f()).a().c(args[1].d())); return result;
            case 1239390427: result.b(runtime.l()); return result;

            case 1265734566: RenderQueue.x(); return null;
            case 1268465838: result.a((ScriptValue) ((HashMap)args[0].f()).get(args[1])); return result;
            case 1270916942: result.a(((Sprite)args[0].f()).o); return result;
            case 1272979824: RenderQueue.a(args[0].b(), args[1].b()); return null;
            case 1336651773: runtime.a(args[0].b()); return null;
            case 1385468352: result.a((float)Math.round(args[0].c())); return result;

            case 1388460608:
                result.b(setBits(args[0].d(), args[1].d(), args[2].d(), args[3].d()));
                return result;

            case 1391678658: RenderQueue.a((RenderQueue.RenderLayer) args[0].f()); return null;
            case 1412580017: RenderQueue.a(ResourceFactory.a(args[0].e()), args[1].d(), null); return null;

            case 1424853332:
                RenderQueue.a(args[0].e(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;

            case 1424853335:
                RenderQueue.a(args[0].e(), args[1].c(), args[2].c(), args[3].d(), 0, 0, -1, -1);
                return null;

            case 1424853338:
                // These offsets and sizes are only scaled by host.i() and host.j(). They do not
                // add host.g() or host.h() the way the point conversions do.
                int dx = (int)(args[3].d() * host.i());
                int dy = (int)(args[4].d() * host.j());
                int dw = (int)(args[5].d() * host.i());
                int dh = (int)(args[6].d() * host.j());

                RenderQueue.a(args[0].e(), args[1].c(), args[2].c(), 0, dx, dy, dw, dh);
                return null;

            case 1428011569:
                QuadBatch.a(args[0].e());
                return null;

            // Each "$" becomes "$$", because in the replacement string "\\$" stands for a literal
            // dollar sign. For example, "a$b" turns into "a$$b".
            case 1436411180: result.a(args[0].e().replaceAll("\\$", "\\$\\$")); return result;
            case 1442756237: SaveStorage.b(); return null;
            case 1475611892: ((TextLayout)args[0].f()).a(args[1].d(), args[2].d(), args[3].c(), args[4].c()); return null;
            case 1475640296: result.a(SceneStack.a(args[0].d())); return result;
            case 1532187899: result.a(new Module(args[0].e(), -1)); return result;
            case 1532187900: result.a(new Module(args[0].e(), args[1].d())); return result;
            case 1534176955: Checksum.a(args[0].d()); return null;
            // Divides by 2^20 (1048576) and truncates, so 5,500,000 gives 5.
            case 1539951093: result.b((int)(AdaIO.getFreeSpace() / 1048576)); return result;
            case 1550934983: RenderQueue.d(args[0].d()); return null;
            case 1562633074: MusicPlayer.d(args[0].d()); return null;
            case 1601973143: MusicPlayer.h(); savedFrame = 0; return null;

            case 1613773016:
                try {
                    result.a(Checksum.a(Checksum.a(args[0].e().getBytes("UTF-8"), args[1].e().getBytes("UTF-8")), false));
                } catch (Exception e) {
                    result.l();
                }
                return result;

            case 1626490461:
                // The pointer is only injected while runtime.j() holds. The coordinates use the
                // same script-to-pixel mapping as case 435400011.
                if(getRuntime().j()) {
                    PointerState.a(0,
                            Math.round((args[0].d() * host.i() + host.g())),
                            Math.round((args[1].d() * host.j() + host.h())),
                            args[2].d());
                    PointerState.b();
                }
                return null;

            case 1647024290:
                Sprite sprite0 = (Sprite) args[0].f();
                sprite0.a(args[1].d());
                result.b(sprite0.g());
                return result;

            case 1655149287:
                if (RenderQueue.J()) {
                    matrixBuffer.fromMatrix(RenderQueue.v());
                    // The matrix is scaled by 1/host.i() and 1/host.j(), and the translation is
                    // scaled as well. For example, m03 of 100 with host.i() 2 becomes 50.
                    float rxiw = 1.0f / host.i();
                    float ryih = 1.0f / host.j();
                    matrixBuffer.scale(rxiw, ryih, 1.0f);
                    matrixBuffer.m03 *= rxiw;
                    matrixBuffer.m13 *= ryih;
                } else {
                    matrixBuffer.fromMatrix(RenderQueue.w());
                }

                // The shared matrixBuffer is returned, and it is overwritten by the next call of
                // this case.
                result.a(matrixBuffer);
                return result;

            case 1655671480:
                Sprite sprite1 = (Sprite) args[0].f();
                ((Module) sprite1).c(args[1].d(), args[2].d());
                result.b(sprite1.g());
                return result;

            case 1663939676: RenderQueue.c(0); return null;
            case 1663939677: RenderQueue.c(args[0].d()); return null;
            case 1674175823: result.a(((Sprite) args[0].f()).l); return result;
            case 1676194886: RenderQueue.e(args[0].d()); return null;
            case 1681701536: MusicPlayer.e(args[0].d()); return null;
            case 1704062009: host.t(); return null;
            case 1714749573: MusicPlayer.i(); return null;
            case 1761278761: RenderQueue.a(args[0].c(), args[1].c(), args[2].d(), args[3].d(), args[4].d(), true); return null;
            case 1774395399: result.a(dateParts(args[0].d())); return result;
            case 1799861557: RenderQueue.a(args[0].d(), args[1].c(), args[2].c(), args[3].c(), args[4].c()); return null;

            case 1828991431:
                result.a(new Image(args[0].e(), args[1].b(), args[2].c(), args[3].d()));
                return result;

            case 1836977352: RenderQueue.a(args[0].e(), args[1]); return null;
            case 1852888134: result.a(CollisionShape.b()); return result;
            case 1878694584: if (runtime.j()) { MusicPlayer.c(args[0].d()); } return null;

            case 1882134131:
                    AdaIO.usePatch(args[0].b());

                    if(args[0].b()) {
                        ScriptVm.a();
                    }

                    return null;
            case 1910893181:RenderQueue.c(args[0].c(), args[1].c(), 1.0F); return null;
            case 1910893182:RenderQueue.c(args[0].c(), args[1].c(), args[2].c()); return null;
            case 1928320780: result.a(RenderQueue.p().e()); return result;
            case 1931033070: if (getRuntime().j()) { PointerState.a(); } return null;
            case 1937226257: host.a(args[0].d()); return null;
            case 1941500487:
                // "/N" and "/n" become newlines, reversing the mapping of case -1393179633.
                host.application.showInputView(args[0].e().replaceAll("/N|/n", "\n"),
                    args[1].e(), args[2].d(), args[3].d());
                return null;
            case 1948522691: result.b(MusicPlayer.getCurrentTrackId()); return result;
            case 1949573067: result.b(getBits(args[0].d(), args[1].d(), args[2].d())); return result;
            case 1953239602: RenderQueue.e(true); return null;
            case 1969938922: RenderQueue.a(args[0].c(), args[1].c(), args[2].d(), args[3].d(), args[4].d(), false); return null;
            case 1990482382: RenderQueue.t(); return null;
            case 2006572433: host.o(); return null;
            case 2013521639: runtime.d(100); return null;
            case 2013521640: runtime.d(args[0].d()); return null;
            case 2036994156: RenderQueue.A(); return null;
            case 2039140921: host.q(); return null;

            case 2046125781:
                HashMap hashMap = (HashMap) args[0].f();
                // With args[1] false, the shared list is cleared and refilled, so a list returned
                // by an earlier false call changes too. With args[1] true, a fresh list is
                // allocated.
                ObjVector listHm = args[1].b() ? new ObjVector() : sharedList;
                listHm.clear();
                HashMap.Iterator iter = hashMap.values();

                while (iter.hasNext()) {
                    listHm.append(iter.next());
                }

                result.a(listHm);
                return result;

            case 2049129723: ((Sprite)args[0].f()).a(null, args[1].e()); return null;
            case 2049129724: ((Sprite)args[0].f()).a(new ScriptValue(args[1]), args[2].e()); return null;
            case 2049996991: ((Animation)((Sprite)args[0].f())).a(args[1].j() == 0 ? null : args[1].g()); return null;
            case 2065786573: RenderQueue.z(); return null;
            case 2065786574: RenderQueue.a(-1,Math.max(0, args[0].c())); return null;
            case 2068266794: result.b(((TextLayout)args[0].f()).c()); return result;
            case 2068281209: result.b(((TextLayout)args[0].f()).b()); return result;
            case 2136331246: runtime.c(args[0].d()); return null;
            case 2138860629: result.a(RenderQueue.b(args[0].e(), null)); return result;
            case 2138860630: result.a(RenderQueue.b(args[0].e(), args[1])); return result;
        }

        // Names not matched above are offered to the application, which writes into result. If it
        // declines, an EngineException naming the function is thrown.
        if(!host.application.invokeFunction(cmdName, args, result)) {
            throw new EngineException("Invalid function :" + cmdName);
        }

        return result;
    }

    // Reads the bits selected by the mask shifted to the given position.
    private int getBits(int position, int bit, int bitSize) {
        // Example: position 176 (0b10110000), bit 4 and mask 15 give (176 & 240) >> 4 = 11. The
        // shift is arithmetic, so a mask reaching bit 31 yields a sign-extended result.
        return (position & (bitSize << bit)) >> bit;
    }

    /**
     * Clears the masked field, then ORs in value shifted by bit. value is not masked, so it must
     * fit within bitSize or it sets bits outside the field. Example: 176, bit 4, mask 15 and value
     * 3 give 0 | 48 = 48.
     */
    private int setBits(int position, int bit, int bitSize, int value) {
        return (position & ~(bitSize << bit)) | (value << bit);
    }

    /**
     * i is seconds since the epoch, and multiplying by 1000L widens to long before the product, so
     * the millisecond value does not overflow int. Fields come from the default time zone. The
     * list holds year, month 1..12 (Calendar months start at 0), day, hour 0..23, minute and
     * second.
     */
    private ObjVector dateParts(int i) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(i * 1000L));
        ObjVector list = new ObjVector();
        list.append(new ScriptValue(cal.get(Calendar.YEAR)));
        list.append(new ScriptValue(cal.get(Calendar.MONTH) + 1));
        list.append(new ScriptValue(cal.get(Calendar.DATE)));
        list.append(new ScriptValue(cal.get(Calendar.HOUR_OF_DAY)));
        list.append(new ScriptValue(cal.get(Calendar.MINUTE)));
        list.append(new ScriptValue(cal.get(Calendar.SECOND)));
        return list;
    }

    /**
     * isSlice selects one of two Sprite.a overloads, and any other value yields result.l() and no
     * list. A negative from or to falls back to sprite.p or sprite.q. A given to is multiplied by
     * 100 while from is passed unchanged, so to 3 becomes 300. The list is the shared tempList, so
     * each call overwrites the previous result.
     */
    private void collectDrawable(int isSlice, Sprite sprite, int from, int to) {
        ObjVector list = tempList;
        list.clear();

        Drawable dr;

        switch (isSlice) {
            case 0:
                dr = sprite.a(from < 0 ? sprite.p : from, to < 0 ? sprite.q : to * 100);
                break;
            case 1:
                dr = sprite.a(from < 0 ? sprite.p : from, to < 0 ? sprite.q : to * 100, to < 0 ? false : true);
                break;
            default:
                result.l();
                return;
        }

        // A drawable whose a() is not positive produces no list.
        if (dr.a() > 0) {
            Checksum.a(dr, list);
            result.a(list);
        } else {
            result.l();
        }
    }

    /**
     * 57.29578 is 180/π, which turns radians into degrees, so π/2 becomes 90.
     */
    private void toDegrees(Vector3 value) {
        value.x *= 57.29578f;
        value.y *= 57.29578f;
        value.z *= 57.29578f;
    }

    /**
     * Grows the target list to at least three entries and overwrites the first three in place, so
     * the caller's own list object receives the values. Entries past index 2 are left alone.
     */
    private void writeVector(Vector3 vec, ScriptValue value) {
        ObjVector list = value.g();

        while (list.size() < 3) {
            list.append(new ScriptValue());
        }

        ((ScriptValue)list.get(0)).a(vec.x);
        ((ScriptValue)list.get(1)).a(vec.y);
        ((ScriptValue)list.get(2)).a(vec.z);
    }

    /**
     * Prefixes each listed regex metacharacter with a backslash, so "." becomes "\." and split
     * treats the delimiter literally.
     */
    private String escapeRegex(String regex) {
        return regex.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]])", "\\\\$1");
    }

    /**
     * Depends on currentName, which is set by case -996236111. When no name has been set,
     * SceneModule.load receives null.
     */
    private NavMesh currentFontMetrics() {
        return SceneModule.load(currentName).getPalette().a();
    }

    public final ScriptValue invoke(String functionName, ScriptValue[] args) {
        return playback.invoke(functionName, args);
    }

    /**
     * The running VM is stopped before the field is replaced, because afterwards nothing
     * references it to stop it.
     */
    public final void startPlayback(String script, int first, int second, int third) {
        ScriptVm current = this.playback;
        if (current != null && current.j()) {
            this.playback.h();
        }
        this.playback = ScriptVm.a(this, first, second, third, script, true);
    }

    public final boolean hasFunction(String functionName) {
        return playback.d(functionName);
    }

    public SceneStack getRuntime() {
        return runtime;
    }

    public final String resolveText(String string) {
        return this.host.a(string);
    }

    /**
     * This guard and the ones in pausePlayback and stopPlayback dereference playback without a
     * null check, so startPlayback must have run first.
     */
    public final void resumePlayback() {
        if (!this.playback.i()) {
            this.playback.f();
        }
    }

    public final boolean hasResource(String path) {
        return this.host.b(path);
    }

    public final void pausePlayback() {
        if (this.playback.i()) {
            this.playback.g();
        }
    }

    public final void stopPlayback() {
        if (this.playback.j()) {
            this.playback.h();
        }
    }

    public final ScriptVm getPlayback() {
        return this.playback;
    }

    /**
     * Restarts the remembered track when another one is playing, unless SceneStack.d() holds or
     * runtime.j() is false. A savedFrame of 0 disables this.
     */
    public void flushPending() {
        if (savedFrame != 0 && MusicPlayer.getCurrentTrackId() != savedFrame) {
            if (!SceneStack.d()) {
                if(runtime.j()) {
                    MusicPlayer.b(savedFrame);
                }
            }
        }

        switch (this.pendingAction) {
            case 0:
            default:
                break;
            case 1:
                this.runtime.b(this.pendingTarget);
                break;
            case 2:
                this.runtime.c(this.pendingTarget);
                break;
            case 3:
                this.runtime.h();
                break;
        }

        // The pending request is cleared after it runs, so it executes at most once.
        this.pendingAction = 0;
    }

    /**
     * A single instance and the shared compareArgs array serve every sort. A sort started from
     * inside the script comparator would therefore replace the key and arguments of the outer
     * sort.
     */
    private class SortComparator implements Comparable {
        private String key;

        public SortComparator withKey(String p1) {
            this.key = p1;
            return this;
        }

        @Override
        public boolean compare(Object p1, Object p2) {
            ScriptInterpreter.this.compareArgs[0] = (ScriptValue) p1;
            ScriptInterpreter.this.compareArgs[1] = (ScriptValue) p2;
            // Calls the script function named by key with both elements, and its b() gives
            // mergeSort the order.
            return invoke(key, compareArgs).b();
        }

    }

    public ScriptInterpreter(EngineBase host, SceneStack runtime) {
        this.host = host;
        this.runtime = runtime;
        // Starting from the current track keeps the first flushPending from restarting anything.
        savedFrame = MusicPlayer.getCurrentTrackId();
    }

}
