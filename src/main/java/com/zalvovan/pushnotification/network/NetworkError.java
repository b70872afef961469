package com.zalvovan.pushnotification.network;

/**
 * The kinds of failure that NetworkExecutor hands to its listener, NO_ERROR on success.
 */
public enum NetworkError {
    NO_ERROR("No error"),
    URL_IS_WRONG("The request URL is empty or not http(s)"),
    UNSUPPORTED_EXCEPTION("The request failed"),
    SOCKET_TIMEOUT("The request timed out"),
    NETWORK_CONNECTION_EXCEPTION("The server could not be reached");

    private final String errorMessage;

    NetworkError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String errorMessage() {
        return errorMessage;
    }
}
