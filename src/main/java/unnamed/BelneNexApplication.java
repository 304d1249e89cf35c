/*
 * Application subclass that adds nothing beyond the platform's default startup.
 */
package unnamed;

import android.app.Application;

public class BelneNexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }


}
