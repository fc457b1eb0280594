/*
 * Opens the app-private shared preferences file under a fixed name and keeps it in prefs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {
    SharedPreferences prefs;

    public PrefStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences("jp.co.dalrizo.openrec.system", Context.MODE_PRIVATE);
    }
}
