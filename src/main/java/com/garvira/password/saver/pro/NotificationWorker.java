package com.garvira.password.saver.pro;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.CountDownLatch;

/**
 * Background reader of a notifications node. DeferredActionRunnable starts the read on the main
 * thread; the waiting thread is released through the latch once the read ends, read or cancelled.
 */
public class NotificationWorker {
    DataSnapshot notifications;

    static void loadFromReference(NotificationWorker worker, DatabaseReference reference, CountDownLatch latch) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                worker.notifications = snapshot;
                latch.countDown();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                latch.countDown();
            }
        });
    }
}
