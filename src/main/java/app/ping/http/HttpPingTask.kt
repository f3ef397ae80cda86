/*
 * Sends one HTTP POST probe per address and reports its timings and outcome. ping builds a fresh
 * OkHttp client with a new MetricsEventListener that fills an HttpPingMetrics object. It then
 * posts body_size zero bytes with caching disabled and drains the response. The metrics, start and
 * end times, host and a result code go into a DialRadarInfo for RadarReporter. A failure is
 * reported the same way, using toRespCode and the exception message, and onFinish runs after
 * either path.
 */
package app.ping.http

import app.log.Logger
import app.network.ssl.SslConfig
import app.radar.base.BasePingTask
import net.bridatro.report.DialRadarInfo
import net.bridatro.report.RadarReporter
import app.radar.data.RadarDataUtils
import java.io.IOException
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.security.cert.CertificateException
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpPingTask(params: HttpPingConfig, dialRadarName: String, scheduler: ScheduledExecutorService) :
    BasePingTask<HttpPingConfig>(params, dialRadarName, scheduler) {
    
    override val mode: String = "httpping"
    override fun ping(address: String, params: HttpPingConfig, parentTaskTag: String, onFinish: () -> Unit) {
        val metricModel = HttpPingMetrics()
        val client = createClient(metricModel)
        // Set here as well so the failure report has a start time if building the request throws,
        // for example on a malformed URL.
        var now = System.currentTimeMillis()
        try {
            val builder = Request.Builder()
            builder.cacheControl(CacheControl.Builder().noCache().build())
            builder.url(address)
            builder.post(RequestBody.create(MediaType.parse("application/octet-stream"), ByteArray(params.body_size.toInt())))
            val request = builder.build()
            // Reset just before the call so start_time excludes building the request and
            // allocating the body array.
            now = System.currentTimeMillis()
            val call = client.newCall(request)

            // Returns normally for any HTTP status, so a 4xx or 5xx response is still reported
            // below with resp_code 0.
            val httpResponse = call.execute()
            
            // Read the whole response body so that its timings are recorded
            httpResponse.body()?.source()?.request(Long.MAX_VALUE)
            // The buffered body is read out and discarded; only the timings the listener records
            // are used.
            val response = httpResponse.body()?.source()?.buffer()
            response?.readString(Charsets.UTF_8)
            val end = System.currentTimeMillis()
            val radarData = RadarDataUtils.toRadarData(metricModel)
            Logger.info(logTag, "$radarData")
            val info = DialRadarInfo().apply {
                this.mode = this@HttpPingTask.mode
                this.task_id = RadarDataUtils.makeTaskId(parentTaskTag, taskIndex, mode)
                this.dial_radar_name = dialRadarName
                this.start_time = now
                this.end_time = end
                this.host = address
                this.resp_code = 0
                this.resp_error_msg = ""
                this.radar_data = radarData
            }
            RadarReporter.report(info)
        } catch (e: Exception) {
            val end = System.currentTimeMillis()
            val radarData = RadarDataUtils.toRadarData(metricModel)
            Logger.error(logTag, "http ping 失败[$e$radarData")
            val info = DialRadarInfo().apply {
                this.mode = this@HttpPingTask.mode
                this.task_id = RadarDataUtils.makeTaskId(parentTaskTag, taskIndex, mode)
                this.dial_radar_name = dialRadarName
                this.start_time = now
                this.end_time = end
                this.host = address
                this.resp_code = e.toRespCode()
                // Falls back to the exception class name when the message is null.
                this.resp_error_msg = e.message ?: e.javaClass.name
                this.radar_data = radarData
            }
            RadarReporter.report(info)
        }
        onFinish()
    }
    
    /**
     * A new client per ping gives each call its own listener, metrics and empty connection pool,
     * so no earlier connection is reused and DNS, TCP and TLS are measured every time.
     */
    private fun createClient(metricModel: HttpPingMetrics): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(15L, TimeUnit.SECONDS)
        builder.writeTimeout(20L, TimeUnit.SECONDS)
        builder.readTimeout(20L, TimeUnit.SECONDS)
        builder.cache(null)
        builder.eventListener(MetricsEventListener(metricModel))
        builder.connectionPool(ConnectionPool(1, 1L, TimeUnit.MILLISECONDS))

        val sslSocketFactory = SslConfig.sslContext.socketFactory
        builder.sslSocketFactory(sslSocketFactory, SslConfig.trustManager)
        // With retries off, a connect failure surfaces at once, so the report reflects the first
        // attempt.
        builder.retryOnConnectionFailure(false)
        return builder.build()
    }
    
    /**
     * Maps a failure to its report code. ProtocolException, MalformedURLException and
     * UnknownServiceException are IOException subclasses, so they are matched before the
     * IOException branch to get 10000 rather than 10040. SocketTimeoutException is listed
     * separately because it is not a SocketException. Example: UnknownHostException gives 10010,
     * EOFException 10040 and IllegalArgumentException 10000.
     */
    private fun Exception.toRespCode(): Int {
        return when (this) {
            is UnknownHostException -> 10010
            is SSLException, is CertificateException -> 10020
            is SocketException, is SocketTimeoutException -> 10030
            else -> when(this) {
                is ProtocolException,
                is MalformedURLException,
                is RejectedExecutionException,
                is UnknownServiceException,
                is URISyntaxException -> 10000
                is IOException -> 10040
                else -> 10000
            }
        }
    }
}
