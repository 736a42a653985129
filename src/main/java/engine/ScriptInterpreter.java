/*
 * Turns named script calls into engine, rendering, audio, storage, network and math operations.
 * dispatch switches on the hash of the call name and reads positional arguments from the
 * ScriptValue array. Calls that produce a value write into the shared result field and return it,
 * while most others return null. Names with no case go to host.application.invokeFunction, and an
 * EngineException is thrown when that returns false. Scene pushes, replaces and pops are only
 * recorded in pendingAction and pendingTarget; flushPending applies them to the SceneStack,
 * restarts savedTrack when needed and clears the request. Buffers such as result, sharedList,
 * tempList, scratchVector, matrixBuffer and shapeBuilder are reused, so a value handed to a script
 * can change on a later call.
 */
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

/**
 * Owns the ScriptVm created by startPlayback. invoke, hasFunction, suspendPlayback, resumePlayback
 * and stopPlayback all go through that one instance.
 */
public class ScriptInterpreter {

    /**
     * Supplies the pixel scale and offset used in every script-to-pixel conversion. It also
     * provides the content buffer, network calls and platform views through host.application.
     */
    protected EngineBase host;
    /**
     * Stays null from construction until startPlayback, and is replaced each time startPlayback
     * runs.
     */
    protected ScriptVm playback;
    /**
     * Receives the deferred state changes from flushPending, and holds the blocking, limit and
     * repeat settings that several cases read or set.
     */
    protected SceneStack runtime;

    /**
     * 0 means nothing is pending, 1 a push, 2 a replace and 3 a pop. Only the last request set
     * before flushPending takes effect, because each case simply overwrites the field.
     */
    protected int pendingAction;
    /**
     * Used only for actions 1 and 2. flushPending does not clear it, so it keeps the last target
     * until another push or replace sets it.
     */
    protected String pendingTarget;

    /**
     * Every value-returning case returns this same object. A caller must read or copy it before
     * the next dispatch, or the next call will overwrite it.
     */
    protected ScriptValue result = new ScriptValue();
    /**
     * Reused by case 2046125781 when its second argument is false. Each such call clears it, so an
     * earlier list handed to a script is emptied and refilled.
     */
    protected ObjVector sharedList = new ObjVector();
    /**
     * Output buffer of collectDrawable, cleared at the start of each call.
     */
    protected ObjVector tempList = new ObjVector();
    /**
     * Receives matrix scale, translation and rotation before writeVector copies the components
     * into a script list.
     */
    protected Vector3 scratchVector = new Vector3();
    protected Camera shapeBuilder = new Camera();
    /**
     * Case 1655149287 hands this instance to the script as an object, so every call returns the
     * same Matrix with new contents.
     */
    protected Matrix matrixBuffer = new Matrix();
    /**
     * Remembers the last track started through case -1905666138 so that flushPending can restart
     * it. stopMusic sets it to 0, which turns the restart off.
     */
    protected int savedTrack;
    /**
     * One comparator shared by every sort. withKey sets its function name just before each
     * mergeSort.
     */
    protected SortComparator sortComparator = new SortComparator();
    /**
     * Reused for each comparison, so no argument array is allocated per compare call.
     */
    protected ScriptValue[] compareArgs = new ScriptValue[2];
    /**
     * Stays null until case -996236111 sets it. applyScale returns early while it is null, but
     * currentNavMesh does not check it.
     */
    protected String navMeshName;

    public EngineBase getHost() { return host; }

    /**
     * Reached only through case -1583035850, and only while RenderQueue.isActive() is true. It
     * passes currentNavMesh(), the translation column (m03, m13, m23) of the combined matrix and
     * the scaled size to RenderQueue.addLight.
     */
    public void applyScale(float size) {
        // currentNavMesh looks up navMeshName, so nothing is drawn until a name has been set.
        if (navMeshName == null) return;

        Matrix scale = RenderQueue.getCombinedMatrix();
        // This is the length of the matrix column (m01, m11, m21). With column (0, 2, 0) and size
        // 1.5, the size passed on is 3.
        float scaleX = (float) Math.sqrt(scale.m01 * scale.m01 + scale.m11 * scale.m11 + scale.m21 * scale.m21);
        RenderQueue.addLight(currentNavMesh(), scale.m03, scale.m13, scale.m23, scaleX * size);
    }

    // Dispatches a script call by the hash code of its name; unknown names go to the application.
    public ScriptValue dispatch(ScriptVm vm, String cmdName, ScriptValue[] args) {
        // Each label must equal the exact String.hashCode of a call name. Labels that differ by
        // small amounts, such as -2055247305 and -2055247304, hold forms of one operation that
        // read more arguments. Arguments are indexed without a length check, so a call with too
        // few arguments throws ArrayIndexOutOfBoundsException.
        switch (cmdName.hashCode()) {
            case -2126254274: RenderQueue.pushMaskId(args[0].toInt()); return null;
            // args[1] is the start index and args[2] the length, so "engine" with 1 and 3 calls
            // substring(1, 4) and gives "ngi". A range outside the string throws
            // StringIndexOutOfBoundsException.
            case -2090648763: result.setString(args[0].getString().substring(args[1].toInt(), args[1].toInt() + args[2].toInt())); return result;
            case -2078359409: result.setString(Checksum.urlDecode(args[0].getString())); return result;
            // A new Animation is built on every call and stored in result as an object.
            case -2055969700: result.setObject(new Animation(args[0].getString(), args[1].toInt())); return result;
            case -2055444833: RenderQueue.beginMask(); return null;
            case -2055247305: Checksum.setSeed(args[0].toInt()); return null;
            case -2055247304: Checksum.setSeed(args[0].toInt(), args[1].toInt()); return null;

            case -2018908424:
                Image img0 = (Image) args[0].getObject();
                img0.getAsset().drawScaledText(args[1].getString(), args[1].toInt(), img0.flipped, img0.scale, img0.index, 0.0F, 0.0F, args[2].toInt());
                return null;

            // Same drawing as the case above, but at position args[2], args[3], with the final int
            // read from args[4] instead of args[2].
            case -2018908422:
                Image img1 = (Image) args[0].getObject();
                img1.getAsset().drawScaledText(args[1].getString(), args[1].toInt(), img1.flipped, img1.scale, img1.index, args[2].toFloat(), args[3].toFloat(), args[4].toInt());
                return null;

            case -2011758053: host.uploadFile(args[0].getString()); return null;

            case -2008538382:
                // The two int slots get -1 and the optional list is null. args[2] is wrapped in a
                // new ScriptValue that is a separate object from the argument slot.
                result.setObject(new ScriptFunction(args[0].getString(), -1, args[1].getString(), -1, new ScriptValue(args[2]), args[3].getString(), null));
                return result;

            case -2008538381:
                // A getType() of 0 on the last argument passes null instead of a list. The same test
                // appears in the other ScriptFunction forms and in cases -1700757820 and
                // 2049996991.
                result.setObject(new ScriptFunction(args[0].getString(), -1, args[1].getString(), -1, new ScriptValue(args[2]), args[3].getString(),
                        args[4].getType() == 0 ? null : args[4].getArray()));
                return result;

            case -2008538380:
                // This form reads explicit ints from args[1] and args[3] where the shorter forms
                // pass -1.
                result.setObject(new ScriptFunction(args[0].getString(), args[1].toInt(), args[2].getString(), args[3].toInt(), new ScriptValue(args[4]), args[5].getString(), null));
                return result;

            case -2008538379:
                result.setObject(new ScriptFunction(args[0].getString(), args[1].toInt(), args[2].getString(), args[3].toInt(), new ScriptValue(args[4]), args[5].getString(),
                        args[6].getType() == 0 ? null : args[6].getArray()));
                return result;

            case -2001811379:
                // escapeRegex makes the separator literal, so "a.b.c" split on "." gives a, b and
                // c. String.split drops trailing empty strings, so "a,b,," on "," gives only a and
                // b.
                String[] parts = args[0].getString().split(escapeRegex(args[1].getString()));
                // Sized one beyond the part count before the parts are appended.
                ObjVector listValue = new ObjVector(parts.length + 1);

                for (int i = 0; i < parts.length; ++i) {
                    listValue.append(new ScriptValue(parts[i]));
                }

                result.setArray(listValue);
                return result;

            // The object is cast through Sprite to Particle, so anything that is not a Particle
            // throws ClassCastException.
            case -1999996531: ((Particle)((Sprite)args[0].getObject())).hide(); return null;
            case -1994828362: RenderQueue.queueMatrixOp(args[0].toInt(), (Matrix) args[1].getObject()); return null;
            case -1975392870: RenderQueue.popLayer(); return result;
            case -1966667477: result.setNumber(Checksum.randomInt(args[0].toInt())); return result;
            // The two-argument form passes both bounds on to Checksum.randomInt, while the form
            // above passes a single bound.
            case -1966667476: result.setNumber(Checksum.randomInt(args[0].toInt(), args[1].toInt())); return result;

            case -1934672952:
                Button2 btn0 = (Button2) args[0].getObject();
                // The touch is polled before the button is drawn. The number returned is whatever
                // pollTouch gives for vm.canRun().
                result.setNumber(btn0.pollTouch(vm.canRun()));
                btn0.drawAt(0.0F, 0.0F);
                return result;

            case -1934672950:
                Button2 btn1 = (Button2) args[0].getObject();
                result.setNumber(btn1.pollTouch(vm.canRun()));
                btn1.drawAt(args[1].toFloat(), args[2].toFloat());
                return result;

            case -1927375779:
                // The run key is layer * 200 + 100, so layer 3 gives 700, or 705 with a second
                // argument of 5. The target-layer cases use layer * 200, giving 600 for the same
                // layer, so the two families never produce the same key.
                vm.setRunKey(args[0].toInt() * 2 * 100 + 100);
                RenderQueue.startLayer(args[0].toInt(), 0);
                return null;

            case -1927375778:
                vm.setRunKey(args[0].toInt() * 2 * 100 + 100 + args[1].toInt());
                RenderQueue.startLayer(args[0].toInt(), args[1].toInt());
                return null;

            case -1921341406: runtime.collapseStates(); return null;

            case -1920549941:
                // These forms pass null for both the wrapped value and its string. Otherwise they
                // mirror the four ScriptFunction forms above.
                result.setObject(new ScriptFunction(args[0].getString(), -1, args[1].getString(), -1, null, null, null));
                return result;

            case -1920549940:
                result.setObject(new ScriptFunction(args[0].getString(), -1, args[1].getString(), -1, null, null,
                        args[2].getType() == 0 ? null : args[2].getArray()));
                return result;

            case -1920549939:
                result.setObject(new ScriptFunction(args[0].getString(), args[1].toInt(), args[2].getString(), args[3].toInt(), null, null, null));
                return result;

            case -1920549938:
                result.setObject(new ScriptFunction(args[0].getString(), args[1].toInt(), args[2].getString(), args[3].toInt(), null, null,
                        args[4].getType() == 0 ? null : args[4].getArray()));
                return result;

            case -1905666138:
                MusicPlayer.playMusic(args[0].toInt());
                // Stored after the track starts so that flushPending can bring it back if another
                // track takes over.
                savedTrack = args[0].toInt();
                return null;

            case -1881671485:
                Sprite sprite2 = (Sprite) args[0].getObject();
                // The frame height comes from the sprite's current frameIndex. The next case reads
                // it for the frame given in args[1].
                result.setDecimal(sprite2.getFrameHeight(sprite2.frameIndex));
                return result;

            case -1881671484: result.setDecimal(((Sprite) args[0].getObject()).getFrameHeight(args[1].toInt())); return result;
            case -1881657070: result.setDecimal(((Sprite) args[0].getObject()).getFrameWidth(((Sprite) args[0].getObject()).frameIndex)); return result;
            case -1881657069: result.setDecimal(((Sprite) args[0].getObject()).getFrameWidth(args[1].toInt())); return result;

            case -1870761775: RenderQueue.setFrozen(true); return null;
            case -1846236208: Button2.clearActive(); return null;
            case -1840651903: RenderQueue.translateView(args[0].toFloat(), args[1].toFloat(), 0.0F); return null;
            case -1840651902: RenderQueue.translateView(args[0].toFloat(), args[1].toFloat(), args[2].toFloat()); return null;
            case -1824645678: RenderQueue.setLayerDirty(false); return null;
            // Same drawDrawables call as case 378902920 except for the true flag.
            case -1794594775: RenderQueue.drawDrawables(args[0].getArray(), true); return null;
            case -1784251834: Space.touch(args[0].getString()); return null;
            // Case -381918848 is the same rectangle call with false as the last flag.
            case -1759097887: RenderQueue.drawRect(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat(), true); return null;
            case -1753784462: RenderQueue.updateNesting(false); return null;

            // Maps a pointer coordinate back into script units: subtract host.getOffsetX(),
            // divide by host.getScaleX(), then round. With 250, 10 and 2 this gives 120.
            case -1746358411: result.setNumber(Math.round((PointerState.getPrimaryX() - host.getOffsetX()) / host.getScaleX())); return result;
            // Same mapping as the case above, for the pointer index in args[0]. The Y cases below
            // use getOffsetY and getScaleY in the same way.
            case -1746358410: result.setNumber(Math.round((PointerState.getX(args[0].toInt()) - host.getOffsetX()) / host.getScaleX())); return result;
            case -1746357450: result.setNumber(Math.round((PointerState.getPrimaryY() - host.getOffsetY()) / host.getScaleY())); return result;
            case -1746357449: result.setNumber(Math.round((PointerState.getY(args[0].toInt()) - host.getOffsetY()) / host.getScaleY())); return result;

            case -1740089501: ((Button2)args[0].getObject()).setAnimation((Animation)args[1].getObject());return null;
            case -1706595569: host.application.showWebView(args[0].getString(), args[1].getString()); return null;

            case -1700757820:
                ((Sprite)args[0].getObject()).setLinks(args[1].getType() == 0 ? null : args[1].getArray());
                return null;

            case -1667149593: result.setNumber(PointerState.release()); return result;
            // args[1] is passed as the ScriptValue itself, together with runtime, and the number
            // that dispatchKey returns becomes the result.
            case -1627343441: result.setNumber(SceneStack.dispatchKey(args[0].getString(), args[1], args[2].isTrueBoolean(), runtime)); return result;

            case -1597173095:
                String webView0 = host.application.getViewData();
                // A missing view value becomes script null, not an empty string.
                if(webView0 == null) {
                    result.setNull();
                }else {
                    result.setString(webView0);
                }

                return result;

            case -1583035850:
                // The active check sits here, and applyScale also returns early while navMeshName
                // is unset.
                if (RenderQueue.isActive()) {
                    applyScale(args[0].toFloat());
                }

                return null;

            // currentNavMesh() is looked up again through SceneModule on every call, here and in
            // every other nav mesh case.
            case -1571300202: result.setDecimal(currentNavMesh().getHeightAt(args[0].toFloat(), args[1].toFloat())); return result;

            case -1560965523:
                // The key is layer * 200 with no added 100, for example 600 for layer 3, which
                // keeps it apart from the start-layer keys above.
                vm.setRunKey((args[0].toInt() * 2 + 0) * 100);
                RenderQueue.beginTargetLayer(args[0].toInt(), 0, null);
                return null;

            case -1560965522:
                // Same key as the single-argument form, but args[1] is passed on as a ScriptValue
                // in place of null.
                vm.setRunKey((args[0].toInt() * 2 + 0) * 100);
                RenderQueue.beginTargetLayer(args[0].toInt(), 0, args[1]);
                return null;

            case -1560965521:
                // Adds the sublayer in args[1] to the key, so layer 3 with sublayer 5 gives 605.
                vm.setRunKey((args[0].toInt() * 2 + 0) * 100 + args[1].toInt());
                RenderQueue.beginTargetLayer(args[0].toInt(), args[1].toInt(), args[2]);
                return null;

            case -1545521604:
                result.setBoolean(((Sprite)args[0].getObject()).isFinished());
                return result;

            case -1538362817: RenderQueue.endMask(); return null;
            // The sprite must be a Module, or the cast throws ClassCastException.
            case -1508212279: result.setString(((Module)((Sprite)args[0].getObject())).getTemplate().getSkeleton().getAttachmentName()); return result;

            case -1478424481:
                // With two arguments the third Composite parameter defaults to true.
                result.setObject(new Composite(args[0].getString(), args[1].toInt(), true));
                return result;

            case -1478424480:
                result.setObject(new Composite(args[0].getString(), args[1].toInt(), args[2].isTrueBoolean()));
                return result;

            case -1454060139: result.setNumber(host.getContentSize()); return result;
            case -1393276954: result.setObject(new ObjQueue()); return result;

            case -1393179633:
                String webView1 = host.application.getViewData();
                if(webView1 == null) {
                    result.setNull();
                }else {
                    // Each newline becomes the two characters "/n", so "a\nb" is returned as
                    // "a/nb". Case 1941500487 turns "/n" and "/N" back into newlines.
                    webView1 = webView1.replaceAll("\n", "/n");
                    result.setString(webView1);
                }

                return result;

            case -1378018408:
                // Script units become pixels as value * scale + offset, so 120 with scale 2 and
                // offset 10 gives 250. The world point for depth args[2] is then written into the
                // list held by args[3].
                writeVector(Checksum.screenToWorld(
                        (args[0].toFloat() * host.getScaleX() + host.getOffsetX()),
                        (args[1].toFloat() * host.getScaleY() + host.getOffsetY()),
                        args[2].toFloat()), args[3].dereference());
                return null;

            // Returned as a decimal, so 2.1 gives 3.0 and -2.1 gives -2.0.
            case -1364170889: result.setDecimal((float)Math.ceil(args[0].toFloat())); return result;
            case -1358282018: host.application.hideInputView(); return null;
            case -1353679759: RenderQueue.setFrozen(false); return null;
            case -1350729770: ((Sprite)args[0].getObject()).setVisible(args[1].isTrueBoolean()); return null;

            case -1347213753:
                ((Matrix) args[0].getObject()).getScale(scratchVector);
                writeVector(scratchVector, args[1].dereference());
                return null;

            case -1320569657: SaveStorage.remove(args[0].getString()); return null;
            case -1233137423: result.setNumber(host.getGravityX()); return result;
            case -1233136462: result.setNumber(host.getGravityY()); return result;
            case -1233135501: result.setNumber(host.getGravityZ()); return result;

            case -1223786435:
                // resolveText reads host.getProperty, and a null lookup becomes script null.
                String s = resolveText(args[0].getString());

                if(s == null) {
                    result.setNull();
                } else {
                    result.setString(s);
                }

                return result;

            case -1220648455: host.setPointerEnabled(args[0].isTrueBoolean()); return null;
            case -1172673532: result.setObject(new HashMap(args[0].toInt())); return result;
            case -1163155950: host.initState(); return null;
            case -1142564935: AdaIO.deleteFile(args[0].getString()); return null;
            // The short form supplies a new ScriptValue(0) and 0 in place of the value and int
            // that the longer form reads from args[1] and args[2].
            case -1135134037: result.setObject(new TextLayout(args[0].getString(), new ScriptValue(0), 0, args[1].toInt(), args[2].toInt(), args[3].toInt())); return result;
            case -1135134035: result.setObject(new TextLayout(args[0].getString(), args[1], args[2].toInt(), args[3].toInt(), args[4].toInt(), args[5].toInt())); return result;
            case -1135134032: result.setObject(new TextLayout(args[0].getString(), args[1].getString(), args[2], args[3].toInt(), args[4].toInt(), args[5].toInt(), args[6].toInt(), args[7].toInt(), args[8].toInt())); return result;
            // The queue receives a new wrapper object, while result echoes the argument that was
            // appended.
            case -1134532119: ((ObjQueue)args[0].getObject()).appendFirst(new ScriptValue(args[1])); result.setValue(args[1]); return result;
            case -1129166098: result.setObject(((Button2)args[0].getObject()).getAnimation()); return result;
            case -1091333471: result.setBoolean(Checksum.saveContent(host.getContent(), args[0].getString())); return result;
            // The removed element is cast to ScriptValue and copied into result with setValue.
            case -1071332756: result.setValue((ScriptValue) ((ObjQueue) args[0].getObject()).removeLast()); return result;
            // The one-argument form passes null as the first texture name.
            case -1053396153: RenderQueue.drawTexturePair(null, args[0].getString()); return null;

            case -1053396152:
                RenderQueue.drawTexturePair(args[0].getString(),args[1].getString());
                return null;

            case -1053291089: result.setBoolean(((Sprite) args[0].getObject()).visible); return result;
            case -1004558794: host.application.showVideoView(args[0].getString(), args[1].isTrueBoolean()); return null;
            // Selects the nav mesh used by currentNavMesh and turns on applyScale, which does
            // nothing while this name is null.
            case -996236111: navMeshName= args[0].getString(); return null;
            case -991651026: result.setString(Checksum.toText(host.getContent())); return result;
            // This case and case -967483636 parse the current host content, as XML and JSON
            // respectively, and return the parsed value.
            case -988292331: result.setValue(Checksum.parseXml(host.getContent())); return result;
            case -986560608: result.setBoolean(Checksum.unzipContent(host.getContent(), args[0].getString())); return result;
            case -967483636: result.setValue(Checksum.parseJson(host.getContent())); return result;
            case -964105898: result.setNumber(runtime.index()); return result;
            case -950088683: result.setObject(new Particle(args[0].getString())); return result;
            case -937950537: result.setString(Checksum.urlEncode(args[0].getString())); return result;
            // The two last arguments are multiplied by 1000 before they reach host.connect, so 5
            // becomes 5000.
            case -933553187: host.connect(args[0].getString(), args[1].toInt(), args[2].toInt() * 1000, args[3].toInt() * 1000); return null;
            case -927566816: RenderQueue.setLayerTexture(args[0].getString()); return null;
            case -907729948: result.setNumber(((ObjQueue)args[0].getObject()).size()); return result;
            // Scaled by 100, so 3 becomes 300, the same factor collectDrawable applies to an
            // explicit to.
            case -903520643: ((Sprite)args[0].getObject()).setFrameTime(args[1].toInt() * 100); return null;

            case -897212306:
                // This is engine.Animation, not the imported drawable.Animation used by the
                // constructors above.
                RenderQueue.applyShaderParams(engine.Animation.getAnimation(args[0].getString()), args[1].toInt(), null);
                return null;

            case -894746414: result.setDecimal((float)Math.sqrt(args[0].toFloat())); return result;
            // host.receive writes directly into result, which is then returned.
            case -868971760: host.receive(result); return result;
            case -863633313: result.setBoolean(SaveStorage.save()); return result;
            case -831972148: RenderQueue.setClearColor(args[0].toInt(), args[1].toInt(), args[2].toInt()); return null;
            case -829945082: result.setBoolean(Space.isAvailable(args[0].getString())); return result;
            case -817699452: result.setBoolean(SceneStack.isRunning()); return result;
            case -816500179: result.setNumber(((Sprite)args[0].getObject()).getFrameIndex()); return result;
            case -816175512: host.application.hideWebView(); return null;
            // The search starts at args[2] and yields -1 when the text is absent.
            case -807672899: result.setNumber(args[0].getString().indexOf(args[1].getString(), args[2].toInt())); return result;
            case -804281613: result.setNumber(Checksum.getTimeMillis()); return result;

            case -788613009:
            // Any exception, including a failed decode, leaves result set by setNull() instead of
            // propagating.
            try {
                result.setString(new String(Checksum.decodeBase64(args[0].getString()), "UTF-8"));
            } catch (Exception e) {
                result.setNull();
            }
            return result;

            case -785566502: Button2.setDefaultAnimation(args[0].getString(), args[1].toInt()); return null;
            case -766026562: result.setDecimal((float)Math.floor(args[0].toFloat())); return result;
            // The flag is inverted, so passing true calls setSelected(false).
            case -764115704: ((Button2)args[0].getObject()).setSelected(!args[1].isTrueBoolean()); return null;
            // The cast to String selects the setTag overload that takes a String.
            case -754597138: RenderQueue.setTag((String)null); return null;
            case -754597137: RenderQueue.setTag(args[0].getString()); return null;
            case -749990975: ((HashMap)args[0].getObject()).clear(); return null;
            case -719616053: QuadBatch.setTextureName(args[0].getString()); return null;
            // Only records a push of pendingTarget; the push happens in flushPending.
            case -693133939: pendingTarget = args[0].getString(); pendingAction = 1; return null;
            // atan2 takes y first, so (1, 1) gives 45 degrees and (1, 0) gives 90.
            case -692565051: result.setDecimal((float)Math.toDegrees(Math.atan2(args[0].toFloat(), args[1].toFloat()))); return result;
            case -663360961: result.setValue(DataTable.loadItemSimple(args[0].toInt(), args[1].toInt(), args[2].isTrueBoolean())); return result;
            case -663360960: result.setValue(DataTable.loadItem(args[0].toInt(), args[1].toInt(), args[2].getArray(), args[3].isTrueBoolean())); return result;
            case -627392192: result.setBoolean(RenderQueue.isFrameStale()); return result;
            // collectDrawable sets result itself. The value is either tempList or null.
            case -603194355: collectDrawable(0, (Sprite) args[0].getObject(), -1, -1); return result;
            case -603194353: collectDrawable(0, (Sprite) args[0].getObject(), args[1].toInt(), args[2].toInt()); return result;

            case -597710097:
                // The true flag distinguishes these three cases from cases 1002926804 to
                // 1002926806, which pass false.
                shapeBuilder.applyTo((Composite) args[0].getObject(), true);
                result.setArray(shapeBuilder.toVector());
                return result;

            case -597710096:
                shapeBuilder.applyTo((Composite) args[0].getObject(), true);
                // The points are exported into the array the caller passed by reference instead of
                // being returned.
                shapeBuilder.exportTo(args[1].dereference().getArray());
                return result;

            case -597710095:
                // A getType() of 3 means the argument is read as a string. Any other value is cast
                // to Composite, and its resourceName is used instead.
                String compositeName = args[0].getType() == 3 ? args[0].getString() : ((Composite) args[0].getObject()).resourceName;
                shapeBuilder.applyNamed(compositeName, args[1].toInt(), args[2].toInt(), true);
                result.setArray(shapeBuilder.toVector());
                return result;

            case -591774235: ((Sprite)args[0].getObject()).setSpeed(args[1].toInt()); return null;

            case -566007786:
                // The pixel result is mapped back to script units as (pixel - offset) / scale, so
                // 250 with offset 10 and scale 2 gives 120. Unlike the pointer cases, no rounding
                // is applied.
                Vector3 vec0 = Checksum.worldToScreen(args[0].toFloat(), args[1].toFloat());
                vec0.x = (vec0.x - host.getOffsetX()) / host.getScaleX();
                vec0.y = (vec0.y - host.getOffsetY()) / host.getScaleY();
                writeVector(vec0, args[2].dereference());
                return null;

            case -546811362:((Sprite)args[0].getObject()).setDedupEnabled(args[1].isTrueBoolean()); return null;
            case -463879139: result.setBoolean(currentNavMesh().containsPoint(args[0].toFloat(), args[1].toFloat())); return result;
            // String.replace swaps every literal occurrence and does not treat the pattern as a
            // regex.
            case -455417496: result.setString(args[0].getString().replace(args[1].getString(), args[2].getString())); return result;

            case -453520786:
                // getTranslation fills scratchVector and returns it, so the return value goes
                // straight into writeVector.
                writeVector(((Matrix) args[0].getObject()).getTranslation(scratchVector), args[1].dereference());
                return null;

            case -381918848:
                RenderQueue.drawRect(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat(), false);
                return null;

            case -371987545:
                ((Matrix) args[0].getObject()).getRotation(scratchVector);
                // The rotation is converted in place from radians to degrees before it is copied
                // out.
                toDegrees(scratchVector);
                writeVector(scratchVector, args[1].dereference());
                return null;

            case -371755118: RenderQueue.popColorMul(); return null;
            case -371755117: RenderQueue.pushColorMul(args[0].toInt(),-1f); return null;
            // Only the first channel is clamped at 0, so -5 becomes 0 while the other two pass
            // unchanged.
            case -371755115: RenderQueue.pushColorMulRgb(Math.max(0, args[0].toInt()), args[1].toInt(), args[2].toInt(), -1f); return null;

            case -358740872:
                // Y is flipped only when not already nested, and nesting is then set. Repeated
                // calls therefore flip once until case -1753784462 clears the nesting.
                if (!RenderQueue.isNested()) {
                    RenderQueue.scaleView(1f, -1f, 1f);
                }
                RenderQueue.updateNesting(true);
                return null;

            // Gives the index of the top scene, so a stack with one scene yields 0 and an empty
            // stack yields -1.
            case -352744685: result.setNumber(SceneStack.size() - 1); return result;
            case -327193223: result.setNumber(runtime.repeatCount()); return result;
            case -318620366: host.openHttp(args[0].getString()); return null;
            // The sprite must be a Module for the cast to succeed.
            case -317972871: ((Module)((Sprite)args[0].getObject())).setTiming(args[1].toInt(), args[2].toInt(), args[3].toInt(), args[4].toFloat()); return null;
            // The short form puts both z values at 0.
            case -299064051: RenderQueue.drawQuad(args[0].toFloat(), args[1].toFloat(), 0.0F, args[2].toFloat(), args[3].toFloat(), 0.0F); return null;
            case -299064049: RenderQueue.drawQuad(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat(), args[4].toFloat(), args[5].toFloat()); return null;
            case -277064392: RenderQueue.clearMask(); return null;

            case -247726135: result.setNumber(DataTable.getItemCount(args[0].toInt())); return result;
            case -211015951: MusicPlayer.unload(args[0].toInt()); return null;
            case -210896415: host.exit(); return null;
            case -186568267: ((TextLayout)args[0].getObject()).setActions(args[1], args[2].getString(), null); return null;
            case -186568266: ((TextLayout)args[0].getObject()).setActions(args[1], args[2].getString(), args[3].getString()); return null;
            case -185436287: result.setObject(new Button2(args[0].getString(), args[1].toInt())); return result;
            case -185436286: result.setObject(new Button2(args[0].toInt(), args[1].toInt(), args[2].toInt())); return result;

            case -139670538:
                writeVector(Checksum.screenToWorld(
                        (args[0].toFloat() * host.getScaleX() + host.getOffsetX()),
                        (args[1].toFloat() * host.getScaleY() + host.getOffsetY())),
                        args[2].dereference());
                return null;

            case -136516174: result.setObject(new Image(args[0].getString(), args[1].toInt())); return result;
            case -73412604: RenderQueue.drawText(args[0].getString(), args[0].toInt(), 0.0F, 0.0F, args[1].toInt()); return null;
            case -73412602: RenderQueue.drawText(args[0].getString(), args[0].toInt(), args[1].toFloat(), args[2].toFloat(), args[3].toInt()); return null;

            case -73287853: result.setObject(new ScriptFunction(args[0].getString(), new ScriptValue(args[1]), args[2].getString())); return result;

            case -61787980: collectDrawable(1, (Sprite) args[0].getObject(), -1, -1); return result;
            case -61787978: collectDrawable(1, (Sprite) args[0].getObject(), args[1].toInt(), args[2].toInt()); return result;
            case -41466732: RenderQueue.setTextStyle(args[0].toInt(), args[1].toInt(), 0, args[2].isTrueBoolean(), 2); return null;
            case -41466731: RenderQueue.setTextStyle(args[0].toInt(), args[1].toInt(), args[2].toInt(), args[3].isTrueBoolean(), 3); return null;
            // The one-argument form rotates about the z axis (0, 0, 1).
            case -40305075: RenderQueue.rotateView(args[0].toFloat(), 0.0F, 0.0F, 1.0F); return null;
            case -40305072: RenderQueue.rotateView(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat()); return null;
            case -9374001: host.application.hideVideoView(); return null;

            case 1437106:
                // The path ends at the raw primary pointer position in pixels, which is not
                // converted to script units. fillHitPoints writes into the list in args[2], and
                // its return value becomes the result.
                currentNavMesh().findPath(args[0].toFloat(), args[1].toFloat(), PointerState.getPrimaryX(), PointerState.getPrimaryY());
                result.setNumber(NavMesh.fillHitPoints(args[2].dereference()));
                return result;

            case 1437109:
                currentNavMesh().findPathAt(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat(), args[4].isTrueBoolean());
                result.setNumber(NavMesh.fillHitPoints(args[5].dereference()));
                return result;

            case 4208094:
                RenderQueue.drawLayer((RenderQueue.RenderLayer) args[0].getObject());
                // After the layer is drawn, its source texture is drawn by name at 0, 0 with sizes
                // of -1.
                RenderQueue.drawTextureRegion(((RenderQueue.RenderLayer)args[0].getObject()).sourceTexture.getName(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;

            case 4208097:
                RenderQueue.drawLayer((RenderQueue.RenderLayer) args[0].getObject());
                RenderQueue.drawTextureRegion(((RenderQueue.RenderLayer)args[0].getObject()).sourceTexture.getName(), args[1].toFloat(), args[2].toFloat(), args[3].toInt(), 0, 0, -1, -1);
                return null;

            case 38055557: result.setBoolean(host.send(args[0].toInt(), args[1])); return result;
            case 70773923: RenderQueue.popMatrix(); return null;

            case 81078048:
                // markFrame runs before the draw. isFinished is read after the draw, so it
                // reflects the frame just drawn.
                RenderQueue.markFrame();
                Sprite sprite3 = (Sprite) args[0].getObject();
                sprite3.draw(0.0F, 0.0F, 0.0F);
                result.setBoolean(sprite3.isFinished());
                return result;

            case 81078050:
                RenderQueue.markFrame();
                Sprite sprite4 = (Sprite) args[0].getObject();
                sprite4.draw(args[1].toFloat(), args[2].toFloat(), 0.0F);
                result.setBoolean(sprite4.isFinished());
                return result;

            case 81078051:
                RenderQueue.markFrame();
                Sprite sprite5 = (Sprite) args[0].getObject();
                sprite5.draw(args[1].toFloat(), args[2].toFloat(), args[3].toFloat());
                result.setBoolean(sprite5.isFinished());
                return result;

            // The input is in degrees, so 60 gives 0.5. The sin and tan cases below convert the
            // same way.
            case 94848889: result.setDecimal((float)Math.cos(Math.toRadians(args[0].toFloat()))); return result;
            case 97649242: result.setNumber(host.getFrameDelay()); return result;
            case 103696816: result.setString(Checksum.md5(args[0].getString())); return result;
            case 106858507: result.setDecimal((float)Math.pow(args[0].toFloat(), args[1].toFloat())); return result;
            case 109441674: result.setDecimal((float)Math.sin(Math.toRadians(args[0].toFloat()))); return result;
            case 110126867: result.setDecimal((float)Math.tan(Math.toRadians(args[0].toFloat()))); return result;
            // The zero-argument form passes 0, 0 and -1 for both sizes.
            case 123695619: RenderQueue.drawMaskRect(0.0F, 0.0F, -1F, -1F); return null;
            case 123695623: RenderQueue.drawMaskRect(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat()); return null;
            case 142479327: SaveStorage.put(args[0].getString(), args[1]); return null;
            case 153060575: result.setBoolean(SaveStorage.open(args[0].getString())); return result;
            case 157235680: host.setHttpRequest(args[0].getString(), false); return null;
            case 186000466: Checksum.restoreRandom(args[0].toInt()); return null;

            case 188061737:
                ObjVector sortList = args[0].getArray();
                // Sorts the whole list in place. Each comparison calls the script function named
                // by args[1] through invoke.
                sortList.mergeSort(0, sortList.size(), sortComparator.withKey(args[1].getString()));
                return null;

            case 207089077: result.setNumber(Checksum.getTimeSeconds()); return result;

            case 209417399:
                Font.configure(args[0].toInt(), args[1].getString(), args[2].toInt(), args[3].toFloat());
                return null;

            case 212506436:
                // These two-argument and three-argument forms pass 0 and 1 as the last
                // setTextStyle value, where the boolean forms above pass 2 and 3.
                RenderQueue.setTextStyle(args[0].toInt(), args[1].toInt(), 0, false, 0);
                return null;

            case 212506437:
                RenderQueue.setTextStyle(args[0].toInt(), args[1].toInt(), args[2].toInt(), false, 1);
                return null;

            case 233290482: RenderQueue.setDrawOrder(0); return null;
            case 233290483: RenderQueue.setDrawOrder(args[0].toInt()); return null;
            case 260900758: result.setNumber(((TextLayout)args[0].getObject()).getLineCount()); return result;
            case 263664210: AdaIO.clearDirectory(args[0].getString()); return null;
            // The count is scaled by 0.010001 and truncated, so 300 gives 3, 299 gives 2 and 350
            // gives 3.
            case 271926859: result.setNumber((int)(((Sprite)args[0].getObject()).getFrameCount() * 0.010001F)); return result;
            // setReference receives the stored ScriptValue itself, while case 1268465838 passes
            // the same lookup to setValue.
            case 332935866: result.setReference((ScriptValue) ((HashMap)args[0].getObject()).get(args[1])); return result;
            case 346469694: result.setValue((ScriptValue) ((ObjQueue)args[0].getObject()).removeFirst()); return result;
            case 351795863:
                    try {
                        result.setString(Checksum.encodeBase64(args[0].getString().getBytes("UTF-8"), false));
                    } catch (Exception e) {
                        result.setNull();
                    }
                    return result;

            case 357096402: result.setValue(SaveStorage.get(args[0].getString())); return result;
            case 376774597:
                ShaderParams cmd = RenderQueue.nextCommand();
                // The command is filled field by field after nextCommand and is handed back
                // through queueCommand. kind 50 and the target name are fixed for the nine-panel
                // draw.
                cmd.kind = 50;
                cmd.target = "drawNinePanel";
                // When args[0].getType() is 4, the argument is cast to Image and its getAsset() is
                // used. Otherwise args[0] is read as a name for SpriteSheet.loadSheet.
                cmd.data = args[0].getType() == 4 ? ((Image)args[0].getObject()).getAsset() : SpriteSheet.loadSheet(args[0].getString());
                cmd.x = args[1].toFloat();
                cmd.y = args[2].toFloat();
                cmd.func = args[3].toInt();
                cmd.ref = args[4].toInt();
                cmd.mask = args[5].toInt();
                // Records whether the current layer is depth sorted at the moment of queueing.
                cmd.flag = RenderQueue.isLayerDepthSorted();
                RenderQueue.queueCommand(cmd);
                return null;

            case 378410111: result.setNumber(host.getReceiveSize()); return result;
            case 378902920: RenderQueue.drawDrawables(args[0].getArray(), false); return null;
            // A press is reported only while the runtime is blocking; otherwise the result is 0.
            case 398655557: result.setNumber(getRuntime().isBlocking() ? PointerState.getPrimaryPress() : 0); return result;

            case 435400011:
                // This is the inverse of the pointer mapping above. For example, 120 with
                // host.getScaleX() 2 and host.getOffsetX() 10 becomes 250, and the cast truncates toward zero.
                int x1 = (int)(args[0].toInt() * host.getScaleX() + host.getOffsetX());
                int y1 = (int)(args[1].toInt() * host.getScaleY() + host.getOffsetY());
                currentNavMesh().snapPoint(x1, y1);
                result.setNumber(NavMesh.fillHitPoints(args[2].dereference()));
                return result;

            case 435400012:
                int x2 = (int)(args[0].toInt() * host.getScaleX() + host.getOffsetX());
                int y2 = (int)(args[1].toInt() * host.getScaleY() + host.getOffsetY());
                // castRay is called on NavMesh itself, not on currentNavMesh(), with the converted
                // pixel point.
                NavMesh.castRay(x2, y2, args[2].toFloat());
                result.setNumber(NavMesh.fillHitPoints(args[3].dereference()));
                return result;

            // The four values are passed unconverted, unlike the snap and ray cases above.
            case 435400013: currentNavMesh().slideAlong(args[0].toFloat(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat());
                result.setNumber(NavMesh.fillHitPoints(args[4].dereference()));
                return result;

            case 484543176: result.setBoolean(SaveStorage.load()); return result;
            case 500790796:
                // Measures with the font selected by RenderQueue.getFontId(), reading args[0] both
                // as text and as an int.
                result.setDecimal(Font.getFont(RenderQueue.getFontId()).measure(args[0].getString(), args[0].toInt(), args[1].toInt(), true));
                return result;

            case 553317626: pendingAction = 3; return null;
            case 578089085:
                // Scales and rounds up to an even number. For example, 101 with host.getScaleX() 1.5 gives
                // 151.5, which truncates to 151, and ceil(75.5)*2 then gives 152.
                int x4 = (int)Math.ceil((int)(args[1].toInt() * host.getScaleX()) / 2.0) * 2;
                int y4 = (int)Math.ceil((int)(args[2].toInt() * host.getScaleY()) / 2.0) * 2;
                // The new Space is not stored anywhere by this method.
                new Space(args[0].getString(), x4, y4, args[3].toInt(), args[4].toInt(), false);
                return null;

            case 578089086:
                int x3;
                int y3;

                // When args[5] is true, the sizes are used as given; otherwise they are scaled and
                // rounded up to an even number like the case above.
                if(!args[5].isTrueBoolean()) {
                    x3 = (int)Math.ceil((int)(args[1].toInt() * host.getScaleX()) / 2.0) * 2;
                    y3 = (int)Math.ceil((int)(args[2].toInt() * host.getScaleY()) / 2.0) * 2;
                } else {
                    x3 = args[1].toInt();
                    y3 = args[2].toInt();
                }

                new Space(args[0].getString(), x3, y3, args[3].toInt(), args[4].toInt(), args[5].isTrueBoolean());
                return null;

            case 620836352:
                try {
                    // The base64 text is decoded, ciphered with the UTF-8 bytes of the key and
                    // read as UTF-8. Any failure makes the result null. Case 1613773016 applies
                    // the steps in the opposite order.
                    result.setString(new String(Checksum.cipher(Checksum.decodeBase64(args[0].getString()), args[1].getString().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;

            case 631155827: SceneStack.pushScene(host, args[0].getString(), args[1].isTrueBoolean(), args[2].isTrueBoolean()); return null;
            case 631358838: ((ObjQueue)args[0].getObject()).clear(); return null;
            case 645343958:
                HashMap entries = (HashMap)args[0].getObject();
                ScriptValue stored = ((ScriptValue) entries.get(args[1]));
                // Add a new entry for a missing key, otherwise update the stored value.
                if(stored == null) {
                    // New ScriptValue objects are made for both key and value, so the map entries
                    // are distinct objects from the argument slots.
                    entries.put(new ScriptValue(args[1]), new ScriptValue(args[2]));
                } else {
                    stored.setValue(args[2]);
                }
                return null;
            // Uses the raw primary pointer pixels. The next form converts script coordinates to
            // pixels first.
            case 672778114: result.setValue(CollisionShape.findNearest(RenderQueue.getLayerId(), PointerState.getPrimaryX(), PointerState.getPrimaryY())); return result;
            case 672778116:
                int caX = (int)(args[0].toInt() * host.getScaleX() + host.getOffsetX());
                int caY = (int)(args[1].toInt() * host.getScaleY() + host.getOffsetY());
                result.setValue(CollisionShape.findNearest(RenderQueue.getLayerId(), caX, caY));
                return result;

            case 681844558: result.setBoolean(openUrl(args[0].getString())); return result;

            case 715737934:
                // Yields 0 unless vm.canRun() is true and Button2.getActive() is null.
                if (vm.canRun() && Button2.getActive() == null) {
                    result.setNumber(PointerState.getPrimaryPress());
                } else {
                    result.setNumber(0);
                }

                return result;

            case 715737935:
                if (vm.canRun() && Button2.getActive() == null) {
                    // Same gate as the case above, for the pointer index in args[0].
                    result.setNumber(PointerState.getPressState(args[0].toInt()));
                } else {
                    result.setNumber(0);
                }

                return result;

            case 800425561: ((HashMap)args[0].getObject()).remove(args[1]); return null;
            case 815830021: result.setBoolean(AdaIO.resourceIsExist(args[0].getString())); return result;
            case 846228218: host.setHttpRequest(args[0].getString(), true); return null;
            // Only records a replace; flushPending performs it.
            case 849995957: pendingTarget = args[0].getString(); pendingAction = 2; return null;
            case 867433675: Settings.setColor(args[0].toInt(), args[1].toInt()); return null;
            case 881070873: ShaderManager.loadDefinitions(args[0].toInt()); return null;
            case 893353273: result.setNumber(((HashMap)args[0].getObject()).size()); return result;
            // Same 0.010001 scaling and truncation as case 271926859, applied to the current
            // frame.
            case 927922184: result.setNumber((int)(((Sprite)args[0].getObject()).getCurrentFrame() * 0.010001F)); return result;
            case 972112772: RenderQueue.drawToScreen(null); return null;
            case 972112773: RenderQueue.drawToScreen(args[0].getString()); return null;

            case 992586870:
                // The 3D form, converted back to script units in the same way as case -566007786.
                Vector3 vec1 = Checksum.worldToScreen(args[0].toFloat(), args[1].toFloat(), args[2].toFloat());
                vec1.x = (vec1.x - host.getOffsetX()) / host.getScaleX();
                vec1.y = (vec1.y - host.getOffsetY()) / host.getScaleY();
                writeVector(vec1, args[3].dereference());
                return null;

            case 1002926804: shapeBuilder.applyTo((Composite) args[0].getObject(), false); result.setArray(shapeBuilder.toVector()); return result;
            // Same as case -597710096 but with false, and this one returns null.
            case 1002926805: shapeBuilder.applyTo((Composite) args[0].getObject(), false); shapeBuilder.exportTo(args[1].dereference().getArray()); return null;
            case 1002926806:
                String compositeName0 = args[0].getType() == 3 ? args[0].getString() : ((Composite) args[0].getObject()).resourceName;
                shapeBuilder.applyNamed(compositeName0, args[1].toInt(), args[2].toInt(), false);
                result.setArray(shapeBuilder.toVector());
                return result;

            case 1052606391:
                RenderQueue.markFrame();
                ((Sprite)args[0].getObject()).draw(0.0F, 0.0F, 0.0F);
                return null;

            case 1052606393:
                RenderQueue.markFrame();
                ((Sprite)args[0].getObject()).draw(args[1].toFloat(), args[2].toFloat(), 0.0F);
                return null;

            case 1052606394:
                RenderQueue.markFrame();
                ((Sprite)args[0].getObject()).draw(args[1].toFloat(), args[2].toFloat(), args[3].toFloat());
                return null;

            case 1053982825:
                Image img2 = (Image) args[0].getObject();
                // The one-argument form uses the image's own frame, while the next case takes the
                // frame from args[1].
                RenderQueue.drawEffect(img2.getAsset(), img2.frame);
                return null;

            case 1053982826: RenderQueue.drawEffect(((Image)args[0].getObject()).getAsset(), args[1].toInt()); return null;

            case 1053982827:
                Image img3 = (Image) args[0].getObject();
                img3.getAsset().drawAt(img3.frame, args[1].toFloat(), args[2].toFloat());
                return null;

            case 1053982828: ((Image)args[0].getObject()).getAsset().drawAt(args[1].toInt(), args[2].toFloat(), args[3].toFloat()); return null;
            // Mirrors case -1134532119 at the other end of the queue.
            case 1097650307: ((ObjQueue)args[0].getObject()).appendLast(new ScriptValue(args[1])); result.setValue(args[1]); return result;
            case 1101712892: ((Sprite)args[0].getObject()).reset(); return null;
            case 1101712894: ((Sprite)args[0].getObject()).initTransform(args[1].toInt(), args[2]); return null;
            case 1129963338: result.setArray(((Animation)((Sprite)args[0].getObject())).getFrames()); return result;

            case 1158881378:
                Font.create(args[0].toInt(), args[1].toInt(), args[2].toInt(), args[3].toInt(), args[4].toFloat(), args[5].toFloat());
                return null;

            case 1176175183: MusicPlayer.getOrCreate(args[0].toInt(), args[1].toInt()); return null;
            case 1218259637: host.requestScreenshot(args[0].toInt(), args[1].toInt()); return null;
            // The frame rectangle size is truncated to an int. The next three cases read height or
            // width for either the image's frame or args[1].
            case 1218276405: result.setNumber((int)((Image)args[0].getObject()).getAsset().getFrameRectHeight(((Image)args[0].getObject()).frame)); return result;
            case 1218276406: result.setNumber((int)((Image)args[0].getObject()).getAsset().getFrameRectHeight(args[1].toInt())); return result;
            case 1218290820: result.setNumber((int)((Image)args[0].getObject()).getAsset().getFrameRectWidth(((Image)args[0].getObject()).frame)); return result;
            case 1218290821: result.setNumber((int)((Image)args[0].getObject()).getAsset().getFrameRectWidth(args[1].toInt())); return result;
            case 1239390427: result.setNumber(runtime.limit()); return result;

            // Pops what case -2126254274 pushed.
            case 1265734566: RenderQueue.popMaskId(); return null;
            case 1268465838: result.setValue((ScriptValue) ((HashMap)args[0].getObject()).get(args[1])); return result;
            case 1270916942: result.setString(((Sprite)args[0].getObject()).resourceName); return result;
            case 1272979824: RenderQueue.enterBillboard(args[0].isTrueBoolean(), args[1].isTrueBoolean()); return null;
            case 1336651773: runtime.setBlocking(args[0].isTrueBoolean()); return null;
            // Math.round rounds half up before the float cast, so 2.5 gives 3.0 and -2.5 gives
            // -2.0.
            case 1385468352: result.setDecimal((float)Math.round(args[0].toFloat())); return result;

            case 1388460608:
                result.setNumber(setBits(args[0].toInt(), args[1].toInt(), args[2].toInt(), args[3].toInt()));
                return result;

            case 1391678658: RenderQueue.drawLayer((RenderQueue.RenderLayer) args[0].getObject()); return null;
            // This is engine.Composite, not the imported drawable.Composite.
            case 1412580017: RenderQueue.applyPostProcess(engine.Composite.acquire(args[0].getString()), args[1].toInt(), null); return null;

            case 1424853332:
                // The one-argument form draws at 0, 0 with region sizes of -1.
                RenderQueue.drawTextureRegion(args[0].getString(), 0.0F, 0.0F, 0, 0, 0, -1, -1);
                return null;

            case 1424853335:
                RenderQueue.drawTextureRegion(args[0].getString(), args[1].toFloat(), args[2].toFloat(), args[3].toInt(), 0, 0, -1, -1);
                return null;

            case 1424853338:
                // These offsets and sizes are only scaled by host.getScaleX() and host.getScaleY().
                // They do not add the offsets the way the point conversions do.
                int dx = (int)(args[3].toInt() * host.getScaleX());
                int dy = (int)(args[4].toInt() * host.getScaleY());
                int dw = (int)(args[5].toInt() * host.getScaleX());
                int dh = (int)(args[6].toInt() * host.getScaleY());

                RenderQueue.drawTextureRegion(args[0].getString(), args[1].toFloat(), args[2].toFloat(), 0, dx, dy, dw, dh);
                return null;

            case 1428011569:
                QuadBatch.setShaderName(args[0].getString());
                return null;

            // The pattern matches a literal dollar and the replacement inserts two, so "a$b"
            // becomes "a$$b".
            case 1436411180: result.setString(args[0].getString().replaceAll("\\$", "\\$\\$")); return result;
            case 1442756237: SaveStorage.deleteFile(); return null;
            case 1475611892: ((TextLayout)args[0].getObject()).render(args[1].toInt(), args[2].toInt(), args[3].toFloat(), args[4].toFloat()); return null;
            case 1475640296: result.setString(SceneStack.keyOf(args[0].toInt())); return result;
            case 1532187899: result.setObject(new Module(args[0].getString(), -1)); return result;
            case 1532187900: result.setObject(new Module(args[0].getString(), args[1].toInt())); return result;
            case 1534176955: Checksum.saveRandom(args[0].toInt()); return null;
            // Integer division by 1048576 truncates, so 5242880 gives 5.
            case 1539951093: result.setNumber((int)(AdaIO.getFreeSpace() / 1048576)); return result;
            case 1550934983: RenderQueue.setDepthTest(args[0].toInt()); return null;
            case 1562633074: MusicPlayer.setMusicVolume(args[0].toInt()); return null;
            // Zeroing savedTrack stops flushPending from restarting the stopped track.
            case 1601973143: MusicPlayer.stopMusic(); savedTrack = 0; return null;

            case 1613773016:
                try {
                    // Ciphers the UTF-8 text with the UTF-8 key and then base64-encodes it. Any
                    // exception makes the result null.
                    result.setString(Checksum.encodeBase64(Checksum.cipher(args[0].getString().getBytes("UTF-8"), args[1].getString().getBytes("UTF-8")), false));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;

            case 1626490461:
                // The pointer is only injected while runtime.isBlocking() holds. The coordinates use the
                // same script-to-pixel mapping as case 435400011.
                if(getRuntime().isBlocking()) {
                    PointerState.record(0,
                            Math.round((args[0].toInt() * host.getScaleX() + host.getOffsetX())),
                            Math.round((args[1].toInt() * host.getScaleY() + host.getOffsetY())),
                            args[2].toInt());
                    PointerState.update();
                }
                return null;

            case 1647024290:
                Sprite sprite0 = (Sprite) args[0].getObject();
                // The frame is set first and the sprite's frame count is returned.
                sprite0.setFrameIndex(args[1].toInt());
                result.setNumber(sprite0.getFrameCount());
                return result;

            case 1655149287:
                if (RenderQueue.isLayerDepthSorted()) {
                    // In a depth-sorted layer the model-view matrix is brought back to script
                    // units. Otherwise the combined matrix is copied unchanged.
                    matrixBuffer.fromMatrix(RenderQueue.getModelViewMatrix());
                    // The matrix is scaled by 1/host.getScaleX() and 1/host.getScaleY(), and the
                    // translation is scaled as well. For example, m03 of 100 with scale 2 becomes 50.
                    float invScaleX = 1.0f / host.getScaleX();
                    float invScaleY = 1.0f / host.getScaleY();
                    matrixBuffer.scale(invScaleX, invScaleY, 1.0f);
                    matrixBuffer.m03 *= invScaleX;
                    matrixBuffer.m13 *= invScaleY;
                } else {
                    matrixBuffer.fromMatrix(RenderQueue.getCombinedMatrix());
                }

                // The same matrixBuffer instance is returned on every call.
                result.setObject(matrixBuffer);
                return result;

            case 1655671480:
                Sprite sprite1 = (Sprite) args[0].getObject();
                ((Module) sprite1).switchTo(args[1].toInt(), args[2].toInt());
                result.setNumber(sprite1.getFrameCount());
                return result;

            case 1663939676: RenderQueue.setFontId(0); return null;
            case 1663939677: RenderQueue.setFontId(args[0].toInt()); return null;
            case 1674175823: result.setValue(((Sprite) args[0].getObject()).data); return result;
            case 1676194886: RenderQueue.setBlendMode(args[0].toInt()); return null;
            case 1681701536: MusicPlayer.setSfxVolume(args[0].toInt()); return null;
            case 1704062009: host.resetConnection(); return null;
            case 1714749573: MusicPlayer.stopSounds(); return null;
            case 1761278761: RenderQueue.drawRectTiled(args[0].toFloat(), args[1].toFloat(), args[2].toInt(), args[3].toInt(), args[4].toInt(), true); return null;
            case 1774395399: result.setArray(dateParts(args[0].toInt())); return result;
            case 1799861557: RenderQueue.updateBatchRect(args[0].toInt(), args[1].toFloat(), args[2].toFloat(), args[3].toFloat(), args[4].toFloat()); return null;

            case 1828991431:
                result.setObject(new Image(args[0].getString(), args[1].isTrueBoolean(), args[2].toFloat(), args[3].toInt()));
                return result;

            case 1836977352: RenderQueue.renderShadowMap(args[0].getString(), args[1]); return null;
            case 1852888134: result.setValue(CollisionShape.getResults()); return result;
            // Sounds play only while the runtime is blocking.
            case 1878694584: if (runtime.isBlocking()) { MusicPlayer.playSound(args[0].toInt()); } return null;

            case 1882134131:
                    // Patch use is set first, and ScriptVm.clearCache runs only when it is being
                    // turned on.
                    AdaIO.usePatch(args[0].isTrueBoolean());

                    if(args[0].isTrueBoolean()) {
                        ScriptVm.clearCache();
                    }

                    return null;
            case 1910893181:RenderQueue.scaleView(args[0].toFloat(), args[1].toFloat(), 1.0F); return null;
            case 1910893182:RenderQueue.scaleView(args[0].toFloat(), args[1].toFloat(), args[2].toFloat()); return null;
            case 1928320780: result.setArray(RenderQueue.getCamera().toVector()); return result;
            // The pointer is reset only while the runtime is blocking, the same gate as case
            // 1626490461.
            case 1931033070: if (getRuntime().isBlocking()) { PointerState.reset(); } return null;
            case 1937226257: host.setFrameSkip(args[0].toInt()); return null;
            case 1941500487:
                // Both "/N" and "/n" become newlines, so "Line/NTwo" is shown on two lines.
                host.application.showInputView(args[0].getString().replaceAll("/N|/n", "\n"),
                    args[1].getString(), args[2].toInt(), args[3].toInt());
                return null;
            case 1948522691: result.setNumber(MusicPlayer.getCurrentTrackId()); return result;
            case 1949573067: result.setNumber(getBits(args[0].toInt(), args[1].toInt(), args[2].toInt())); return result;
            case 1953239602: RenderQueue.setLayerDirty(true); return null;
            case 1969938922: RenderQueue.drawRectTiled(args[0].toFloat(), args[1].toFloat(), args[2].toInt(), args[3].toInt(), args[4].toInt(), false); return null;
            case 1990482382: RenderQueue.exitBillboard(); return null;
            case 2006572433: host.closeHttp(); return null;
            // The zero-argument form sets a limit of 100.
            case 2013521639: runtime.setLimit(100); return null;
            case 2013521640: runtime.setLimit(args[0].toInt()); return null;
            case 2036994156: RenderQueue.pushMatrix(); return null;
            case 2039140921: host.downloadHttp(); return null;

            case 2046125781:
                HashMap hashMap = (HashMap) args[0].getObject();
                // A true second argument gives the script a fresh list it can keep. False reuses
                // sharedList, whose contents the next such call replaces.
                ObjVector valueList = args[1].isTrueBoolean() ? new ObjVector() : sharedList;
                valueList.clear();
                HashMap.Iterator iter = hashMap.values();

                while (iter.hasNext()) {
                    valueList.append(iter.next());
                }

                result.setArray(valueList);
                return result;

            case 2049129723: ((Sprite)args[0].getObject()).setData(null, args[1].getString()); return null;
            // The one-argument form passes null as the data value.
            case 2049129724: ((Sprite)args[0].getObject()).setData(new ScriptValue(args[1]), args[2].getString()); return null;
            case 2049996991: ((Animation)((Sprite)args[0].getObject())).setFrames(args[1].getType() == 0 ? null : args[1].getArray()); return null;
            case 2065786573: RenderQueue.popColorMul(); return null;
            // Only the float value is clamped at 0, and the int channel is passed as -1.
            case 2065786574: RenderQueue.pushColorMul(-1,Math.max(0, args[0].toFloat())); return null;
            case 2068266794: result.setNumber(((TextLayout)args[0].getObject()).getTotalHeight()); return result;
            case 2068281209: result.setNumber(((TextLayout)args[0].getObject()).getWidth()); return result;
            case 2136331246: runtime.setRepeat(args[0].toInt()); return null;
            case 2138860629: result.setObject(RenderQueue.pushLayer(args[0].getString(), null)); return result;
            // The one-argument form passes null in place of args[1].
            case 2138860630: result.setObject(RenderQueue.pushLayer(args[0].getString(), args[1])); return result;
        }

        // The application handler writes into result. A false return means no handler knew the
        // name, and the exception carries that name.
        if(!host.application.invokeFunction(cmdName, args, result)) {
            throw new EngineException("Invalid function :" + cmdName);
        }

        return result;
    }

    // Reads the bits selected by the mask shifted to the given position.
    private int getBits(int position, int bit, int bitSize) {
        // With position 176 (1011 0000), bit 4 and bitSize 15, the mask is 240 and the result is
        // 11. The shift is arithmetic, so a mask that reaches bit 31 extends the sign.
        return (position & (bitSize << bit)) >> bit;
    }

    /**
     * Clears the field selected by bitSize << bit and ORs in value << bit. With 176, 4, 15 and 5
     * this gives 80, and getBits(80, 4, 15) returns 5. value is not masked by bitSize, so a value
     * wider than the field sets bits above it, for example 20 shifted by 4 adds 320.
     */
    private int setBits(int position, int bit, int bitSize, int value) {
        return (position & ~(bitSize << bit)) | (value << bit);
    }

    /**
     * seconds is the time since the epoch, and multiplying by 1000L widens to long before the product, so
     * the millisecond value does not overflow int. Fields come from the default time zone. The
     * list holds year, month 1..12 (Calendar months start at 0), day, hour 0..23, minute and
     * second.
     */
    private ObjVector dateParts(int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(seconds * 1000L));
        // A new list is built on each call, unlike the shared buffers.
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
     * isSlice selects getFrameData or getFrameDataScaled, and any other value yields a null result
     * and no list. A negative from or to falls back to sprite.frameIndex or sprite.frameTime. A given to is multiplied by
     * 100 while from is passed unchanged, so to 3 becomes 300. The list is the shared tempList, so
     * each call overwrites the previous result.
     */
    private void collectDrawable(int isSlice, Sprite sprite, int from, int to) {
        // Callers read the list back through result, so a script holding an earlier array sees its
        // contents replaced.
        ObjVector list = tempList;
        list.clear();

        Drawable frameData;

        switch (isSlice) {
            case 0:
                frameData = sprite.getFrameData(from < 0 ? sprite.frameIndex : from, to < 0 ? sprite.frameTime : to * 100);
                break;
            case 1:
                // The third argument is true only when an explicit to was passed.
                frameData = sprite.getFrameDataScaled(from < 0 ? sprite.frameIndex : from, to < 0 ? sprite.frameTime : to * 100, to >= 0);
                break;
            default:
                result.setNull();
                return;
        }

        // A drawable whose size() is not positive produces no list.
        if (frameData.size() > 0) {
            // appendValues copies the drawable's values into tempList before it is stored in
            // result.
            Checksum.appendValues(frameData, list);
            result.setArray(list);
        } else {
            result.setNull();
        }
    }

    /**
     * Converts radians to degrees in place by multiplying each component by 180/pi, so pi/2
     * becomes 90.
     */
    private void toDegrees(Vector3 value) {
        value.x *= 57.29578f;
        value.y *= 57.29578f;
        value.z *= 57.29578f;
    }

    /**
     * The target list is padded to three entries, so an empty list gains three. A longer list
     * keeps its extra entries. Each of x, y and z is stored as a decimal.
     */
    private void writeVector(Vector3 vec, ScriptValue value) {
        ObjVector list = value.getArray();

        // Without the padding, get(0) to get(2) would fail on a list shorter than three.
        while (list.size() < 3) {
            list.append(new ScriptValue());
        }

        ((ScriptValue)list.get(0)).setDecimal(vec.x);
        ((ScriptValue)list.get(1)).setDecimal(vec.y);
        ((ScriptValue)list.get(2)).setDecimal(vec.z);
    }

    /**
     * Prefixes each listed regex metacharacter with a backslash, so "a.b" becomes "a\.b" and
     * splits on a literal dot. Characters not in the class pass through unchanged.
     */
    private String escapeRegex(String regex) {
        return regex.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\*\\?\\^])", "\\\\$1");
    }

    /**
     * Depends on navMeshName, which is set by case -996236111. When no name has been set,
     * SceneModule.load receives null.
     */
    private NavMesh currentNavMesh() {
        // The mesh is fetched through SceneModule on every call and is not cached here.
        return SceneModule.load(navMeshName).getMesh().getNavMesh();
    }

    public final ScriptValue invoke(String functionName, ScriptValue[] args) {
        // Also used by SortComparator, so sorting calls back into the same playback VM.
        return playback.invoke(functionName, args);
    }

    /**
     * A live VM is destroyed before being replaced, while a dead one is simply replaced. The new
     * VM receives this interpreter and the three ints.
     */
    public final void startPlayback(String script, int first, int second, int third) {
        ScriptVm current = this.playback;
        if (current != null && current.isAlive()) {
            this.playback.destroy();
        }
        this.playback = ScriptVm.createVm(this, first, second, third, script, true);
    }

    /**
     * Dereferences playback directly, so startPlayback must have run first.
     */
    public final boolean hasFunction(String functionName) {
        return playback.hasFunction(functionName);
    }

    public SceneStack getRuntime() {
        return runtime;
    }

    /**
     * Returns whatever host.getProperty gives, including null for a missing key, which case
     * -1223786435 turns into script null.
     */
    public final String resolveText(String string) {
        return this.host.getProperty(string);
    }

    /**
     * This guard and the ones in resumePlayback and stopPlayback dereference playback without a
     * null check, so startPlayback must have run first.
     */
    public final void suspendPlayback() {
        if (!this.playback.isSuspended()) {
            this.playback.suspend();
        }
    }

    public final boolean openUrl(String url) {
        return this.host.openPlatformUrl(url);
    }

    public final void resumePlayback() {
        // Resumes only a suspended VM, so calling it twice has the same effect as calling it once.
        if (this.playback.isSuspended()) {
            this.playback.resume();
        }
    }

    public final void stopPlayback() {
        // Only a live VM is destroyed, and the playback field keeps the dead instance.
        if (this.playback.isAlive()) {
            this.playback.destroy();
        }
    }

    public final ScriptVm getPlayback() {
        return this.playback;
    }

    /**
     * Restarts the remembered track when another one is playing, unless SceneStack.isRunning() holds or
     * runtime.isBlocking() is false. A savedTrack of 0 disables this.
     */
    public void flushPending() {
        if (savedTrack != 0 && MusicPlayer.getCurrentTrackId() != savedTrack) {
            if (!SceneStack.isRunning()) {
                if(runtime.isBlocking()) {
                    MusicPlayer.playMusic(savedTrack);
                }
            }
        }

        // Scene changes requested during dispatch are applied here, so they never happen in the
        // middle of a script call.
        switch (this.pendingAction) {
            case 0:
            default:
                break;
            case 1:
                this.runtime.pushState(this.pendingTarget);
                break;
            case 2:
                this.runtime.replaceState(this.pendingTarget);
                break;
            case 3:
                this.runtime.popState();
                break;
        }

        // Reset so each request runs once; pendingTarget keeps its last value.
        this.pendingAction = 0;
    }

    /**
     * withKey stores the function name and returns the same instance, so every sort shares one
     * comparator and the compareArgs array.
     */
    private class SortComparator implements Comparable {
        private String key;

        public SortComparator withKey(String functionName) {
            this.key = functionName;
            return this;
        }

        @Override
        public boolean compare(Object a, Object b) {
            // Fills the shared array rather than allocating one per comparison.
            ScriptInterpreter.this.compareArgs[0] = (ScriptValue) a;
            ScriptInterpreter.this.compareArgs[1] = (ScriptValue) b;
            // Calls the script function named by key with both elements, and its isTrueBoolean() gives
            // mergeSort the order.
            return invoke(key, compareArgs).isTrueBoolean();
        }

    }

    /**
     * playback stays null here and is set only by startPlayback.
     */
    public ScriptInterpreter(EngineBase host, SceneStack runtime) {
        this.host = host;
        this.runtime = runtime;
        // Starting from the current track means flushPending has a track to restore from the first
        // frame on, unless that id is 0.
        savedTrack = MusicPlayer.getCurrentTrackId();
    }

}
