package net.zalvovan.crash.impl;

import java.util.HashMap;
import java.util.Map;

class g0 {
    /**
     * Result codes of request failures, by the exception's canonical class name. Timeouts
     * (65537) and refused connections (65540) are worth a retry.
     */
    static final Map<String, Integer> A = new HashMap<String, Integer>();

    static {
        A.put("java.net.SocketTimeoutException", 65537);
        A.put("java.net.UnknownHostException", 65538);
        A.put("javax.net.ssl.SSLHandshakeException", 65539);
        A.put("java.net.ConnectException", 65540);
        A.put("java.net.NoRouteToHostException", 65541);
        A.put("java.net.SocketException", 65542);
        A.put("java.net.ProtocolException", 65543);
        A.put("javax.net.ssl.SSLException", 65544);
    }
}
