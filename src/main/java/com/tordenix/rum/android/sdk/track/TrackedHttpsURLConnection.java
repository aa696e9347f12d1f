/*
 * Presents an HTTPS connection that callers can still cast to HttpsURLConnection while its HTTP
 * calls pass through a TrackedHttpURLConnection. Two objects sit behind it: delegate, the
 * connection handed in, and tracked, built around that same delegate when this object is
 * constructed. Request setup, connect, streams, response code and headers all forward to tracked.
 * Cipher suite, certificates, principals, hostname verifier and socket factory forward to
 * delegate. The only state inherited from URLConnection is the URL given to super, and none of the
 * overrides here reads it.
 */
package com.tordenix.rum.android.sdk.track;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTPS form of TrackedHttpURLConnection, so that an https connection stays an
 * HttpsURLConnection: HTTP goes through the tracked connection, TLS straight to the wrapped one.
 */
public class TrackedHttpsURLConnection extends HttpsURLConnection {
    /**
     * The connection that was wrapped. Only the TLS methods at the end of the class call it
     * directly.
     */
    public final HttpsURLConnection delegate;
    /**
     * Created once from delegate and never replaced, so every HTTP-level call made during this
     * object's life reaches the same tracked instance.
     */
    public final TrackedHttpURLConnection tracked;

    public TrackedHttpsURLConnection(HttpsURLConnection delegate) {
        // HttpsURLConnection has no constructor without a URL, so the delegate's URL is passed up.
        // A null delegate throws here, before either field is set.
        super(delegate.getURL());
        this.delegate = delegate;
        this.tracked = new TrackedHttpURLConnection(delegate);
    }

    /**
     * Disconnect goes through tracked like the rest of the HTTP calls, not straight to delegate.
     */
    @Override public void disconnect() { tracked.disconnect(); }
    @Override public void connect() throws IOException { tracked.connect(); }
    @Override public OutputStream getOutputStream() throws IOException { return tracked.getOutputStream(); }
    /**
     * Stream reads come from tracked, so a caller reading the body gets whatever tracked returns,
     * not delegate's stream directly.
     */
    @Override public InputStream getInputStream() throws IOException { return tracked.getInputStream(); }
    /**
     * The response code and message likewise come from tracked, so any tracking tied to reading
     * them happens there.
     */
    @Override public int getResponseCode() throws IOException { return tracked.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return tracked.getResponseMessage(); }
    @Override public Object getContent() throws IOException { return tracked.getContent(); }
    @Override public Object getContent(Class<?>[] classes) throws IOException { return tracked.getContent(classes); }
    @Override public InputStream getErrorStream() { return tracked.getErrorStream(); }
    @Override public boolean usingProxy() { return tracked.usingProxy(); }
    @Override public String getHeaderField(String name) { return tracked.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return tracked.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return tracked.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return tracked.getHeaderFields(); }
    @Override public int getHeaderFieldInt(String name, int fallback) { return tracked.getHeaderFieldInt(name, fallback); }
    @Override public long getHeaderFieldLong(String name, long fallback) { return tracked.getHeaderFieldLong(name, fallback); }
    @Override public long getHeaderFieldDate(String name, long fallback) { return tracked.getHeaderFieldDate(name, fallback); }
    @Override public String getContentType() { return tracked.getContentType(); }
    @Override public String getContentEncoding() { return tracked.getContentEncoding(); }
    @Override public int getContentLength() { return tracked.getContentLength(); }
    @Override public long getContentLengthLong() { return tracked.getContentLengthLong(); }
    @Override public long getDate() { return tracked.getDate(); }
    @Override public long getExpiration() { return tracked.getExpiration(); }
    @Override public long getLastModified() { return tracked.getLastModified(); }
    @Override public Permission getPermission() throws IOException { return tracked.getPermission(); }
    /**
     * Answers from tracked, not from the URL stored by the superclass constructor.
     */
    @Override public URL getURL() { return tracked.getURL(); }
    /**
     * ProtocolException is written out in full because, of java.net, only URL is imported.
     */
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { tracked.setRequestMethod(method); }
    @Override public String getRequestMethod() { return tracked.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { tracked.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { tracked.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return tracked.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return tracked.getRequestProperties(); }
    @Override public void setConnectTimeout(int timeout) { tracked.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return tracked.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { tracked.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return tracked.getReadTimeout(); }
    @Override public void setDoInput(boolean doInput) { tracked.setDoInput(doInput); }
    @Override public boolean getDoInput() { return tracked.getDoInput(); }
    @Override public void setDoOutput(boolean doOutput) { tracked.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return tracked.getDoOutput(); }
    @Override public void setUseCaches(boolean useCaches) { tracked.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return tracked.getUseCaches(); }
    @Override public void setDefaultUseCaches(boolean useCaches) { tracked.setDefaultUseCaches(useCaches); }
    @Override public boolean getDefaultUseCaches() { return tracked.getDefaultUseCaches(); }
    @Override public void setAllowUserInteraction(boolean allow) { tracked.setAllowUserInteraction(allow); }
    @Override public boolean getAllowUserInteraction() { return tracked.getAllowUserInteraction(); }
    @Override public void setIfModifiedSince(long since) { tracked.setIfModifiedSince(since); }
    @Override public long getIfModifiedSince() { return tracked.getIfModifiedSince(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { tracked.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return tracked.getInstanceFollowRedirects(); }
    /**
     * Both the int and the long overloads are overridden, so neither falls through to the
     * superclass's own streaming fields.
     */
    @Override public void setFixedLengthStreamingMode(int length) { tracked.setFixedLengthStreamingMode(length); }
    @Override public void setFixedLengthStreamingMode(long length) { tracked.setFixedLengthStreamingMode(length); }
    @Override public void setChunkedStreamingMode(int chunkLength) { tracked.setChunkedStreamingMode(chunkLength); }
    /**
     * Even the printed form comes from tracked.
     */
    @Override public String toString() { return tracked.toString(); }
    /**
     * From here on the methods skip tracked and act on delegate, so any TLS state read or set here
     * is delegate's own.
     */
    @Override public String getCipherSuite() { return delegate.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return delegate.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return delegate.getServerCertificates(); }
    @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return delegate.getPeerPrincipal(); }
    @Override public Principal getLocalPrincipal() { return delegate.getLocalPrincipal(); }
    /**
     * The setters pass straight to delegate. HttpsURLConnection itself throws
     * IllegalArgumentException for a null verifier or factory, so a null is refused there rather
     * than here.
     */
    @Override public void setHostnameVerifier(HostnameVerifier verifier) { delegate.setHostnameVerifier(verifier); }
    @Override public HostnameVerifier getHostnameVerifier() { return delegate.getHostnameVerifier(); }
    @Override public void setSSLSocketFactory(SSLSocketFactory factory) { delegate.setSSLSocketFactory(factory); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return delegate.getSSLSocketFactory(); }
}
