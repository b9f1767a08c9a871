package net.fennora.server;

import net.fennora.server.TaskCallback;

/** The control interface that a bound client (the head unit's app) calls; ControlBinder serves it. */
interface EcServerAidl {
    void handleData(int intValue, long longValue, boolean boolValue, float floatValue, double doubleValue, String stringValue);
    void handleMessage(int what, String obj);
    void registerCallback(TaskCallback callback);
    void unregisterCallback(TaskCallback callback);
}
