/*
 * Posted after a route redraw, it tells the routing manager's listener that drawing has finished.
 */
package com.fenrovia.engine;

class RouteDrawFinishTask implements Runnable {
    final RouteUpdateTask task;
    RouteDrawFinishTask(RouteUpdateTask task1) {
        this.task = task1;
    }

    @Override
    public void run() {
        this.task.routingManager.listener.onPathDrawFinish();
    }

}
