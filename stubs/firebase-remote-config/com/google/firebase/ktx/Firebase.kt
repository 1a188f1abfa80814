// Stand-in for Firebase's Kotlin entry point: the object that remote config's `Firebase.remoteConfig` hangs on.
package com.google.firebase.ktx

object Firebase
