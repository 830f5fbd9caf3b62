/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult of Firebase Instance ID (firebase-iid),
 * whose served releases need AndroidX and whose tokens need Google's push servers. Only the member
 * the app calls: the token of the device (see FirebaseInstanceId, which makes and keeps it).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
