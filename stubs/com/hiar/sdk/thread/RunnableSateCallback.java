// Stand-in for the AR engine's process thread state callback.
package com.hiar.sdk.thread;

public interface RunnableSateCallback {
    void onRunnableStop();

    void onRunnableSuspend();
}
