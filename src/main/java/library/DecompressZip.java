/*
 * Extracts every entry of one zip file into a target folder, creating that folder and any parent
 * folders as needed. Each entry's canonical path must stay inside the target folder, or extraction
 * stops with an IOException. Once the zip stream is open, unzip closes it and then deletes the zip
 * file when it ends, whether extraction succeeded or threw.
 */
package library;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {

    public static final int BUFFER = 2048;
    private static final String TAG = "unzip-file";
    private File _zipFile;
    private File _location;

    public DecompressZip(String zipFile, String location) {
        _zipFile = new File(zipFile);
        _location = new File(location);
    }


    public void unzip() throws IOException {

        if (!_location.exists()) {
            _location.mkdirs();
        }

        ZipInputStream zis = new ZipInputStream(new FileInputStream(_zipFile));
        try {

            ZipEntry ze = null;

            byte data[] = new byte[BUFFER];

            // The trailing separator stops a sibling such as "/data/out2/x" from passing the
            // prefix check for base "/data/out/". An entry named "../x" resolves outside the base
            // and is rejected before anything is written.
            String basePath = new File(_location, "").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }

            while ((ze = zis.getNextEntry()) != null) {
                File f = new File(_location, ze.getName());
                if (!f.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }
                // Folder entries are created as folders, and parent folders of file entries are
                // created as needed.
                if (ze.isDirectory()) {
                    f.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(f));

                try {
                    // Copies until read returns -1 at the end of the current entry, reusing one
                    // 2048-byte buffer for every entry.
                    int count = zis.read(data, 0, BUFFER);
                    while (count > 0) {
                        bis.write(data,0,count);
                        count = zis.read(data, 0, BUFFER);
                    }
                } finally {
                    bis.close();
                }
                zis.closeEntry();
            }
        } catch(EOFException e) {
            Log.e(TAG,"EOF hit",e);
            throw e;
        } finally {
            zis.close();
            _zipFile.delete();
        }

    }
}
