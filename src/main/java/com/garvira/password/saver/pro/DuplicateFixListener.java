package com.garvira.password.saver.pro;

/**
 * Receives a tap on a group in the scan results, to offer that group's fix.
 */
interface DuplicateFixListener {
    void onFixInconsistentName(InconsistentNameGroup group);

    void onFixTrueDuplicate(TrueDuplicateGroup group);
}
