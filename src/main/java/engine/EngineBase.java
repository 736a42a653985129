/*
 * Drives the application from the platform's lifecycle, input and frame callbacks, running the
 * script engine, the render queue and the network and HTTP helpers. The constructor runs the
 * edition startup script and sets up the shared caches. updateFrame lays out the screen once a
 * size is known, does a full reset of script globals and caches while initPending is set, and
 * otherwise advances one logic frame. requirePaint and paintFrame hand frames to the render queue,
 * dropping a few after start or resume, and take a screenshot when one was requested. The pause
 * flag, frame skip and hide time are shared between the show and hide callbacks and the update and
 * paint paths. Subclasses supply createScene and isLoading.
 */
package engine;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaGL;
import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.Manager;

import common.Checksum;
import common.MatrixCache;
import common.ScriptValue;
import common.SaveStorage;
import common.SceneStack;
import common.Skeleton;

import core.HashMap;
import core.ObjVector;

import drawable.Button2;
import drawable.QuadBatch;
import drawable.Space;

import math.CollisionShape;

import network.Connection;
import network.ReceiveBuffer;
import network.SendBuffer;

import shader.BaseShader;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class EngineBase implements Manager {
   /**
    * Logic frame counter shared by all instances, advanced once per update frame and once per full
    * reset.
    */
   private static int frameCount;
   /**
    * Logical height divided by MinScreenH, set by layoutScreen; it is 1 for wide screens.
    */
   private static float scale;
   private boolean screenReady;
   private boolean initPending;
   private boolean firstFrame;
   private AdaHTTP http;
   private SendBuffer sendBuffer;
   private ReceiveBuffer receiveBuffer;
   private Connection connection;
   private boolean exitRequested;
   private boolean paused;
   /**
    * Acquired render frames still to drop before painting; see requirePaint.
    */
   private int frameSkip;
   private long startTime;
   /**
    * Time of the last hideNotify, read by updateFrame's background timeout.
    */
   private long hideTime;
   /**
    * Letterbox offsets and scales mapping logical to real pixels, set by layoutScreen and passed
    * to RenderQueue.setViewport every frame.
    */
   private float offsetX;
   private float offsetY;
   private float scaleX;
   private float scaleY;
   private boolean capturePending;
   private int screenWidth;
   private int screenHeight;
   protected boolean pointerEnabled = true;
   /**
    * Last accelerometer reading per axis, multiplied by 10 and truncated.
    */
   protected int[] gravity = new int[3];
   protected AdaApplication application;
   protected AdaContext context;
   protected ScriptInterpreter engineState;

   /**
    * edition.cs runs before MemoryBudget.initBudget and the cache setups; initState then arms a
    * full reset for the first updateFrame.
    */
   public EngineBase(AdaApplication application, AdaContext context) {
      this.application = application;
      this.context = context;
      this.engineState = new ScriptInterpreter(this, null);
      AdaIO.usePatch(true);
      this.runStartup("edition.cs");
      MemoryBudget.initBudget();
      VideoMemory.init();
      MatrixCache.init();
      Skeleton.init();
      MusicPlayer.initCache();
      this.initState();
   }

   /**
    * Lists the script call trace, one CRLF-terminated entry per frame, followed by the exception
    * itself.
    */
   private String stackTraceOf(Exception exception) {
      StringBuffer buffer = (new StringBuffer("Call function stack :")).append("\r\n");
      ObjVector trace = ScriptVm.getTrace();

      for(int index = 0; index < trace.size(); ++index) {
         buffer.append(trace.get(index)).append("\r\n");
      }

      buffer.append(exception);
      return buffer.toString();
   }

   private void processReceive(ScriptValue value, ReceiveBuffer buffer) {
      try {
         buffer.readFrom(value);
      } catch (Exception exception) {
         // The error message carries the buffer length to identify the failed message.
         throw new EngineException("Rece message error " + buffer.getLength());
      }
   }

   private void sendMessage(ScriptValue value, SendBuffer buffer) {
      try {
         // Type 5 values are written whole, and type 0 goes out as type 5 with count 0. Any other
         // type adds nothing after the opcode.
         if(value.getType() == 5) {
            buffer.write(value);
         } else if(value.getType() == 0) {
            buffer.writeType(5);
            buffer.writeCount(0);
         }

      } catch (Exception exception) {
         throw new EngineException("Send message error " + value);
      }
   }

   public static void addFrame() {
      ++frameCount;
   }

   /**
    * One axis keeps its minimum logical size and the other grows up to its maximum, beyond which
    * the real screen is letterboxed. With min 960x640 and max 1136x768, a 768x1024 screen has
    * aspect 0.75, at most 1.5, so fitScale 0.8 gives fitHeight 1280, above 768. Then usedHeight =
    * 768 / 1.25 = 614.4, offsetY 204.8, scaleY 0.8, ScreenW and ScreenH become 960 and 768, and
    * scale becomes 1.2.
    */
   private void layoutScreen(int width, int height) {
      float maxWidth = Settings.getInt("MaxScreenW");
      float maxHeight = Settings.getInt("MaxScreenH");
      float minWidth = Settings.getInt("MinScreenW");
      float minHeight = Settings.getInt("MinScreenH");
      float realWidth = width;
      float realHeight = height;
      float aspect = realWidth / realHeight;
      Settings.putInt("RealScreenW", width);
      Settings.putInt("RealScreenH", height);
      if(aspect <= minWidth / minHeight) {
         // narrow screen: fit the minimum width, letterbox vertically if too tall
         float fitScale = realWidth / minWidth;
         this.scaleX = fitScale;
         float fitHeight = realHeight / fitScale;
         if(fitHeight > maxHeight) {
            float usedHeight = realWidth / Math.max(aspect, minWidth / maxHeight);
            this.offsetY = (realHeight - usedHeight) / 2.0F;
            this.scaleY = usedHeight / maxHeight;
         } else {
            this.scaleY = fitScale;
            maxHeight = fitHeight;
         }

         // A logical height above MinScreenH gives a scale above 1.
         scale = maxHeight / minHeight;
         minHeight = maxHeight;
      } else {
         // wide screen: fit the minimum height, letterbox horizontally if too wide
         float fitScale = realHeight / minHeight;
         this.scaleY = fitScale;
         float fitWidth = realWidth / fitScale;
         // With the same limits, a 1280x720 screen gets fitScale 1.125 and fitWidth 1137.8, above
         // 1136, so usedWidth = 720 × 1.775 = 1278, offsetX 1, scaleX 1.125 and ScreenW 1136.
         if(fitWidth > maxWidth) {
            float usedWidth = realHeight * Math.min(aspect, maxWidth / minHeight);
            this.offsetX = (realWidth - usedWidth) / 2.0F;
            this.scaleX = usedWidth / maxWidth;
         } else {
            this.scaleX = fitScale;
            maxWidth = fitWidth;
         }

         scale = 1.0F;
         minWidth = maxWidth;
      }

      Settings.putInt("ScreenW", (int)minWidth);
      Settings.putInt("ScreenH", (int)minHeight);
   }

   public static int getFrameCount() {
      return frameCount;
   }

   /**
    * Each row goes through a 16384-byte buffer, so width × 4 must fit in it, a width of at most
    * 4096. The pixels come out packed RGBA, top row first, width × height × 4 bytes.
    */
   private void captureScreen(AdaGL gl) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(16384);
      int size = this.screenWidth * this.screenHeight * 4;
      MemoryBudget.tryReserve(size);
      byte[] pixels = new byte[size];

      // GL rows run bottom-up, so read them one at a time in reverse order
      for(int row = 0; row < this.screenHeight; ++row) {
         gl.readPixels(0, this.screenHeight - row - 1, this.screenWidth, 1, AdaGL.AGL_RGBA, AdaGL.AGL_UNSIGNED_BYTE, buffer);
         buffer.get(pixels, row * this.screenWidth * 4, this.screenWidth * 4);
         ((Buffer)buffer).clear();
      }

      this.onCaptured(this.screenWidth, this.screenHeight, pixels);
   }

   public static float getScale() {
      return scale;
   }

   /**
    * Runs the script's Main_0 in a temporary VM that is destroyed afterwards.
    */
   private void runStartup(String script) {
      ScriptVm vm = ScriptVm.createVm(this.engineState, 0, 0, 0, script, false);
      vm.invoke("Main_0", (ScriptValue[])null);
      vm.destroy();
   }

   private synchronized void flushState() {
      VideoMemory.clearAll();
   }

   public abstract ScriptInterpreter createScene(SceneStack stack, String name);

   public String getProperty(String key) {
      return (String)this.context.getProperty(key);
   }

   public void setFrameSkip(int frames) {
      // Only ever raises the pending skip, so a shorter request cannot cut one already running.
      this.frameSkip = Math.max(this.frameSkip, frames);
   }

   /**
    * Only records the request; paintFrame later reads a width × height area from the lower left
    * corner of the surface.
    */
   public void requestScreenshot(int width, int height) {
      this.capturePending = true;
      this.screenWidth = width;
      this.screenHeight = height;
   }

   public void onCaptured(int width, int height, byte[] pixels) {
   }

   public void onPaint(AdaGL gl) {
   }

   /**
    * The result tells the outcome: an empty string when there is no connection or the read is
    * empty, null when the buffer length is -1, and otherwise an array whose header holds kind 1
    * and the byte length, which processReceive then fills from the buffer.
    */
   public void receive(ScriptValue result) {
      Connection current = this.connection;
      if(current == null) {
         result.setString("");
      } else {
         current.receive(this.receiveBuffer);
         if(this.receiveBuffer.getLength() == -1) {
            result.setNull();
         } else if(this.receiveBuffer.getLength() == 0) {
            result.setString("");
         } else {
            ScriptValue message = ReceiveBuffer.newValue();
            ObjVector header = new ObjVector();
            ScriptValue kind = ReceiveBuffer.newValue();
            kind.setNumber(1);
            header.append(kind);
            ScriptValue length = ReceiveBuffer.newValue();
            length.setNumber(this.receiveBuffer.getLength());
            header.append(length);
            message.setArray(header);
            result.setValue(message);
            this.processReceive(message, this.receiveBuffer);
         }
      }
   }

   /**
    * Any existing connection is closed first. Each connection gets a 16384-byte send buffer and a
    * 131072-byte receive buffer.
    */
   public void connect(String host, int port, int connectTimeout, int readTimeout) {
      if(this.connection != null) {
         this.resetConnection();
      }

      this.connection = new Connection(host, port, connectTimeout, readTimeout);
      this.sendBuffer = new SendBuffer(16384);
      this.receiveBuffer = new ReceiveBuffer(131072);
   }

   public void setHttpRequest(String request, boolean post) {
      AdaHTTP current = this.http;
      if(current != null) {
         current.setRequest(request, post);
      }

   }

   public void setPointerEnabled(boolean enabled) {
      this.pointerEnabled = enabled;
      PointerState.reset();
   }

   public abstract boolean isLoading();

   /**
    * With no connection this returns true and sends nothing; otherwise the opcode is written ahead
    * of the value and the connection's send result is returned.
    */
   public boolean send(int opcode, ScriptValue value) {
      if(this.connection == null) {
         return true;
      } else {
         this.sendBuffer.writeOpcode(opcode);
         this.sendMessage(value, this.sendBuffer);
         return this.connection.send(this.sendBuffer);
      }
   }

   public void onDraw(AdaGL gl) {
   }

   public boolean openPlatformUrl(String url) {
      return this.context.platformRequest(url);
   }

   public void openHttp(String url) {
      AdaHTTP current = this.http;
      if(current != null) {
         current.close();
      }

      this.http = new AdaHTTP(url);
   }

   /**
    * Does nothing unless an HTTP request is open. The query carries the size and current time, and
    * its token signs the query joined with the UploadKey setting; a failure while reading sets an
    * empty non-POST request instead.
    */
   public void uploadFile(String path) {
      if(this.http != null) {
         InputStream input = null;
         try {
            input = AdaIO.getFileContent(path);
            int size = input.available();
            byte[] content = new byte[size];
            input.read(content, 0, size);
            input.close();
            String query = "size=" + size + "&time=" + System.currentTimeMillis();
            String request = query + "&token=" + Checksum.sign(query + Settings.getString("UploadKey"));
            this.http.setRequest(request, content);
         } catch (Exception exception) {
            if(input != null) try { input.close(); } catch (Exception closing) { }
            this.http.setRequest("", false);
         }
      }

   }

   @Override
   public void destroy() {
      AdaHTTP current = this.http;
      if(current != null) {
         current.close();
      }

      Connection currentConnection = this.connection;
      if(currentConnection != null) {
         currentConnection.close();
      }

   }

   @Override
   public void destroyEGL(AdaGL gl) {
      ParticleEffect.releaseAll(gl);
      SceneModule.flushMeshes(gl);
      SpriteSheet.recycleAll(gl);
      ShaderManager.release(gl);
      Font.clearTextures(gl);
      Space.releaseAll(gl);
      QuadBatch.release(gl);
      this.flushState();
   }

   /**
    * Arms a full reset for the next updateFrame and a paint-free first frame. A skip of 4 makes
    * requirePaint drop three acquired frames before it allows one.
    */
   public void initState() {
      this.startTime = System.currentTimeMillis();
      this.initPending = true;
      this.firstFrame = true;
      this.frameSkip = 4;
   }

   public int getFrameDelay() {
      int[] runInfo = this.context.getRunInfo();
      // Milliseconds per frame from the higher of the two run-info rates: 30 and 0 give 33, and
      // both at or below zero give 0.
      return runInfo[0] <= 0 && runInfo[1] <= 0?0:1000 / Math.max(runInfo[0], runInfo[1]);
   }

   public float getOffsetX() {
      return this.offsetX;
   }

   @Override
   public int getFramePerSecond() {
      int frames = Settings.getInt("FramesPerSecond");
      // A setting of 0 falls back to 30.
      return frames == 0?30:frames;
   }

   @Override
   public void gravityChanged(float x, float y, float z) {
      int[] values = this.gravity;
      // A reading of 9.81 becomes 98.
      values[0] = (int)(x * 10.0F);
      values[1] = (int)(y * 10.0F);
      values[2] = (int)(z * 10.0F);
   }

   public float getOffsetY() {
      return this.offsetY;
   }

   @Override
   public synchronized void hideNotify() {
      this.hideTime = System.currentTimeMillis();
      MusicPlayer.setMuted(true);
      if(!this.isLoading()) {
         MusicPlayer.pauseMusic();
      }

      PointerState.reset();
      this.paused = true;
   }

   public float getScaleX() {
      return this.scaleX;
   }

   public float getScaleY() {
      return this.scaleY;
   }

   public void exit() {
      // The flag stops any further updates and paints.
      this.exitRequested = true;
      this.context.exitApplication();
   }

   @Override
   public void keyPressed(int key) {
   }

   @Override
   public void keyReleased(int key) {
   }

   public int getGravityX() {
      return this.gravity[0];
   }

   public int getGravityY() {
      return this.gravity[1];
   }

   public int getGravityZ() {
      return this.gravity[2];
   }

   public void closeHttp() {
      AdaHTTP current = this.http;
      if(current != null) {
         current.close();
      }

      this.http = null;
   }

   public int getContentSize() {
      // Requires a request opened with openHttp; after closeHttp the field is null.
      return this.http.getContentSize();
   }

   @Override
   public void paintFrame(AdaGL gl) {
      ParticleEffect.flushPending(gl);
      SpriteSheet.disposeAll(gl);
      SceneModule.releaseGL(gl);
      Font.flushStringMaps(gl);
      Space.releasePending(gl);
      if(this.firstFrame) {
         ShaderManager.release(gl);
         this.firstFrame = false;
         RenderQueue.releaseFrame();
      } else {
         try {
            this.onPaint(gl);
            BaseShader.pinnedProgram = 0;
            if(RenderQueue.renderFrame(gl)) {
               this.onDraw(gl);
            }

            RenderQueue.releaseFrame();
         } catch (Exception exception) {
            exception.printStackTrace(System.out);
            String message = exception.toString();
            throw new EngineException(message);
         }

         // Capture runs after rendering so readPixels sees the finished image. The flag is cleared
         // first, so each requestScreenshot gives one capture.
         if(this.capturePending) {
            this.capturePending = false;
            this.captureScreen(gl);
         }
      }

   }

   @Override
   public void pointerDragged(int pointer, float x, float y) {
      // Press, drag and release are recorded as 1, 2 and 0, with coordinates truncated to ints;
      // events are dropped while pointer input is disabled.
      if(this.pointerEnabled) {
         PointerState.record(pointer, (int)x, (int)y, 2);
      }

   }

   @Override
   public void pointerPressed(int pointer, float x, float y) {
      if(this.pointerEnabled) {
         PointerState.record(pointer, (int)x, (int)y, 1);
      }

   }

   @Override
   public void pointerReleased(int pointer, float x, float y) {
      if(this.pointerEnabled) {
         PointerState.record(pointer, (int)x, (int)y, 0);
      }

   }

   public void downloadHttp() {
      this.http.download();
   }

   public int getReceiveSize() {
      return this.http.getReceiveSize();
   }

   @Override
   public boolean requirePaint() {
      if(!this.exitRequested && !this.paused) {
         if(!RenderQueue.acquireFrame()) {
            return false;
         } else if(--this.frameSkip > 0) {
            RenderQueue.releaseFrame();
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public byte[] getContent() {
      return this.http.getContent();
   }

   @Override
   public synchronized void showNotify() {
      if(!this.isLoading()) {
         MusicPlayer.resumeMusic();
      }

      MusicPlayer.setMuted(false);
      PointerState.reset();
      this.paused = false;
      this.frameSkip = 2;
   }

   /**
    * Drops both buffers as well, so send and receive need a new connect before use.
    */
   public void resetConnection() {
      this.sendBuffer = null;
      this.receiveBuffer = null;
      Connection current = this.connection;
      if(current != null) {
         current.close();
         this.connection = null;
      }

   }

   @Override
   public synchronized void updateFrame() {
      if(!this.exitRequested && (!this.paused || this.isLoading()) && !RenderQueue.isInitialized()) {
         // exit after ten minutes in the background
         if(this.paused && this.isLoading() && System.currentTimeMillis() - this.hideTime > 600000L) {
            this.exit();
         } else {
            // Returns early until the platform reports a non-zero width and height; layout,
            // default spaces and shaders are then set up once.
            if(!this.screenReady) {
               int[] screenSize = this.context.getScreenSize();
               int width = screenSize[0];
               if(width == 0) {
                  return;
               }

               int height = screenSize[1];
               if(height == 0) {
                  return;
               }

               this.layoutScreen(width, height);
               Space.createDefaults();
               BaseShader.init();
               this.screenReady = true;
            }

            // Full reset: clears the scene stack and script globals, empties the caches, reruns
            // config.cs and starts the scene stack, then closes any HTTP request and connection.
            if(this.initPending) {
               SceneStack.clear();
               HashMap.Iterator keys = ScriptVm.globals.keys();
               ObjVector removed = new ObjVector();

               while(keys.hasNext()) {
                  String name = (String)keys.next();
                  // Globals whose names start with a char up to 'Z' (code 90), such as uppercase
                  // letters and digits, are kept; names that start with lowercase letters or '_'
                  // are removed. Names are collected first and removed afterwards, so the map does
                  // not change during iteration.
                  if(name.charAt(0) > 90) {
                     removed.append(name);
                  }
               }

               for(int index = 0; index < removed.size(); ++index) {
                  ScriptVm.removeGlobal((String)removed.get(index));
               }

               addFrame();
               VideoMemory.clearAll();
               Animation.clearCache();
               Composite.clearCache();
               SceneModule.unloadAll();
               MusicPlayer.clearCache();
               ParticleEffect.clearCache();
               DataTable.clearCache();
               SaveStorage.clear();
               ScriptVm.clearCache();
               this.runStartup("config.cs");
               SceneStack.start(this);
               AdaHTTP current = this.http;
               if(current != null) {
                  current.close();
                  this.http = null;
               }

               Connection currentConnection = this.connection;
               if(currentConnection != null) {
                  currentConnection.close();
                  this.connection = null;
               }

               this.initPending = false;
            } else {
               // Input and helper state is refreshed first. The viewport is then set from the real
               // size and the letterbox values before the frame begins and the scenes update.
               PointerState.update();
               Font.loadMetrics();
               CollisionShape.recycleProbes();
               Button2.updateTouchState();
               MusicPlayer.resetSfx();

               try {
                  RenderQueue.setViewport(0, 0, Settings.getInt("RealScreenW"), Settings.getInt("RealScreenH"), this.offsetX, this.offsetY, this.scaleX, this.scaleY);
                  RenderQueue.beginFrame();
                  addFrame();
                  SceneStack.updateStack();
                  RenderQueue.releaseResources();
               } catch (Exception exception) {
                  exception.printStackTrace(System.out);
                  String message = this.stackTraceOf(exception);
                  throw new EngineException(message);
               }
            }

         }
      }
   }
}
