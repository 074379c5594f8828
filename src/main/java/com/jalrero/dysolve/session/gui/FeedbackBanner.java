/*
 * Shows the feedback prompt: yes and no open the positive or negative feedback activity and close
 * this one, while exit postpones the prompt. scheduleFeedbackBanner is the shared helper that all
 * three feedback activities use to store when the prompt is next due.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalrero.dysolve.R;

public class FeedbackBanner extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_banner_main);

        initializeWindowComponents();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.feedback_banner_main_no:
                // No rescheduling happens here; the follow-up activity's own buttons write the
                // schedule.
                Intent intentNo = new Intent(this, FeedbackNegative.class);
                startActivity(intentNo);
                finish();
                break;
            case R.id.feedback_banner_main_yes:

                Intent intentYes = new Intent(this, FeedbackPositive.class);
                startActivity(intentYes);
                finish();
                break;
            case R.id.feedback_banner_main_exit:
                SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                // Postpone: 5 more launches and 604800000 ms, which is 7 days.
                scheduleFeedbackBanner(preferences, 5, 604800000L );
                finish();
                break;
            default:
                break;

        }

    }

    private void initializeWindowComponents(){

        Button exit = (Button) findViewById(R.id.feedback_banner_main_exit);
        exit.setOnClickListener(this);

        Button answerNo = (Button) findViewById(R.id.feedback_banner_main_no);
        answerNo.setOnClickListener(this);

        Button answerYes = (Button) findViewById(R.id.feedback_banner_main_yes);
        answerYes.setOnClickListener(this);

    }

    public static void scheduleFeedbackBanner(SharedPreferences preferences, int numLaunches, long delay){

        SharedPreferences.Editor editor = preferences.edit();

        // Resets the launch counter, stores the required count and stores the due time as now plus
        // delay in milliseconds; apply() saves asynchronously.
        editor.putInt("dysolve_numLaunches_last", 0);
        editor.putInt("dysolve_numLaunches_required", numLaunches);
        editor.putLong("dysolve_nextFeedbackLaunchTime", System.currentTimeMillis() + delay);

        editor.apply();

    }

}
