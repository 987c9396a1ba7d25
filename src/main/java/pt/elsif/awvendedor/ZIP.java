/*
 * Packs a list of files into a zip archive with no folders, and extracts an archive into a folder.
 * zip stores each file under its name after the last '/'. Two inputs with the same name therefore
 * clash, and putNextEntry throws, so zip returns false and deletes the archive. unzip creates the
 * target folder and each entry's parent folders, and skips any entry whose path resolves outside
 * the target. Both methods store their arguments in fields, and _dirChecker reads _location, so
 * unzip must set it first.
 */
package pt.elsif.awvendedor;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIP {
    private static final int BUFFER = 2048;
 
    private String[] _files;
    private String _zipFile;
    private String _location;
 
    /**
     * Returns false after an error, which is printed; the partial archive is then deleted.
     */
    public boolean zip(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
 
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try  {
            FileOutputStream dest = new FileOutputStream(_zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
 
            for(int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
 
                // Only the part after the last '/' is kept, for example "/sdcard/a/b.txt" becomes
                // the entry "b.txt".
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
 
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
 
            out.close();
            // Clearing out marks success, so the finally block does not delete the finished
            // archive.
            out = null;
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            _close(origin);
            if (out != null) {
                _close(out);
                new File(_zipFile).delete();
            }
        }
 
    }
 
    /**
     * location is joined to entry names without a separator, so it must end with one, e.g.
     * "/data/x/" plus "f.txt". Returns false when the extraction failed or stopped part way.
     */
    public boolean unzip(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
 
        // Creates the target folder itself, using the _location assigned just above.
        _dirChecker("");
 
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try  {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // The trailing separator stops a sibling folder from passing the prefix test: with
            // target "/d/x", a path in "/d/xy/f" starts with "/d/x" but not with "/d/x/".
            String destino = new File(_location).getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());
 
                if(ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(destino)) {
                    // entrada fora da pasta de destino: ignorada
                    zin.closeEntry();
                } else {
                    // Parent folders are created here, as archives need not hold directory entries.
                    _dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf("/") + 1));
                    fout = new FileOutputStream(_location + ze.getName());
                    byte[] buffer = new byte[1024];

                    int count ;

                    // Reads only the current entry until ZipInputStream reports its end.
                    while ((count = zin.read(buffer)) > 0) {
                        fout.write(buffer, 0, count);
                    }

                    zin.closeEntry();
                    fout.close();
                }
 
            }
            zin.close();
            return true;
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        } finally {
            _close(fout);
            _close(zin);
        }
 
    }
 
    /**
     * Accepts null, so the finally blocks can pass streams that were never opened, and it logs
     * close errors instead of throwing.
     */
    private static void _close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.w("ZIP", "close", e);
        }
    }
 
    /**
     * mkdirs creates every missing parent, and its result is not checked, so a folder that cannot
     * be made only shows up as an error when the file is opened. An empty dir checks the target
     * folder itself.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);
 
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
