/*
 * Shows a read-only view of a document passed in as a string array extra, turned into one string
 * by DataBase.compressSession; the close button just finishes the activity.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.core.database.DataBase;

public class DysolveTextViewer extends Activity{

    private TextView contentArea;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dysolve_text_viewer);

        // Components must be found first, since loading writes into contentArea.
        initializeWindowComponents();
        loadDocumentContent();

    }

    private void loadDocumentContent(){

        String[] documentContent = getIntent().getStringArrayExtra("dysolve_document_content");

        // Without the extra, the text area keeps its layout content.
        if(documentContent != null){

            String document = DataBase.compressSession(documentContent);
            contentArea.setText(document);

        }

    }

    private void initializeWindowComponents(){

        contentArea = (TextView) findViewById(R.id.text_viewer_content_area);

        Button closeButton = (Button) findViewById(R.id.text_viewer_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
