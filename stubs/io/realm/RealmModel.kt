// Stand-in for Realm's RealmModel (Realm needs Android native code): the marker interface of
// every class the in-memory store can hold.
package io.realm

interface RealmModel
