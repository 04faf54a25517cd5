// Stand-in for Realm's RealmObject (Realm needs Android native code): the base class the models
// extend. The in-memory store keeps detached copies, so it adds nothing.
package io.realm

abstract class RealmObject : RealmModel
