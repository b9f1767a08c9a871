package net.fennora.server;

/**
 * The binder that a bound client's transactions reach; EcServerAidl.Stub, generated from
 * EcServerAidl.aidl, unpacks them into the four calls that ControlBinder implements.
 */
abstract class EcServerAidlStub extends EcServerAidl.Stub {
}
