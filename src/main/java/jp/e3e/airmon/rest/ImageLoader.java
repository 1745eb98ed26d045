/*
 * Streams the body of a URL into a local file in chunks of up to 1024 bytes, overwriting the file.
 * Both streams are closed in a finally block whether or not the copy succeeds.
 */
package jp.e3e.airmon.rest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader {
    private static final int BUFFER_SIZE = 1024;
    /**
     * Connecting may take up to 30000 ms, and each read up to 5000 ms; a read that stalls longer
     * throws an IOException.
     */
    private static final int TIMEOUT_CONNECT = 30000;
    private static final int TIMEOUT_READ = 5000;

    /**
     * ダウンロード処理
     *
     * @param urlStr
     * @param savefile
     * @throws IOException
     */
    public static void download(String urlStr, File savefile) throws IOException {

        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        byte data[] = new byte[BUFFER_SIZE];
        int length;

        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        try {
            InputStream inputStream = conn.getInputStream();
            bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
            fos = new FileOutputStream(savefile);

            // read returns how many bytes it actually filled, and only that many are written; a
            // 2500-byte body may be written as 1024, 1024, then 452.
            while ((length = bis.read(data)) != -1) {
                fos.write(data, 0, length);
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }
}
