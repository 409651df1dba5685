/*
 * Turns on the cloud SDK's debug logging when the process starts, registers the five model classes
 * as AVObject subclasses, and then initializes AVOSCloud with the app id and key.
 */
package cn.zendalin.exibitour;

import cn.zendalin.exibitour.models.AndroidVersion;
import cn.zendalin.exibitour.models.City;
import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.models.Hot;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;

public class Application extends android.app.Application
{

    @Override
    public void onCreate() 
    {
        super.onCreate();

        AVOSCloud.setDebugLogEnabled(true);

        // Each registration lets the SDK build instances of that model class for objects it
        // fetches.
        AVObject.registerSubclass(City.class);
        AVObject.registerSubclass(Exibit.class);
        AVObject.registerSubclass(Guide.class);
        AVObject.registerSubclass(Hot.class);
        AVObject.registerSubclass(AndroidVersion.class);

        AVOSCloud.initialize(this,
                             "YOUR_APP_ID",
                             "YOUR_APP_KEY");
    }
}
