/*
 * Runnable posted after a route redraw that tells the routing manager's listener that path drawing
 * has finished.
 */
package com.fenrovia.engine;

class RouteRefreshCallback implements Runnable {

    final RouteRefreshTask task;

    RouteRefreshCallback(RouteRefreshTask task) {
        this.task = task;
    }


    @Override
    public void run() {
        task.routingManager.listener.onPathDrawFinish();
    }
}
