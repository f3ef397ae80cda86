/*
 * Short-lived activity: it reads the "data" string extra, hands it to NotificationHandler with the
 * constant 6, then finishes. Missing or empty data finishes it at once.
 */
package tech.fenmeria.comm.push.platform.ah;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import p.a.e.e.notify.NotificationHandler;

public class PushDispatcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }

        // The hand-off is posted to this thread's queue, so it runs only after onCreate has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NotificationHandler.handle(PushDispatcher.this, 6, data);
                //结束自己
                finish();
            }
        });
    }
}
