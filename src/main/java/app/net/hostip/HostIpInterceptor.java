/*
 * Sets the X-Host-IP header to the address of the socket the request is about to be written to,
 * unless the header already holds a non-empty value.
 */
package app.net.hostip;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：请求头中没有 X-Host-IP 时，写入当前连接的服务器 IP
 */
public class HostIpInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Connection connection = chain.connection();
        // chain.connection() is non-null only when this runs as a network interceptor. Used as an
        // application interceptor, it forwards the request unchanged.
        if (connection != null) {
            String hostIpHeader = request.header("X-Host-IP");
            if (TextUtils.isEmpty(hostIpHeader)) {
                // getInetAddress returns null for an unconnected socket, so the header is then
                // left unset.
                InetAddress inetAddress = connection.socket().getInetAddress();
                String hostIp = inetAddress == null ? null : inetAddress.getHostAddress();

                if (!TextUtils.isEmpty(hostIp)) {
                    Request.Builder builder = request.newBuilder();
                    builder.header("X-Host-IP", hostIp);
                    request = builder.build();
                }
            }
        }
        return chain.proceed(request);
    }
}
