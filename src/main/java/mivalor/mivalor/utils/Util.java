/*
 * Copies a file's bytes into another through an 8 KB buffer.
 */
package mivalor.mivalor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    /**
     * Copies src into dst, replacing whatever dst held. The folder of dst must already exist.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the outer try, so src is still closed when dst cannot be opened.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Writes only the bytes read, since the last chunk may fill part of the
                    // buffer.
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
