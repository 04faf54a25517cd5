// Stand-in for Firebase Instance ID (Google's servers can't be had): the result holding the token.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)
