/*
 * Fetches an image with an HTTP GET and decodes it into a Bitmap, returning null instead of
 * throwing on any failure.
 */
package p.a.e.e.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 默认图片加载器
 *
 */
public class HttpBitmapLoader implements BitmapLoader {

    @Override
    public Bitmap load(String imageUrl) {
        // Stays null unless decoding succeeds, so callers get null for bad URLs, timeouts, HTTP
        // error statuses or non-image data.
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL picUrl = new URL(imageUrl);
            conn = (HttpURLConnection) picUrl.openConnection();

            //设置连接超时为3秒
            conn.setConnectTimeout(3000);
            //设置读取超时为3秒
            conn.setReadTimeout(3000);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(true);
            conn.setDoOutput(false);

            conn.setRequestMethod("GET");
            // Asks the server not to keep the connection alive, in line with the disconnect in the
            // finally block.
            conn.setRequestProperty("Connection", "close");


            is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            // Catches every Exception, including malformed URLs and timeouts; the stack trace is
            // printed and null is returned.
            e.printStackTrace();
        }finally {
            if(conn != null){
                conn.disconnect();
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
