package ashy.earl.magicshell.module;

import android.content.ComponentName;
import android.os.Bundle;

interface IAppWidgetManagerModule {
    boolean bindAppWidgetId(String callingPackage, int appWidgetId, int userId,
            in ComponentName provider, in Bundle options);
}
