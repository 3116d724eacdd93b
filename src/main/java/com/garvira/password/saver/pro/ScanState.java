package com.garvira.password.saver.pro;

/**
 * The three screens of the security check: before a scan, while it runs, and its results.
 */
enum ScanState {
    INITIAL,
    SCANNING,
    RESULTS
}
