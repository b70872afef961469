package net.zalvovan.crash.impl;

/**
 * Options of one request: the three header values, the body format and the log category.
 */
class r {
    final String appId;
    final String apiKey;
    final String version;
    final d format;
    c category;

    private r(b builder) {
        this.appId = builder.appId;
        this.apiKey = builder.apiKey;
        this.version = builder.version;
        this.format = builder.format;
    }

    r a(c category) {
        this.category = category;
        return this;
    }

    static class b {
        private String appId;
        private String apiKey;
        private String version;
        private d format = d.Json;

        b c(String appId) {
            this.appId = appId;
            return this;
        }

        b e(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        b a(String version) {
            this.version = version;
            return this;
        }

        b a(d format) {
            this.format = format;
            return this;
        }

        r a() {
            return new r(this);
        }
    }

    enum c {
        CommonLog
    }

    /**
     * Body formats, each with the Content-Type it is sent with.
     */
    enum d {
        Json("application/json"), FlatbuffersV3("application/x-flatbuffers");

        final String contentType;

        d(String contentType) {
            this.contentType = contentType;
        }
    }
}
