/*
 * Resolves the app's files and resources. Plain files live under the app's external files
 * directory; read-only resources come from assets, either by name or through resource.map into
 * packed .pak files. initialize must run first, because the other methods use the context, base
 * directory or mapping it sets. When usePatch is on, resource reads prefer a copy in the update
 * directory, then the resource directory, over the assets.
 */
package adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AdaIO{
    
	public final static String ResourceDirectory="resource";
    public final static String UpdateDirectory="update";
    
	protected static Context context;
    /**
     * Three ints per entry from resource.map: path hash, pak number and byte offset. findMapping
     * binary searches it, so the entries must be in ascending hash order.
     */
    private static int[] resMapping;
    /**
     * Shared 257 KiB buffer that backs the small entries returned by getResourceContent.
     */
    private static byte[] packBuffer;
    private static String directory;
    private static boolean usePatch;
    
    public static void initialize(Context context){
    	
    	AdaIO.context=context;
    	context.getString(context.getResources().getIdentifier("app_name_en", "string", context.getPackageName()));
    	// Every path passed to this class is appended directly to this string.
    	directory=AdaIO.context.getExternalFilesDir(null).getPath();

    	new File(directory).mkdirs();
    	new File(directory+ResourceDirectory).mkdirs();
    	new File(directory+UpdateDirectory).mkdirs();
    	
    	DataInputStream dis;
        try{
            // resource.map starts with the entry count, followed by the entries. If it is missing
            // or unreadable, resMapping stays null and resources are opened from assets by their
            // own path.
            dis=new DataInputStream(new BufferedInputStream(context.getAssets().open("resource.map")));
            resMapping=new int[dis.readInt()*3];
            for(int i=0;i<resMapping.length;i++)
            {
            	resMapping[i]=dis.readInt();
            }
            dis.close();
            packBuffer=new byte[1024*257];

        }catch(Exception e){}
    }
    
    public static Context getContext(){
    	
    	return context;
    }
    
    public static void clearDirectory(String path){
    	
    	File file=new File(directory+path);
        // Unless the path is a regular file, it is removed with all its contents and recreated
        // empty.
        if(!file.isFile())
        {
        	delDirectory(file);
        	file.mkdirs();
        }
    }
    
    private static void delDirectory(File file){
    	
        // Children go first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()){
            File files[]=file.listFiles();
            for (int i=0;i<files.length;i++){
            	delDirectory(files[i]);
            }
        }
        file.delete();
    }
    
    public static String getBaseDirectory(){
    	
    	return directory;
    }
    
    public static long getFreeSpace(){
    	
    	// Reports free bytes on the external storage root, not a figure for this app's directory.
    	StatFs sf=new StatFs(Environment.getExternalStorageDirectory().getPath());
    	return sf.getFreeBytes();
    }
    
    public static String[] getFileList(String path){
    	
    	path=directory+path;
        return new File(path).list();
    }
    
    public static void usePatch(boolean use){
    	
    	usePatch=use;
    }
    
    public static InputStream getResourceContent(String path){

    	if(usePatch){
			
			String updatePath=UpdateDirectory+"/"+path;
			if(fileIsExist(updatePath))
			{
				return getFileContent(updatePath);
			}else{
				
				String resourcePath=ResourceDirectory+"/"+path;
				if(fileIsExist(resourcePath))
				{
					return getFileContent(resourcePath);
				}
			}
		}
    	
    	try{
    		
            if(resMapping==null)
            {
            	return context.getAssets().open(path);
            }
            
            int index=findMapping(path);
            InputStream is=context.getAssets().open(getMappingPath(resMapping[index]));
            // index points at the pak number; the next int is the entry's offset within that pak.
            is.skip(resMapping[index+1]);
            
            // Short WAV entries (fewer than 256 KiB left in the stream) and shaders are stored
            // with a 4-byte length prefix. They are copied into packBuffer, so the returned stream
            // shares it, and the next such call overwrites its bytes.
            boolean shortWav=path.endsWith(".wav")&&is.available()<(1024*256);
            boolean shader=path.endsWith(".fs")||path.endsWith(".vs");
            
            if(shortWav||shader){
            	
            	int size=readInt(is);
            	new DataInputStream(is).readFully(packBuffer,0,size);
            	is.close();
            	return new ByteArrayInputStream(packBuffer,0,size);
            }
            return is;
        }catch(Exception e)
        {
        	return null;
        }
    }
    
    public static boolean resourceIsExist(String path){
    	
    	if(usePatch){
			
			if(fileIsExist(ResourceDirectory+"/"+path)||fileIsExist(UpdateDirectory+"/"+path)){
				
				return true;
			}
		}
    	
    	try{
    		
            if(resMapping==null)
            {
            	context.getAssets().open(path).close();
            	return true;
            }
            
            // With a mapping, existence rests on the String.hashCode of the path alone.
            if(findMapping(path)<0)return false;
            else
            {
            	return true;
            }
        }catch(Exception e)
        {
        	return false;
        }
    }
    
    private static int readInt(InputStream in)throws IOException{
    	
        int i0=in.read();
        int i1=in.read();
        int i2=in.read();
        int i3=in.read();
        
        // A read at end of stream returns -1, which makes the OR negative.
        if((i0|i1|i2|i3)<0)throw new EOFException();
        
        // Big-endian: bytes 0, 0, 1, 0 give 256.
        return (i0<<24)+(i1<<16)+(i2<<8)+(i3<<0);
    }
    
    private static String getMappingPath(int pakNumber){
    	
        // Pads to four digits: 7 gives 0007.pak, 42 gives 0042.pak, and 12345 keeps all five
        // digits.
        if(pakNumber<10){
        	
            return "000"+pakNumber+".pak";
        }else if(pakNumber<100){
        	
            return "00"+pakNumber+".pak";
        }else if(pakNumber<1000){
        	
            return "0"+pakNumber+".pak";
        }
        return pakNumber+".pak";
    }
    
    private static int findMapping(String path){
    	
        int entryHash,mid,low,high,hash=path.hashCode();

        low=0;
        high=resMapping.length/3;

        while(high>=low){
        	
            mid=(high-low>>1)+low;
            entryHash=resMapping[mid*3];
            if(hash==entryHash)
            {
            	// Returns the index after the hash, which is where the pak number sits.
            	return mid*3+1;
            }else if(hash>entryHash)
            {
            	low=mid+1;
            }else
            {
            	high=mid-1;
            }
        }
        return -1;
    }

    public static void setFileContent(String path,byte[] datas,boolean append){
    	
        try{

        	// When append is true, the bytes are added to an existing file; otherwise the file is
        	// replaced. Errors are printed and ignored.
        	FileOutputStream fos=new FileOutputStream(directory+path,append);
            try{fos.write(datas);}finally{fos.close();}
        }catch(Exception e){e.printStackTrace(System.out);}
    }
    
    public static InputStream getFileContent(String path){
    	
        try{
        	
            // Null if the file cannot be opened.
            return new FileInputStream(directory+path);

        }catch(Exception e){e.printStackTrace(System.out);}
        
        return null;
    }
    
    public static void deleteFile(String path){
    	
        File file=new File(directory+path);
        file.delete();
    }
    
    public static boolean fileIsExist(String filePath){
    	
    	return new File(directory+filePath).exists();
    }
}
