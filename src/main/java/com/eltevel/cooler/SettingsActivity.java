/*
 * Settings screen with a back row and three cards, each of which opens the same dialog showing a
 * web page: the remote privacy policy, the bundled license page or the bundled icon credits.
 * getHtml builds a new Dialog on each click, sets its heading, wires its close button and loads
 * the URL into the dialog's WebView before showing it.
 */
package com.eltevel.cooler;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class SettingsActivity extends AppCompatActivity {

    private CardView mPrivacy;
    private CardView mLogoAuthors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

// Anzeigen der Settings im ActionBar

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

// Zurück to MainActivity wenn Zurück wurde clickt

        LinearLayout mBack = findViewById(R.id.back_settings);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever activity launched this one.
                finish();
            }
        });

//OnClick Funktion Datenschutz Image

        mPrivacy = findViewById(R.id.privacy);
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // This page is loaded over the network, so it needs connectivity.
               getHtml("http://policy.example/privacy_cooler.html", "Privacy-Policy");
            }
        });

//OnClick Funktion für Open Source Lizenz

        CardView mlicense = findViewById(R.id.licensetext);
        mlicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHtml("file:///android_asset/license_l.html", "Open source licenses");
            }

        });

//OnClick Funktion Für Icons Dateien
        mLogoAuthors = findViewById(R.id.icons_authors);
        mLogoAuthors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              getHtml("file:///android_asset/icons.html", "Icons/Logos Authors");
            }
        });

    }
    /**
     * Each call creates a separate dialog. Because it is cancelable, the back key dismisses it as
     * well as the close button does.
     */
    private void getHtml(String url, String title){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_licenses);
        dialog.setCancelable(true);
        final Button closeLicense = dialog.findViewById(R.id.close_license);
        TextView headTitle = dialog.findViewById(R.id.title_source);
        headTitle.setText(title);
        closeLicense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel dismisses the dialog and fires any cancel listener; none is set here.
                dialog.cancel();
            }
        });
        WebView webView = dialog.findViewById(R.id.webView);

        // loadUrl loads asynchronously, so the dialog shows at once and the page fills in when it
        // arrives.
        webView.loadUrl(url);
        dialog.show();
    }

}
