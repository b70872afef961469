package net.zalvovan.crash.impl;

/**
 * The endpoints, one a log kind.
 */
enum q {
    LOAD, ROUND, NETWORK, PING, HTTPSTAT, METAINFO
}
