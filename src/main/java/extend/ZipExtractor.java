/*
 * Extracts a zip archive under the base directory into a target directory, and rejects any entry
 * whose canonical path falls outside it. resolveFile builds each file's parent folders from the
 * slash-separated entry name before the bytes are copied.
 */
package extend;

import adapter.AdaIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {

    public static void unzipFile(String path , String dir) throws Exception {

        File src = new File(AdaIO.getBaseDirectory() + path);
        File dest = new File(AdaIO.getBaseDirectory() + dir);

        // mkdir creates only the last level, so the target's parent must already exist.
        if (!dest.exists()) dest.mkdir();
        String destPath = dest.getCanonicalPath();

        ZipFile zFile = new ZipFile(src);
        Enumeration e = zFile.entries();
        // One 1024-byte buffer is reused for every entry.
        byte[] b = new byte[1024];

        while (e.hasMoreElements()) {
            ZipEntry zi = (ZipEntry) e.nextElement();
            String entryPath = new File(dest , zi.getName()).getCanonicalPath();
            // A name such as ../x resolves outside the target, so the zip is closed and the whole
            // run stops.
            if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                zFile.close();
                throw new IOException("Zip entry outside target directory: " + zi.getName());
            }
            File f = resolveFile(dest.getAbsolutePath() , zi.getName());
            // Directory names end in '/', which split drops, so resolveFile returns the directory
            // itself here.
            if (zi.isDirectory()) {
                f.mkdirs();
                continue;
            }
            // Both streams close, and an error closes the zip before it is thrown on.
            try (OutputStream os= new BufferedOutputStream(new FileOutputStream(f));
                    InputStream is= new BufferedInputStream(zFile.getInputStream(zi))) {
                int readLen=0;
                while ((readLen=is.read(b,0,1024))!=-1){
                    os.write(b,0,readLen);
                }
            } catch (Exception ex) {
                zFile.close();
                throw ex;
            }
        }
        zFile.close();
    }

    private static File resolveFile(String dir , String name) {

        // Example: a/b/c.txt creates dir/a/b and returns dir/a/b/c.txt, while a bare name returns
        // dir/name.
        String[] paths = name.split("/");
        File f = new File(dir);
        if (paths.length > 1) {
            for (int k = 0 ; k < paths.length-1 ; k++) {
                f = new File(f , paths[k]);
            }
        }
        if (!f.exists()) {
            f.mkdirs();
        }
        return new File(f , paths[paths.length-1]);
    }
}
