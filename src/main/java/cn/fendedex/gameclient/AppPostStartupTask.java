/*
 * Background job that deletes expired cache rows through the application's database helper, then
 * checks whether a template update exists.
 */
package cn.fendedex.gameclient;

class AppPostStartupTask implements Runnable {
    final FendeDexClientApplication app;

    AppPostStartupTask(FendeDexClientApplication application) {
        this.app = application;
    }

    public void run() {
        app.dbHelper.deleteExpiredCache();
        app.checkTemplateUpdate();
    }
}
