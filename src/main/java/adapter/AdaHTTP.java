/*
 * Runs one HTTP request on a worker thread that the constructor starts, in two steps that the
 * caller drives by polling. getContentSize first queues the request and returns State_Doing until
 * the worker stores the response length, or -1 on failure. download then queues reading the body;
 * getReceiveSize reports its progress, and getContent returns the bytes once they are complete.
 * The two sides share the volatile type, cSize, rSize and content fields, and a notify on this
 * object wakes the worker, which close stops.
 */
package adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class AdaHTTP implements Runnable
{
	/**
	 * States returned by getContentSize and getReceiveSize; State_Error equals the -1 that the
	 * Downloader returns on failure.
	 */
	public final static int State_Error=-1;
	public final static int State_Doing=-2;
	public final static int State_Unknow=-3;
	
	private volatile int cSize=State_Unknow;
	private volatile int rSize=State_Unknow;
    private volatile int type;//1获取内容大小;2获取内容;
    private Thread thread;
    private Downloader downloader;
    private volatile boolean running=true;
    private volatile byte[] content;
    
    public AdaHTTP(String httpURL){
    	
    	System.out.println("Create connect httpURL="+httpURL);
        HttpURLConnection.setFollowRedirects(true);
        downloader=new Downloader(httpURL);
        
        // Worker thread with a 256 KiB stack, started at once; it waits until a task is queued.
        thread=new Thread(null,this,"AdaHTTP",262144L);
        thread.start();
    }
    
    public static Proxy detectProxy(){
    	
    	ConnectivityManager cManager=(ConnectivityManager)AdaIO.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo=cManager.getActiveNetworkInfo();
        // A proxy is used only on an active mobile network and only when the http.proxyHost system
        // property is set, with its port read from http.proxyPort. Otherwise null means a direct
        // connection.
        if(nInfo != null && nInfo.isAvailable() && nInfo.getType()==ConnectivityManager.TYPE_MOBILE){

        	String host=System.getProperty("http.proxyHost");
        	if(host!=null&&host.length()>0){
        		
        		int port=Integer.parseInt(System.getProperty("http.proxyPort"));
        		return new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host,port));
        	}
        }
        return null;
    }
    
    /**
     * Sends one request synchronously on the calling thread and waits for the response status and
     * length, then drops the connection without reading the body.
     */
    public static void httpNotify(String httpURL){
    	
    	HttpURLConnection.setFollowRedirects(true);
        Downloader downloader=new Downloader(httpURL);
        downloader.getContentSize();
        downloader.cancel();
    }
    
    public void close(){
    	
    	// Type 3 is not a task. After the interrupt breaks the worker's wait, the worker falls to
    	// the default branch, cancels the connection and returns; join waits for that.
    	type=3;
        running=false;
        try{
        	thread.interrupt();
        	thread.join();
        }catch(Exception e){}
    }
    
    public void download(){
    	
        // Queues the body read only once, with rSize moving from State_Unknow to 0 as the started
        // mark. The Downloader reads from the connection opened by the size request, so
        // getContentSize must have completed first.
        if(rSize==State_Unknow){
        	
        	type=2;
        	content=null;
        	rSize=0;
            synchronized(this){this.notify();}
        }
    }
    
    public byte[] getContent(){
    	
        // Null until the worker has read the whole body, and still null after a failed read.
        return content;
    }
    
    public int getContentSize(){

		// The first call queues the size request and returns State_Doing; later calls return that
		// until the worker writes the length or -1.
		if(cSize==State_Unknow)
        {
			type=1;
        	cSize=State_Doing;
            synchronized(this){this.notify();}
        }
        return cSize;
    }
    
    public int getReceiveSize(){

    	// Progress is read from the Downloader, which the worker updates while reading; a failed
    	// download reads State_Error. rSize stays download's started mark.
        return downloader.getReceiveSize();
    }
    
    public void run(){
    	
    	while(running){
    		
    		try{
    			
    			// Each notify wakes the worker for one task, chosen by type. A task set before the
    			// worker first waits is not lost: type stays set until the worker takes it.
    			synchronized(this){while(type==0)this.wait();}
    		}catch(Exception e){}
    		
            switch(type){
            	case 1://获取大小

                    // type is cleared before the work starts, so a task queued during the work is
                    // picked up on the next pass.
                    type=0;
                    cSize=downloader.getContentSize();
                    break;

                case 2://获取内容

                    type=0;
                    content=downloader.download();
                    break;
                    
                default:
                	
                	downloader.cancel();
                	return;
            }
        }
    }
    
    public void setRequest(String args,boolean post){
    	
    	System.out.println("args="+args+" post="+post);
        downloader.setRequest(args,post);
    }
    
    public void setRequest(String args,byte[] data){
    	
        downloader.setRequest(args,data);
    }

    /**
     * Does the connection work. getContentSize must run first, because it opens the connection
     * that download reads and sets cSize, the length download allocates.
     */
    private static class Downloader{
    	
        private volatile int rSize;
        private int cSize;
        private String args;
        private String httpURL;
        private boolean post;
        private byte[] data;
        private Proxy proxy;
        private InputStream is;
        private HttpURLConnection connection;

        public Downloader(String httpURL){
        	
            this.httpURL=httpURL;
            proxy=detectProxy();
        }
        
        public void cancel(){
        	
        	if(connection!=null){
        		
        		connection.disconnect();
        	}
        	if(is!=null){
        		
        		try{is.close();}catch(Exception e){}
        		is=null;
        	}
        }

        public byte[] download(){
        	
        	try{
        		
            	is=connection.getInputStream();
                // The body buffer has exactly the declared length. rSize is volatile so that other
                // threads can poll progress while it grows.
                byte[] body=new byte[cSize];

                while(rSize<cSize){
                	
                   int read=is.read(body,rSize,cSize-rSize);
                   // A stream that ends before the declared length is a failure.
                   if(read<0)
                   {
                	   throw new java.io.EOFException();
                   }
                   rSize+=read;
                }
                return body;
                
            }catch(Exception e){

            	rSize=State_Error;
            	if(connection!=null)
    			{
					connection.disconnect();
				}
            }finally{
            	
            	if(is!=null)
            	{
                	try{is.close();}catch(Exception e){}
                	is=null;
            	}
            }
        	return null;
        }
        
        public int getContentSize()
        {
        	// Args go into the query string, except when there are none or for a POST without
        	// data, where they become the body. For example, a URL ending in /list with args a=1
        	// gains ?a=1, and one already holding ?x=2 gains &a=1.
        	if((post&&(data==null))||(args==null)){
        		
        		
        	}else{
        		
        		if(httpURL.lastIndexOf("?")==-1){
        			
        			httpURL+="?"+args;
        		}else{
        			
        			httpURL+="&"+args;
        		}
        	}

            try{
            	
            	connection=(HttpURLConnection)(proxy!=null ? new URL(httpURL).openConnection(proxy):new URL(httpURL).openConnection());
            	connection.setRequestProperty("ContentType","multipart/form-data");
            	// Asking for identity encoding keeps the body uncompressed, so the Content-Length
            	// matches the bytes that download reads.
            	connection.setRequestProperty("Accept-Encoding", "identity");
            	
            	connection.setConnectTimeout(10000);
            	connection.setReadTimeout(10000);
            	connection.setUseCaches(false);
            	connection.setDoInput(true);
            	
            	if(post){
            		
            		// A POST with neither args nor data is sent as a GET.
            		if(args!=null||data!=null){
            			
            			if(data==null){
            				
            				data=args.getBytes("utf-8");
                    	}
                    	connection.setRequestMethod("POST");
                    	connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                        connection.connect();
                        OutputStream os=connection.getOutputStream();
                        os.write(data);
                        os.close();
            		}else{
                    	connection.setRequestMethod("GET");
                    	connection.connect();
                    }
            	}else{
            		
                    connection.setRequestMethod("GET");
                    connection.connect();
            	}

            	int code=connection.getResponseCode();
            	System.out.println("responseCode="+code);
            	
            	// Only status 200 with a declared length succeeds. An unknown length (-1) counts
            	// as a failure, because download needs a fixed-size buffer.
            	if(code==HttpURLConnection.HTTP_OK){
            		
            		cSize=connection.getContentLength();
            		System.out.println("contentSize="+cSize);
            		if(cSize==-1){
            			
            			throw new RuntimeException();
            		}
            	}else{
            		
            		throw new RuntimeException();
            	}
            	return cSize;
            }catch(Exception e){

            	if(connection!=null){
            		
            		connection.disconnect();
            	}
            }
            // Any failure yields -1, which matches State_Error.
            return  -1;
        }
        
        public int getReceiveSize()
        {
        	return rSize;
        }
        
        public void setRequest(String args,boolean post)
        {
        	this.args=args;
            this.post=post;
        }
        
        public void setRequest(String args,byte[] data)
        {
        	this.args=args;
        	this.data=data;
        	this.post=true;
        }
    }
}
