package net.fennora.server;

/** Called back by PackageService.broadcastCallback in the bound client (the head unit's app). */
interface TaskCallback {
    void onCallback(String packageName, int what, String value);
}
