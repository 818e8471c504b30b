/*
 * Runs on the UI thread and loads files for the controller's path into the target, then refreshes
 * the sort and view icons.
 */
package net.telrovex.activity;

class ViewLoadTask implements Runnable {
    final ViewLoader loader;

    ViewLoadTask(ViewLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.controller.fileManager.loadFiles( loader.controller.activity, loader.target, loader.controller.path);
        loader.controller.updateSortIcons();               
    }
}
