package net.zalvovan.crash.impl;

import java.util.List;
import java.util.Map;

class c0 {
    /**
     * The answer to one request: its result, the response headers (looked up in any case, null
     * when no answer came) and the response body.
     */
    interface c {
        void a(l0 response, Map<String, List<String>> headers, String responseBody);
    }
}
