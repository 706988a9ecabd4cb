// Stand-in for the share framework's worker (k): runs a task off the calling thread.
package cn.sharesdk.framework.utils;

public class k {
    public static void a(Runnable task) {
        new Thread(task, "ShareSDK-worker").start();
    }
}
