/*
 * Shows a paged help guide in a WebView that loads local HTML asset pages chosen by page number
 * and language. The page and language are static, so reopening the guide resumes where it was
 * left. Each navigation or language click updates them and reloads the URL built by
 * buildQuickGuideUrl(). Closing saves the auto-show checkbox state in the dysolve_settings
 * preferences.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.tools.Service;

//
// Represents the Quick Guide window
//
public class QuickGuide extends Activity implements View.OnClickListener {

    /**
     * Static page number, kept in the range 1 to numberOfPages across instances of the guide.
     */
    private static int currentPageId = 1;
    /**
     * Static language index, 0 or 1, matching the order of languageButtons.
     */
    private static int currentLanguage = 0;

    /**
     * Reused buffer for page URLs; it is created in initializeWindowComponents and must exist
     * before the first buildQuickGuideUrl call.
     */
    private StringBuilder guideUrl;
    private Button[] languageButtons;
    private WebView contentArea;

    // Number of pages in Quick Guide; add one page and change the value to increase the Guide
    private final int numberOfPages = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_guide);

        initializeWindowComponents();
    }

    public void onClick(View view) {
        switch (view.getId()) {

            // Language selection buttons
            case R.id.quick_guide_lang_en:
                currentLanguage = 0;
                contentArea.loadUrl(buildQuickGuideUrl());
                setLanguageMarkerColor();
                break;

            case R.id.quick_guide_lang_ru:
                currentLanguage = 1;
                contentArea.loadUrl(buildQuickGuideUrl());
                setLanguageMarkerColor();
                break;

            // Control buttons
            case R.id.quick_guide_back_button:
                // Clamped so the page number never goes below 1.
                currentPageId--;
                if (currentPageId < 1) {
                    currentPageId = 1;
                }
                // Button state is refreshed before loading, so the hidden arrow matches the new
                // page.
                updateControlButtonState();
                contentArea.loadUrl(buildQuickGuideUrl());
                break;

            case R.id.quick_guide_next_button:
                currentPageId++;
                // Clamped at numberOfPages, so only pages 1 to 5 can be reached.
                if (currentPageId > numberOfPages) {
                    currentPageId = numberOfPages;
                }
                updateControlButtonState();
                contentArea.loadUrl(buildQuickGuideUrl());
                break;

            case R.id.quick_guide_close_button:
                // Close the guide; save auto show state
                CheckBox quickGuideShowOption
                        = (CheckBox) findViewById(R.id.quick_guide_show_option);

                // apply() saves the value in memory at once and writes it to storage in the
                // background, so finish() does not wait for the disk.
                SharedPreferences preferences = getSharedPreferences("dysolve_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("dysolve_show_quick_guide", quickGuideShowOption.isChecked());
                editor.apply();

                finish();
        }
    }

    // Emphasize current language with specific color
    private void setLanguageMarkerColor() {
        // The bound of 2 matches the two language buttons; a currentLanguage outside 0 or 1 would
        // leave both buttons in the general color.
        for (int i = 0; i < 2; i++) {
            if (i == currentLanguage) {
                languageButtons[i].setTextColor(Service.CURRENT_LANGUAGE_COLOR);
            }
            else {
                languageButtons[i].setTextColor(Service.GENERAL_LANGUAGE_COLOR);
            }
        }
    }

    private String buildQuickGuideUrl() {
        // Build the name of specified page of Quick Guide
        guideUrl.setLength(0);
        guideUrl.append("file:///android_asset/quick_guide/src/");
        guideUrl.append("dysolve_qg");
        guideUrl.append(Service.getLanguagePostfix(currentLanguage));
        guideUrl.append("_");
        guideUrl.append(currentPageId);
        guideUrl.append(".html");

        return guideUrl.toString();
    }

    /**
     * Both arrows are first shown and enabled, then the back arrow is hidden on page 1 or the next
     * arrow on the last page, so leaving an end page brings the hidden arrow back.
     */
    private void updateControlButtonState() {
        ImageButton quickGuideButtonBack = (ImageButton) findViewById(R.id.quick_guide_back_button);
        ImageButton quickGuideButtonNext = (ImageButton) findViewById(R.id.quick_guide_next_button);

        quickGuideButtonBack.setEnabled(true);
        quickGuideButtonBack.setVisibility(View.VISIBLE);
        quickGuideButtonNext.setEnabled(true);
        quickGuideButtonNext.setVisibility(View.VISIBLE);

        if (currentPageId == 1) {
            quickGuideButtonBack.setEnabled(false);
            quickGuideButtonBack.setVisibility(View.INVISIBLE);
        }
        else if (currentPageId == numberOfPages) {
            quickGuideButtonNext.setEnabled(false);
            quickGuideButtonNext.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeWindowComponents() {
        // 1) Close button
        TextView quickGuideButtonClose = (TextView) findViewById(R.id.quick_guide_close_button);
        quickGuideButtonClose.setOnClickListener(QuickGuide.this);

        // 2) Navigation buttons (Back & Next)
        ImageButton quickGuideButtonBack = (ImageButton) findViewById(R.id.quick_guide_back_button);
        quickGuideButtonBack.setOnClickListener(QuickGuide.this);

        ImageButton quickGuideButtonNext = (ImageButton) findViewById(R.id.quick_guide_next_button);
        quickGuideButtonNext.setOnClickListener(QuickGuide.this);

        updateControlButtonState();     // Check which control button should be enabled

        // 3) Selection option to auto show "Quick Guide" window after launching application
        CheckBox quickGuideShowOption = (CheckBox) findViewById(R.id.quick_guide_show_option);
        // With no stored value, the checkbox starts unchecked.
        boolean showQuickGuide = (getSharedPreferences("dysolve_settings", MODE_PRIVATE)
                .getBoolean("dysolve_show_quick_guide", false));

        quickGuideShowOption.setChecked(showQuickGuide);

        // 4) Language selection buttons
        languageButtons = new Button[2];
        languageButtons[0] = (Button) findViewById(R.id.quick_guide_lang_en);
        languageButtons[1] = (Button) findViewById(R.id.quick_guide_lang_ru);

        for (int i = 0; i < 2; i++) {
            languageButtons[i].setOnClickListener(QuickGuide.this);
        }

        setLanguageMarkerColor();

        // 5) Content view
        contentArea = (WebView) findViewById(R.id.quick_guide_content_area);
        WebSettings settings = contentArea.getSettings();
        settings.setBuiltInZoomControls(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        contentArea.setWebViewClient(new WebViewClient());

        // Created just before the load below, which is the first use of the buffer.
        guideUrl = new StringBuilder();
        contentArea.loadUrl(buildQuickGuideUrl());      // Load the current page
    }
}
