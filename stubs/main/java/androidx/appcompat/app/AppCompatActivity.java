// Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves.
// MainActivity calls only android.app.Activity's own members, so this adds nothing to it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
