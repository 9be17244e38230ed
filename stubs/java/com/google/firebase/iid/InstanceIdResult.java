// Stand-in for Firebase's instance-id result (the push-registration service needs Google's servers).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
