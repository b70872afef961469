/*
 * Sends HTTP GET or POST requests on a new background thread and reports each outcome through a
 * NetworkListener. The four public execute methods differ only in how the request data is
 * supplied: a raw string, a map serialized as JSON, a map as URL-encoded key-value pairs, or raw
 * bytes. All of them funnel into the private execute, which checks the URL, builds the parameter
 * string, opens the connection through getConnection, reads the whole body and tries to parse it
 * as JSON. A rejected URL is reported on the caller's thread; every other callback runs on the
 * worker thread.
 */
package com.zalvovan.pushnotification.network;

import com.zalvovan.pushnotification.util.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkExecutor {
    /**
     * Each request gets one callback: onSuccess when no NetworkError was recorded, otherwise
     * onError.
     */
    public interface NetworkListener {
        /**
         * response is a JSONObject when responseType is JSON_OBJECT and a String when it is
         * STRING.
         */
        void onSuccess(Object response, ResponseType responseType);
        void onError(String errorString, NetworkError error);
    }

    public enum Method {
        GET,
        POST
    }

    public enum ResponseType {
        JSON_OBJECT,
        STRING
    }

    enum ParamType {
        KEY_VALUE,
        JSON,
        STRING
    }

    public void executeString(final String url, final Map<String, String> headers, final String params, final Method method, final NetworkListener networkListener) {
        execute(url, headers, null, params, null, ParamType.STRING, method, networkListener);
    }

    public void executeJson(final String url, final Map<String, String> headers, final Map<String, Object> params, final Method method, final NetworkListener networkListener) {
        execute(url, headers, params, null, null, ParamType.JSON, method, networkListener);
    }

    public void executeKeyValue(final String url, final Map<String, String> headers, final Map<String, Object> params, final Method method, final NetworkListener networkListener) {
        execute(url, headers, params, null, null, ParamType.KEY_VALUE, method, networkListener);
    }

    /**
     * The bytes travel with no string parameter, so urlParamString stays empty and getConnection
     * writes the bytes as the body, which it does only for POST.
     */
    public void executeByteArray(final String url, final Map<String, String> headers, byte[] byteArrayParam, final Method method, final NetworkListener networkListener) {
        execute(url, headers, null, null, byteArrayParam, ParamType.STRING, method, networkListener);
    }

    private void execute(final String url, final Map<String, String> headers, final Map<String, Object> params, final String stringParam, final byte[] byteArrayParam, final ParamType paramType, final Method method, final NetworkListener networkListener) {
        if (url.isEmpty() || !(url.contains("http://") || url.contains("https://"))) {
            DLog.d("Request URL : " + url);
            networkListener.onError("", NetworkError.URL_IS_WRONG);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader br = null;
                InputStreamReader isr = null;
                // These defaults survive when a failure happens before the body is read, so the
                // log then shows responseCode -1 and an empty response.
                String response = "";
                String errorString = "";
                int responseCode = -1;
                NetworkError networkError = NetworkError.NO_ERROR;
                // Starts as JSON_OBJECT and becomes STRING only when parsing fails; on the error
                // path it is never passed to the listener.
                ResponseType responseType = ResponseType.JSON_OBJECT;
                JSONObject responseJson = null;
                try {
                    String urlParamString = "";
                    // A non-null map takes priority over stringParam. For example, executeString
                    // with "a=1" gives urlParamString "a=1", while executeByteArray leaves it "".
                    if (params != null) {
                        switch (paramType) {
                            case KEY_VALUE:
                                urlParamString = getUrlParamKeyValue(params);
                                break;
                            case JSON:
                                urlParamString = getUrlParamJsonObject(params);
                                break;
                            default:
                                urlParamString = stringParam;
                        }
                    } else if (stringParam != null) {
                        urlParamString = stringParam;
                    }

                    {
                        StringBuilder sb = new StringBuilder()
                                .append("NETWORK EXECUTE ----------")
                                .append("\nrequestURL : ").append(url)
                                .append("\nparams : ").append(urlParamString);

                        if (byteArrayParam != null) {
                            sb.append("\nbyteArrayParamLength : ").append(byteArrayParam.length);
                        }

                        if (headers != null) {
                            sb.append("\nheaders : ").append(headers);
                        }

                        DLog.d(sb.append("\nmethod : ").append(method.name()).append("\n----------")
                                .toString());
                    }

                    String finalUrl = url;
                    if (method == Method.GET && !urlParamString.isEmpty())
                        finalUrl += "?" + urlParamString;
                    conn = getConnection(finalUrl, headers, urlParamString, byteArrayParam,
                            method);

                    if (conn != null) {
                        // HttpURLConnection throws from getInputStream for 4xx and 5xx statuses,
                        // so those responses land in the generic catch below as
                        // UNSUPPORTED_EXCEPTION, with the server's error text.
                        responseCode = conn.getResponseCode();
                        isr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
                        br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();

                        {
                            String line;
                            // Lines are rejoined with "\n", so CRLF endings become LF and a
                            // trailing newline is dropped.
                            while ((line = br.readLine()) != null) {
                                if (sb.length() > 0) {
                                    sb.append("\n");
                                }
                                sb.append(line);
                            }
                        }
                        response = sb.toString();

                        try {
                            // An empty body, a JSON array or plain text all throw here, and the
                            // caller then receives the raw String.
                            responseJson = new JSONObject(response);
                        } catch (JSONException e) {
                            responseType = ResponseType.STRING;
                        }
                    } else {
                        // Connection is NUll
                        errorString = "Connection is NUll";
                        // A null connection means getConnection swallowed a failure such as a
                        // malformed URL or a failed body write.
                        networkError = NetworkError.UNSUPPORTED_EXCEPTION;
                    }
                } catch (SocketTimeoutException e) {
                    // The specific catches must stay ahead of the generic one, since both
                    // exception types are subclasses of IOException and would otherwise be classed
                    // as UNSUPPORTED_EXCEPTION.
                    errorString = getErrorString(conn, e);
                    networkError = NetworkError.SOCKET_TIMEOUT;
                } catch (ConnectException e) {
                    errorString = getErrorString(conn, e);
                    networkError = NetworkError.NETWORK_CONNECTION_EXCEPTION;
                } catch (Exception e) {
                    errorString = getErrorString(conn, e);
                    networkError = NetworkError.UNSUPPORTED_EXCEPTION;
                } finally {
                    // The reader is closed before the connection is disconnected. An IOException
                    // here is only printed and does not change the result reported to the
                    // listener.
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (isr != null) {
                            isr.close();
                        }
                        if (conn != null)
                            conn.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The parsed JSONObject is delivered when parsing succeeded; otherwise the raw
                // text is, even on the error path.
                Object result = response;
                if (responseType == ResponseType.JSON_OBJECT && responseJson != null)
                    result = responseJson;

                DLog.d("responseCode : " + responseCode + " | response : " + result);

                if (networkError == NetworkError.NO_ERROR) {
                    networkListener.onSuccess(result, responseType);
                } else {
                    DLog.e(networkError.name() + " | " + networkError.errorMessage());

                    networkListener.onError(errorString, networkError);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the first line of the server's error body, or "" when conn is null. When
     * getErrorStream returns null (no error body), the reader constructor throws, the exception is
     * printed and "" is returned. An empty error stream makes readLine return null, so the result
     * can be null.
     */
    private String getErrorString(HttpURLConnection conn, Exception e) {
        String url = "";
        String errorString = "";
        int responseCode = -1;
        if (conn != null) {
            try {
                url = conn.getURL().toString();
                responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8));

                try {
                    errorString = br.readLine();
                } finally {
                    br.close();
                }

            } catch (Exception e2) {
                e2.printStackTrace();
            }

            DLog.e(url + " | responseCode : " + responseCode + " | " + errorString);
        }
        e.printStackTrace();
        return errorString;
    }

    /**
     * This returns null on any other failure, including a malformed URL or a failed body write,
     * and disconnects what it opened.
     */
    private HttpURLConnection getConnection(String requestURL, Map<String, String> headers, String postData, byte[] bytesData, Method method) throws SocketTimeoutException, ConnectException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestURL);

            // The HttpsURLConnection cast only narrows the type; no TLS settings are applied to
            // it.
            if (requestURL.contains("https://")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            if (conn != null) {
                if (method == Method.POST) {
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                }

                conn.setRequestMethod(method.name());
                // Only a 10-second connect timeout is set; reads keep the connection's default
                // read timeout.
                conn.setConnectTimeout(10000);
                conn.setAllowUserInteraction(true);

                if (headers != null) {
                    for (String key : headers.keySet()) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }

                if (method == Method.POST) {
                    // For POST, getOutputStream opens the connection here. A connect timeout or
                    // refusal reaches the caller as such, like a GET's.
                    OutputStream os = conn.getOutputStream();
                    // postData must be non-null, and from execute it always is. A non-empty string
                    // wins over bytes, which are written only when the string is empty.
                    if (!postData.isEmpty()) {
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        bw.write(postData);
                        bw.close();
                    } else if (bytesData != null) {
                        DataOutputStream wr = new DataOutputStream(os);
                        wr.write(bytesData);
                        wr.close();
                    }
                    os.flush();
                    os.close();
                }
                return conn;
            }
        } catch (SocketTimeoutException | ConnectException e) {
            // conn is non-null here, because these exceptions only arise once the connection has
            // been opened and is connecting. Rethrowing lets execute map them to SOCKET_TIMEOUT or
            // NETWORK_CONNECTION_EXCEPTION.
            conn.disconnect();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after any other exception, so a partly configured connection is released before
        // null is returned.
        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }

    /**
     * Builds "k1=v1&k2=v2" in the map's iteration order, each key and value URL-encoded in UTF-8.
     * A null value is written as "null".
     */
    private String getUrlParamKeyValue(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // For example, {"q":"a b"} becomes "q=a+b", because URLEncoder encodes a space as
                // '+'.
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Copies the map into a JSONObject and returns its text, or "" for a null map. A value that
     * put rejects is printed and left out, and a null value produces no entry, since put with null
     * removes the key.
     */
    private String getUrlParamJsonObject(Map<String, Object> params) {
        if (params != null) {
            JSONObject jsonParams = new JSONObject();
            for (String key : params.keySet()) {
                try {
                    jsonParams.put(key, params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonParams.toString();
        }
        return "";
    }
}
