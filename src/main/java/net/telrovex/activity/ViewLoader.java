/*
 * Background runnable that does nothing but post a ViewLoadTask to the controller activity's UI
 * thread; setupViews passes the same controller twice.
 */
package net.telrovex.activity;

class ViewLoader implements Runnable {
    final FileBrowserController controller;
    final FileBrowserController target;

    ViewLoader( FileBrowserController controller, FileBrowserController target) {
        this.controller = controller;
        this.target = target;
    }

    @Override
    public void run() {
       controller.activity.runOnUiThread(new ViewLoadTask(this));
    }
}
