/*
 * Shows a countdown from 3 that ends with the word start, and restarts each time the fragment
 * resumes. A java.util.Timer ticks once a second on its own thread, decrements the shared counter
 * and posts the new value to a main-thread Handler. Only that Handler touches the TextView.
 * onPause cancels the timer and drops any updates still pending.
 */
package jp.co.dalrizo.openrec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalrizo.openrec.R;

public class CountDownFragment extends Fragment {
    private Handler mHandler;
    private TextView mTimeText;
    private int mCount;
    private Timer mTimer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_count_down, container, false);

        mTimeText = (TextView)rootView.findViewById(R.id.count_down_time_text);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCount = 3;
        mTimeText.setText(Integer.toString(mCount));

        final Timer timer = new Timer();
        mTimer = timer;
        // Trace: after 1 s the text shows 2, after 2 s it shows 1, and after 3 s the count reaches
        // 0, so it shows start and the timer is cancelled.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The value is kept in a final local so that the posted runnable shows this tick's
                // value, not a later one.
                final int count = --mCount;
                if (count == 0) {
                    // Cancelling inside run stops further ticks, but this run still posts its
                    // update.
                    timer.cancel();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count == 0) {
                            mTimeText.setText("start");
                        } else {
                            mTimeText.setText(Integer.toString(count));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mTimer.cancel();
        // Removes updates that were posted but have not run yet, so none lands after pause.
        mHandler.removeCallbacksAndMessages(null);
    }
}
