/*
 * Collects a feedback message and hands it to an email app, or postpones the prompt on exit.
 * Sending sets a much longer wait before the prompt returns than exiting does.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrero.dysolve.R;

public class FeedbackNegative extends Activity implements View.OnClickListener {

    private EditText subjectField;
    private EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_banner_negative);

        initializeWindowComponents();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.feedback_banner_main_exit:
                SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                // Same postponement as the banner's exit: 5 launches and 7 days.
                FeedbackBanner.scheduleFeedbackBanner(preferences, 5, 604800000L);
                finish();
                break;
            case R.id.feedback_banner_send_message:
                String subject = subjectField.getText().toString();
                String message = messageField.getText().toString();

                // An empty body only shows a toast and returns, leaving the activity open and the
                // schedule unchanged; an empty subject is allowed.
                if(message.isEmpty()){

                    Toast.makeText(
                            getApplicationContext(),
                            "Your message is empty!",
                            Toast.LENGTH_LONG
                    ).show();
                    return;

                }

                // ACTION_SENDTO with a bare mailto: URI offers only apps that handle email, and
                // the chooser lets the user pick one.
                Intent eIntent = new Intent(Intent.ACTION_SENDTO);
                eIntent.setData(Uri.parse("mailto:"));
                eIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-support.example"});
                eIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                eIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(eIntent, "Choose email client:"));

                // preferences was declared in the exit case and shares the switch scope. The long
                // wait, 1000 launches and 7776000000 ms (90 days), is written as soon as the
                // chooser starts, whether or not a mail is actually sent.
                preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                FeedbackBanner.scheduleFeedbackBanner(preferences, 1000, 7776000000L);

                Toast.makeText(
                        getApplicationContext(),
                        "Thank you!",
                        Toast.LENGTH_LONG
                ).show();

                finish();

                break;
            default:
                break;

        }

    }

    private void initializeWindowComponents(){

        Button exit = (Button) findViewById(R.id.feedback_banner_main_exit);
        exit.setOnClickListener(this);

        Button send = (Button) findViewById(R.id.feedback_banner_send_message);
        send.setOnClickListener(this);

        subjectField = (EditText) findViewById(R.id.feedback_banner_message_subject);
        // Puts the cursor after any text the layout pre-fills in the subject.
        subjectField.setSelection(subjectField.getText().length());

        messageField = (EditText) findViewById(R.id.feedback_banner_message_body);

    }

}
