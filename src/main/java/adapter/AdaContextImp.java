/*
 * Hosts the game on a SurfaceView: it forwards key, touch and accelerometer input to the Manager,
 * and runs each frame through paintFrame and updateFrame, which the caller runs repeatedly.
 * Surface callbacks hand their event to paintFrame through surfaceEvent and surfaceLock, then
 * block until paintFrame has handled it, so all EGL and GL work happens on the thread that calls
 * paintFrame. On creation an OpenGL ES 2 context and window surface are built. On the first size
 * change an AdaGL of the screen size is made and drawing is enabled, and on destruction both are
 * released. Drawing also needs shown, which showNotify sets and hideNotify clears.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class AdaContextImp extends SurfaceView implements AdaContext,SurfaceHolder.Callback
{
    /**
     * Shared by every instance; the surface callbacks wait on it, and paintFrame notifies it once
     * the pending event is handled.
     */
    private final static Object surfaceLock;
    static {
        surfaceLock = new Object();
    }

    private Manager manager;
    private SurfaceHolder holder;
    private GLContext context;
    private AdaApplicationImp adaApplication;

    private int screenW;
    private int screenH;
    private long frameStart;
    /**
     * Timings in milliseconds that getRunInfo reports, together with fps.
     */
    private int updateTime;
    private int paintTime;
    private int fps;

    /**
     * True only from a handled size change with a live GL context until the next surface
     * destruction; paintFrame draws only while this and shown are both true.
     */
    private boolean drawable;
    private boolean shown;

    /**
     * Pending surface event for paintFrame: 0 none, 1 created, 2 destroyed, 3 changed. It goes
     * back to 0 under surfaceLock once handled.
     */
    private int surfaceEvent;
    private SensorEventListener listener = null;
    private SensorManager seManager = null;
    private Sensor sensor = null;

    /**
     * Last key seen and whether it was down, used to drop repeated down or up events for the same
     * key.
     */
    private int lastKeyCode;
    private boolean lastKeyDown;

    /**
     * Reused by getRunInfo, so each call overwrites the array returned by the previous one.
     */
    private int[] info = new int[3];
    
    private AdaGL adagl;
    /**
     * Registers an accelerometer listener at game rate that forwards x, y and z to the manager;
     * hideNotify unregisters it and showNotify registers it again. It also takes focus in touch
     * mode so key events reach this view.
     */
    public AdaContextImp(AdaApplicationImp application)
    {
        super(application);
        
        final Manager manager=application.getManager(this);
        this.adaApplication=application;
        this.manager=manager;
        seManager = (SensorManager) adaApplication.getSystemService(Context.SENSOR_SERVICE);
    	sensor = seManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	listener = new SensorEventListener()
    	{
    		@Override
    		public void onAccuracyChanged(Sensor sensor, int accuracy)
    		{
    			
    		}
    		@Override
    		public void onSensorChanged(SensorEvent event)
    		{
    			manager.gravityChanged(event.values[0],event.values[1],event.values[2]);
    		}
    	};
    	seManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        
        holder=getHolder();
        holder.addCallback(this);
        
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
    }
    
    /**
     * Sleeps for the given milliseconds. Zero or negative values return at once, and an interrupt
     * just ends the sleep early.
     */
    private void delay(long delay)
    {
        if(delay>0)
        {
            try
            {
                Thread.sleep(delay);
            }
            catch(Exception e){}
        }
    }

    private void onSurfaceChanged(){
    	
    	System.out.println("onSurfaceChanged");
    	
        // The AdaGL is built once per surface life with the first size recorded by surfaceChanged;
        // onSurfaceDestroyed clears it so the next change builds a new one.
        if(adagl!=null)return;
        adagl=new AdaGL(screenW, screenH);
    }
    
    private void onSurfaceCreated(){
    	
    	System.out.println("onSurfaceCreated");
        
        try{
            // Asks for an ES 2 renderable window config with 8 stencil bits and 24 depth bits. The
            // context and surface become current on this thread, which is why this runs inside
            // paintFrame.
            context=new GLContext(new int[]{
            		EGL10.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,
            		EGL10.EGL_SURFACE_TYPE,EGL14.EGL_WINDOW_BIT,
            		EGL10.EGL_STENCIL_SIZE,8,EGL10.EGL_DEPTH_SIZE,24,
            		EGL10.EGL_NONE});

            context.createSurface(holder);
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GL10.GL_SCISSOR_TEST);
            
            GLES20.glEnable(GL10.GL_DITHER);
            GLES20.glDepthFunc(GL10.GL_LEQUAL);
        }catch(Exception e){
            e.printStackTrace();
            // A failed set-up leaves no context, so drawing stays off.
            if(context!=null)context.destroy();
            context=null;
        }
    }
    private void onSurfaceDestroyed(){
    	
    	System.out.println("onSurfaceDestroyed");
        
    	// The manager gets the AdaGL to free its GL objects while the context still exists, then
    	// the reference is dropped.
    	manager.destroyEGL(adagl);
    	adagl=null;
        if(context!=null)context.destroy();
    }
    
    /**
     * Runs on the surface callback's thread: it posts the event and blocks until paintFrame
     * handles it and notifies, so the callback returns only after the GL thread has taken up or
     * released the surface.
     */
    private void waitSurfaceEvent(int ev){
        
        try{
            synchronized(surfaceLock){
                surfaceEvent=ev;
                surfaceLock.wait();
            }
        }catch(Exception e){}
    }
    
    /**
     * Wraps the EGL10 display, config, context and window surface; build it, then call
     * createSurface, then swap each frame, and destroy last.
     */
    private class GLContext{
        
        private EGL10 egl;
        private EGLContext context;
        private EGLDisplay display;
        private EGLSurface surface;
        private EGLConfig eglConfig;
        public GLContext(int[] configAttribs)
        {
            egl=(EGL10)EGLContext.getEGL();
            display=egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display,new int[2]);
            
            EGLConfig[] configs=new EGLConfig[1];
            int[] configNum = new int[1];
            // Only the first matching config is kept.
            egl.eglChooseConfig(display,configAttribs,configs,1,configNum);
            eglConfig=configs[0];
            // requestContext asks for client version 2 so that GLES20 calls work on this context.
            context=egl.eglCreateContext(display,eglConfig,EGL10.EGL_NO_CONTEXT,requestContext());
        }

        public GL createSurface(SurfaceHolder holder){
            
            // A surface left from an earlier call is unbound and destroyed before the new one is
            // created.
            if(surface!=null)
            {
                egl.eglMakeCurrent(display,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display,surface);
            }
            
            surface=egl.eglCreateWindowSurface(display,eglConfig,holder,null);
            // Binding surface and context makes them current on the calling thread.
            egl.eglMakeCurrent(display,surface,surface,context);
            return context.getGL();
        }

        /**
         * Releases surface, context and display in that order, nulling each, so a repeated call
         * does nothing.
         */
        public void destroy(){

            if(surface!=null)
            {
                egl.eglMakeCurrent(display,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display,surface);
                surface=null;
            }
            if(context!=null)
            {
                egl.eglDestroyContext(display,context);
                context=null;
            }
            if(display!=null)
            {
                egl.eglTerminate(display);
                display=null;
            }
        }

        public void swap(){
            
            egl.eglSwapBuffers(display, getSurface());
        }
        
        private EGLSurface getSurface(){
            return surface;
        }
        
        private int[] requestContext(){
            return new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE};
        }
    }
    
    public void destroy(){
    	
    	// Only the manager is shut down here; the GL objects are released through
    	// onSurfaceDestroyed.
    	manager.destroy();
    }

    @Override
    public void exitApplication()
    {
        adaApplication.finish();
    }

    @Override
    public Object getProperty(String name)
    {
        // No property is supported; every name yields null.
        return null;
    }

    @Override
    public int[] getRunInfo()
    {
        info[0]=updateTime;
        info[1]=paintTime;
        info[2]=fps;
        return info;
    }

    @Override
    public int[] getScreenSize()
    {
        return new int[]{screenW, screenH};
    }

    public void hideNotify()
    {
    	manager.hideNotify();
        shown=false;
        seManager.unregisterListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the most recently seen key is tracked, and a repeated down of that key goes to the
        // superclass without reaching the manager. Pressing A, then B, then A again while B is
        // held forwards all three presses, because by then the last key is B.
        if ((lastKeyCode==keyCode)&&lastKeyDown)
        {
            return super.onKeyDown(keyCode, event);
        }
        lastKeyCode=keyCode;
        lastKeyDown=true;
        manager.keyPressed(keyCode);
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // A second up for the same key is swallowed the same way.
        if ((lastKeyCode==keyCode)&&(!lastKeyDown))
        {
            return super.onKeyUp(keyCode, event);
        }
        lastKeyCode=keyCode;
        lastKeyDown=false;
        manager.keyReleased(keyCode);
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int index;
        // Down and up events report only the pointer at the action index, the one that changed. A
        // move carries every active pointer, so each one is reported as dragged.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                index=event.getActionIndex();
                manager.pointerPressed(event.getPointerId(index), event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                index=event.getActionIndex();
                manager.pointerReleased(event.getPointerId(index), event.getX(index), event.getY(index));
                break;

            case MotionEvent.ACTION_MOVE:

                index=event.getPointerCount();
                for (int i=0;i<index;i++)
                {
                    manager.pointerDragged(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
        }
        // Returning true consumes every event, which keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    public void paintFrame(){
    	
    	// Paces frames to about 16 ms. If the previous frame started at 1000 and it is now 1010,
    	// this sleeps 6 ms; a late frame does not sleep.
    	delay(frameStart + 16 - System.currentTimeMillis());
    	frameStart = System.currentTimeMillis();
    	
        if(surfaceEvent>0){
            
            switch(surfaceEvent){
                
                case 1://onSurfaceCreated
                    onSurfaceCreated();
                    break;
                case 2://onSurfaceDestroyed
                    onSurfaceDestroyed();
                    drawable=false;
                    break;
                case 3://onSurfaceChanged
                    onSurfaceChanged();
                    // Drawing starts only after the first size is known, not on creation, and
                    // only with a context.
                    drawable=context!=null;
                    break;
            }

            // Clearing the event and notifying under the lock releases the surface callback that
            // is blocked in waitSurfaceEvent.
            synchronized(surfaceLock){
                surfaceEvent=0;
                surfaceLock.notify();
            }
        }
        
        long time=System.currentTimeMillis();
        // The manager can skip a frame through requirePaint; swap presents the frame only when
        // something was painted.
        if(drawable&&shown&&manager.requirePaint()){
        	
        	manager.paintFrame(adagl);
            context.swap();
        }
        
        time=System.currentTimeMillis()-time;
        // paintTime keeps its previous value when painting took 1 ms or less.
        if(time>1){
        	
        	paintTime=(int)time;
        }
    }
    
    @Override
    public boolean platformRequest(String url){
    	
        // Opens the URL with an ACTION_VIEW intent and returns true whenever startActivity
        // returns.
        adaApplication.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    public void showNotify()
    {
    	manager.showNotify();
        shown=true;
        seManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
        
        // Only the first size is kept. Later changes still post event 3, but the AdaGL and
        // getScreenSize keep the original width and height.
        if(screenW==0&&screenH==0)
        {
            screenW=w;
            screenH=h;
        }
        waitSurfaceEvent(3);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
    	
    	waitSurfaceEvent(1);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
    	
    	waitSurfaceEvent(2);
    }
    
    public void updateFrame(){
    	
    	// At 30 frames per second the step is 33 ms, so an update taking 10 ms is followed by a 23
    	// ms sleep; an update longer than the step does not sleep.
    	int step=1000/manager.getFramePerSecond();
		long time=System.currentTimeMillis();
        manager.updateFrame();
        updateTime=(int)(System.currentTimeMillis()-time);
        
        delay(step-updateTime);
    }
}
