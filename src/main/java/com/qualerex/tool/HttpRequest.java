/*
 * Wraps HttpURLConnection so that native code can drive one HTTP request step by step and be told
 * each outcome through JNI callbacks. createHttpRequest builds the connection from process-wide
 * proxy, timeout and TLS settings kept in static fields. StartReq, sendContent,
 * SendContentFinished and readData then post blocking work to mRequestHandler. Each result is
 * posted back through mMainHandler to a native method that receives mNativeObjPtr. Callers must
 * keep that order, because each step uses a stream or handler that the step before set up. close
 * marks the object closed so that later results are dropped, then tears down the handler and the
 * connection.
 */
package com.qualerex.tool;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequest {

    private static final String TAG = "HttpRequest";
    
    private HttpURLConnection mUrlConnection = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    /**
     * Integer.MAX_VALUE means no response code has been read yet; once SendContentFinished
     * replaces it, sendContentSync refuses to write.
     */
    private int mRspCode = Integer.MAX_VALUE;
    private String mRequestUrl = "";
    /**
     * Handle passed unchanged to every native callback; close sets it to 0.
     */
    private long mNativeObjPtr = 0;
    /**
     * Written under the lock on the TAG string; once it is true, the callback helpers return
     * without posting and getErrCode stops logging.
     */
    private boolean mClosed = false;
    /**
     * Set by httpHeaderAvaliable to the server's Content-Length, or to -1 when that is missing or
     * 0; it is 0 before headers arrive.
     */
    private int mRspContentLength = 0;
    private Map<String, List<String>> mHeaderFields = null;
    /**
     * The proxy and timeout statics are read only in createHttpRequest, so changing them affects
     * later requests, not ones already built.
     */
    private static Proxy mHttpProxy = Proxy.NO_PROXY;
    private static String mHttpProxyUser = null;
    private static String mHttpProxyPswd = null;
    private static int mConnectTimeout = 30 * 1000;
    private static int mReadTimeout = 30 * 1000;
    /**
     * Unlike the proxy and timeouts, this flag is read at handshake time by SwitchableTrustManager
     * and the shared verifier, so a change also reaches connections already created.
     */
    private static boolean mVerifyHTTPSCert = true;
    private ThreadHandler mRequestHandler = null;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so every native
     * callback runs on that thread; on a thread without a Looper it throws, and createHttpRequest
     * then returns null.
     */
    private Handler mMainHandler = new Handler();
    /**
     * Cap for both timeouts: two hours in milliseconds, 7,200,000.
     */
    private static final int MAX_TIMEOUT = 2 * 60 * 60 * 1000;

    /**
     * Codes passed to httpRequestFailed; getErrCode maps exceptions onto them.
     */
    public static final int HTTPERR_UNKNOW = 0;
    public static final int HTTPERR_TIMEOUT = 1;
    public static final int HTTPERR_ADDRERR = 2;
    public static final int HTTPERR_RSPDATERR = 3;
    public static final int HTTPERR_SSL_ERR = 4;
    
    /**
     * An empty or null host clears the proxy and its credentials; otherwise an HTTP proxy is
     * stored, and the user and password are later sent as Basic proxy authorization.
     */
    static public boolean SetProxy(String hostName, short port, String user, 
            String pswd) {
        
        try {
            if (TextUtils.isEmpty(hostName)) {
                mHttpProxy = Proxy.NO_PROXY;
                mHttpProxyUser = "";
                mHttpProxyPswd = "";
            }
            else {
                // For example, the short -25536 (0x9C40) is masked back to port 40000.
                mHttpProxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(hostName, port & 0xFFFF)); // a Java short, but an unsigned port
                mHttpProxyUser = user;
                mHttpProxyPswd = pswd;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the connect and receive timeouts are used; the resolve and send values are ignored.
     * Values above MAX_TIMEOUT are clamped, so 10,000,000 becomes 7,200,000. Smaller values pass
     * unchanged, and a negative one makes setConnectTimeout or setReadTimeout throw in
     * createHttpRequest, which then returns null.
     */
    public static boolean SetTimeouts(int dwResolveTimeout, int dwConnectTimeout, 
            int dwSendTimeout, int dwReceiveTimeout) {
        
        mConnectTimeout = dwConnectTimeout > MAX_TIMEOUT ? MAX_TIMEOUT : dwConnectTimeout;
        mReadTimeout = dwReceiveTimeout > MAX_TIMEOUT ? MAX_TIMEOUT : dwReceiveTimeout;
        
        CRLog.i(TAG + " SetTimeouts mConnectTimeout:" + mConnectTimeout + 
                " mReadTimeout:" + mReadTimeout);
        
        return true;
    }
    
    public static void SetVerifyHTTPSCert(boolean bCheck) {
        mVerifyHTTPSCert = bCheck;
    }
    
    public static boolean bVerifyHTTPSCert() {
        return mVerifyHTTPSCert;
    }
    
    private HttpRequest(HttpURLConnection urlConnection, long ptrObj) {
        mUrlConnection = urlConnection;
        mRequestUrl = urlConnection.getURL().toString();
        mNativeObjPtr = ptrObj;
    }

    /**
     * Returns null on any failure, such as a bad URL, an openConnection error or a missing TLS
     * factory, and logs the message. Nothing is sent here; the connection is opened in StartReq.
     */
    static HttpRequest createHttpRequest(String urlString, long objPtr) {
        try {
            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection(mHttpProxy);
            // Credentials are attached only when a proxy is set and the user name is non-empty; a
            // null password becomes empty, so user "u" is encoded as "u:".
            if (mHttpProxy != Proxy.NO_PROXY && !TextUtils.isEmpty(mHttpProxyUser)) {
                String credentials = mHttpProxyUser + ":" + (mHttpProxyPswd == null ? "" : mHttpProxyPswd);
                connection.setRequestProperty("Proxy-Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            // HTTPS connections share one socket factory and one hostname verifier, both of which
            // check mVerifyHTTPSCert on each handshake.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection)connection;
                httpsConn.setSSLSocketFactory(getTrustedFactory());
                httpsConn.setHostnameVerifier(getTrustedVerifier());
            }
            
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setUseCaches(false);
            return new HttpRequest(connection, objPtr);
        } catch (Exception e) {
            CRLog.w("%s createHttpRequest ex:%s", TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Creates the handler that every later step posts to, so sendContent, SendContentFinished,
     * readData and close all need this to have run first. A failure creating it is reported
     * through requestFailed.
     */
    void StartReq(final String verb, final int contentLength, final ArrayList<String> exHeaders) {
        try {
            mRequestHandler = ThreadHandler.createHandler(TAG);
            mRequestHandler.post(new Runnable() {
                public void run() {
                    sendHttpRequestSync(mUrlConnection, verb, contentLength, exHeaders);
                }
            });
        } catch (Exception e) {
            int errCode = getErrCode(e);
            requestFailed(errCode, e.getMessage());
        }
    }

    /**
     * Sets the method and headers, connects, reports sendRequestComplete, and opens the request
     * body stream only when contentLength > 0. Any exception is reported through requestFailed and
     * returns false.
     */
    private boolean sendHttpRequestSync(HttpURLConnection con, String verb, int contentLength,
            ArrayList<String> exHeaders) {

        try {
            con.setRequestMethod(verb);
            // Identity encoding keeps the response body uncompressed, so the Content-Length
            // reported later applies to the bytes readDataSync passes on.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setRequestProperty("Connection", "close");
            if (exHeaders != null) {
                for (String info : exHeaders) {
                    // Splitting at the first colon only keeps values that contain colons whole, so
                    // "Range:bytes=0-10" gives name "Range". Entries without a colon are skipped,
                    // and nothing is trimmed, so a space after the colon stays in the value.
                    String[] infos = info.split(":", 2);
                    if (infos.length >= 2) {
                        con.setRequestProperty(infos[0], infos[1]);
                    }
                }
            }

            if (contentLength > 0) {
                con.setDoOutput(true);
                con.setDoInput(true);
            }

            con.connect();

            // Reported once connected and before any body bytes are written.
            sendRequestComplete();

            if (contentLength > 0) {
                // The body stream is requested only after connect, and only when doOutput was
                // enabled above.
                mOutputStream = con.getOutputStream();
            }

            return true;
        } catch (Exception e) {
            requestFailed(getErrCode(e), e.getMessage());
        }

        return false;
    }
    
    /**
     * Maps exceptions to HTTPERR codes: host, service and URL errors become ADDRERR, socket
     * timeouts become TIMEOUT and SSLException becomes SSL_ERR. Anything else becomes UNKNOW.
     */
    private int getErrCode(Exception e) {

        if (!mClosed) {
            CRLog.w(TAG + " url:" + mRequestUrl + 
                    " ex:" + e.toString());
        }
        
        if (e instanceof UnknownHostException ||
                e instanceof UnknownServiceException ||
                e instanceof MalformedURLException) {
            return HTTPERR_ADDRERR;
        }
        else if (e instanceof SocketTimeoutException) {
            return HTTPERR_TIMEOUT;
        }
        else if (e instanceof SSLException) {
            return HTTPERR_SSL_ERR;
        }
        else {
            return HTTPERR_UNKNOW;
        }
    }

    /**
     * Needs StartReq first, since mRequestHandler is null until then.
     */
    public void sendContent(final byte[] dat) {
        mRequestHandler.post(new Runnable() {
            public void run() {
                sendContentSync(dat);
            }
        });
    }

    public boolean sendContentSync(final byte[] dat) {
        
        try {
            // Once the status is known the body stream has already been closed, so writing is
            // refused.
            if (mRspCode != Integer.MAX_VALUE) {
                // http 请求已经返回
                return false;
            }
            
            // null data, or a request with no body stream because contentLength was 0, counts as
            // success but gives no callback.
            if (mOutputStream != null && dat != null) {
                mOutputStream.write(dat);
                mOutputStream.flush();
                
                final int datLen = dat.length; 
                mMainHandler.post(new Runnable() {
                    public void run() {
                        sendContentComplete(mNativeObjPtr, datLen);
                    }
                });
            }
            
            return true;
        }
        catch (Exception e) {
            requestFailed(getErrCode(e), e.getMessage());
            return false;
        }
    }
    
    /**
     * Closing the body stream ends the upload, and getResponseCode then blocks until the status
     * line arrives. Codes below 400 read the normal stream and codes of 400 or more read the error
     * stream, so the body of a 404 is still delivered through readData.
     */
    public void SendContentFinished() {
        mRequestHandler.post(new Runnable() {
            public void run() {
                
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                        mOutputStream = null;
                    }

                    mRspCode = mUrlConnection.getResponseCode();
                    int rspContentLength = mUrlConnection.getContentLength();
                    if (mRspCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        mInputStream = mUrlConnection.getInputStream();
                    } else {
                        mInputStream = mUrlConnection.getErrorStream();
                    }
                    
                    mHeaderFields = mUrlConnection.getHeaderFields();
                    
                    httpHeaderAvaliable(rspContentLength);
                }
                catch (Exception e) {
                    requestFailed(getErrCode(e), e.getMessage());
                }
            }
        });
    }

    public int getContentLength() {
        return mRspContentLength;
    }

    /**
     * Flattens headers into "Name: value\r\n" lines, one line for each value, so two Set-Cookie
     * values give two lines. The null key, which HttpURLConnection uses for the status line, is
     * written without a name prefix. ETag quotes are removed, so "abc" with its quotes becomes
     * abc.
     */
    public String getHttpHeaders() {
        
        if (mHeaderFields == null) {
            return "";
        }
        
        StringBuffer buffer = new StringBuffer();

        Set<String> keys = mHeaderFields.keySet();

        for (String key : keys) {
            List<String> values = mHeaderFields.get(key);

            boolean keyNotNull = !TextUtils.isEmpty(key);

            for (String value : values) {

                String val = value;

                if ("ETag".equalsIgnoreCase(key)) { // header names are case-insensitive
                    val = value.replace("\"", "");
                }

                if (keyNotNull) {
                    buffer.append(key);
                    buffer.append(": ");
                }

                buffer.append(val);
                buffer.append("\r\n"); // one line for each value
            }
        }
        
        return buffer.toString(); 
    }

    public void readData(final int maxToRead) {
        mRequestHandler.post(new Runnable() {
            public void run() {
                readDataSync(maxToRead);
            }
        });
    }

    /**
     * Makes a single read of up to maxToRead bytes, which may return fewer. A result of 0 or -1
     * ends the body: the stream is closed and the connection disconnected, and that length is
     * still sent to native code as the end signal. With no stream, for example after the end was
     * reached or when getErrorStream gave null, length 0 is reported. A negative maxToRead throws
     * and is reported as HTTPERR_UNKNOW.
     */
    private boolean readDataSync(final int maxToRead) {
        
        try {
            // The whole buffer goes to the callback even after a short read; only the first datLen
            // bytes are valid.
            final byte[] data = new byte[maxToRead];
            int length = 0;

            if (mInputStream != null) {
                length = mInputStream.read(data);
                if (length <= 0) {
                    mInputStream.close();
                    mInputStream = null;
                    mUrlConnection.disconnect();
                }
            }
            
            final int datLen = length;
            mMainHandler.post(new Runnable() {
                public void run() {
                    readDataComplete(mNativeObjPtr, data, datLen);
                }
            });
            
            return true;
        }
        catch (Exception e) {
            requestFailed(getErrCode(e), e.getMessage());
        }
        
        return false;
    }

    /**
     * Checks mClosed under the same TAG-string lock as close, and posts nothing once close has
     * run.
     */
    private void sendRequestComplete() {
        synchronized (TAG) {
            if (mClosed) {
                return;
            }
        }
        
        mMainHandler.post(new Runnable() {
            public void run() {
                sendRequestComplete(mNativeObjPtr);
            }
        });
    }

    private void httpHeaderAvaliable(final int contentLength) {
        synchronized (TAG) {
            if (mClosed) {
                return;
            }
        }

        // A missing (-1) or zero Content-Length is stored as -1, while the native callback
        // receives the raw value.
        if (contentLength <= 0) {
            mRspContentLength = -1;
        }
        else {
            mRspContentLength = contentLength;
        }
        
        mMainHandler.post(new Runnable() {
           public void run() {
               try {
                   httpHeaderAvaliable(mNativeObjPtr, contentLength);
               }
               catch (Exception e) {
                   CRLog.w("%s httpHeaderAvaliable ex:%s", TAG, e.getMessage());
               }
           }
        });
    }
    
    /**
     * Logs only when there is a description; the native side receives just the code.
     */
    private void requestFailed(final int errCode, final String errDesc) {
        
        synchronized (TAG) {
            if (mClosed) {
                return;
            }
        }
        
        if (!TextUtils.isEmpty(errDesc)) {
            CRLog.w("requestFinished(" + mRequestUrl + ") " + "errCode:" + 
                    errCode + " errDesc:" + errDesc);
        }

        mMainHandler.post(new Runnable() {
            public void run() {
                try {
                    httpRequestFailed(mNativeObjPtr, errCode);
                }
                catch (Exception e) {}
            }
        });
    }

    /**
     * Implemented in native code. The posted Runnables read mNativeObjPtr when they run, so a
     * callback already queued when close runs receives 0.
     */
    private native void sendRequestComplete(long objPtr);
    private native void sendContentComplete(long objPtr, int datLen);
    private native void readDataComplete(long objPtr, byte[] data, int length);
    private native void httpHeaderAvaliable(long objPtr, int contentLength);
    private native void httpRequestFailed(long objPtr, int errCode);

    /**
     * mClosed is set first so that results still pending are suppressed; then the handler is
     * destroyed and the connection is disconnected. Any exception is ignored.
     */
    void close() {
        try {
            
            synchronized (TAG) {
                mClosed = true;
            }
            
            mNativeObjPtr = 0;

            mRequestHandler.destroy();
            mRequestHandler = null;
            mUrlConnection.disconnect();
        }
        catch (Exception e) {}
    }
    
    /**
     * With verification on, the chain must be non-empty and accepted by every default platform
     * trust manager, and each certificate must be within its validity dates now. With verification
     * off, every server chain is accepted.
     */
    private static final class SwitchableTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                throws CertificateException {
            
            if (!HttpRequest.bVerifyHTTPSCert()) {
                return;
            }
            
            if (x509Certificates == null) {
                throw new CertificateException("check server x509Certificates is null");
            }
            if (x509Certificates.length <= 0) {
                throw new CertificateException("check server x509Certificates is empty");
            }

            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted CAs.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    ((X509TrustManager) manager).checkServerTrusted(x509Certificates, authType);
                }
            }
            catch (NoSuchAlgorithmException | KeyStoreException e) {
            }

            // Checks every certificate in the chain against the current time, not only the leaf;
            // checkValidity throws a CertificateException subtype when a certificate is expired or
            // not yet valid.
            Date nowTime = new Date(System.currentTimeMillis());
            for (X509Certificate cer : x509Certificates) {
                cer.checkValidity(nowTime);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static SSLSocketFactory TRUSTED_FACTORY = null;

    /**
     * Built lazily once and cached. If setup throws, null is returned and setup is retried on the
     * next call; a null factory makes setSSLSocketFactory throw, so createHttpRequest returns
     * null.
     */
    @SuppressLint("TrulyRandom")
    private static SSLSocketFactory getTrustedFactory() throws IOException {
        if (TRUSTED_FACTORY == null) {
            try {
                final TrustManager[] trustManagers = new TrustManager[] { new SwitchableTrustManager() };
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
                TRUSTED_FACTORY = sslContext.getSocketFactory();
            } catch (Exception e) {}
        }
        return TRUSTED_FACTORY;
    }
    
    private static HostnameVerifier TRUSTED_VERIFIER = null;

    /**
     * Created once and cached. With verification on, it defers to the platform default verifier
     * and logs a mismatch; with verification off, it accepts any host name.
     */
    private static HostnameVerifier getTrustedVerifier() {
        if (TRUSTED_VERIFIER == null)
            TRUSTED_VERIFIER = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {

                    if (HttpRequest.bVerifyHTTPSCert()) {
                        HostnameVerifier hv = HttpsURLConnection
                                .getDefaultHostnameVerifier();

                        boolean rslt = hv.verify(hostname, session);
                        
                        if (!rslt) {
                            CRLog.i("%s HostnameVerifier fail hostname:%s", TAG, hostname);
                        }
                        
                        return rslt;
                    }
                    else {
                        return true;
                    }
                }
            };
        return TRUSTED_VERIFIER;
    }
}
