/*
 * Adds nothing to the inherited Firebase instance ID service.
 */
package com.evvelio.korgm1eng;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
