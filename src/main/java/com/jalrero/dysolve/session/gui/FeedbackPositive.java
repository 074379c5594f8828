package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalrero.dysolve.R;

public class FeedbackPositive extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_banner_positive);

        initializeWindowComponents();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            // Exit postpones by 5 launches and 7 days, as in the other feedback screens.
            case R.id.feedback_banner_main_exit:
                SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                FeedbackBanner.scheduleFeedbackBanner(preferences, 5, 604800000L);
                finish();
                break;
            case R.id.feedback_banner_to_gp:

                String packageName = this.getPackageName();
                Uri path = Uri.parse("market://details?id="+packageName);
                Intent toMarket = new Intent(Intent.ACTION_VIEW, path);

                try {

                    startActivity(toMarket);

                } catch (ActivityNotFoundException e) {

                    Toast.makeText(getApplicationContext(), "Appropriate activity not found!", Toast.LENGTH_LONG).show();

                    preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                    FeedbackBanner.scheduleFeedbackBanner(preferences, 5, 604800000L);
                    finish();
                    // This break leaves the switch, so the long schedule below is skipped after a
                    // failure.
                    break;

                }

                preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                // 1000000 launches and 630720000000 ms, which is 7300 days or about 20 years.
                FeedbackBanner.scheduleFeedbackBanner(preferences, 1000000, 630720000000L);
                finish();

                break;
            default:
                break;

        }

    }

    private void initializeWindowComponents(){

        Button exit = (Button) findViewById(R.id.feedback_banner_main_exit);
        exit.setOnClickListener(this);

        Button toGP = (Button) findViewById(R.id.feedback_banner_to_gp);
        toGP.setOnClickListener(this);

    }

}
