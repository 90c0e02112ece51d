/*
 * Fills an about screen from the session station's data. The logo is fetched on a background
 * thread and handed back to the ImageView through post. The version, name, address, phone and
 * website text are set at once on the main thread. Tapping the website opens it in
 * WebViewActivity, and the powered-by line is hidden when the station asks for it.
 */
package com.be.commotion.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.util.HttpClientHelper;

/**
 * SHOW ABOUT US SCREEN
 *
 */
public class AboutUsActivity extends BaseActivity {
    private TextView aboutUsVersion;
    private TextView aboutUsPhone;
    private TextView aboutUsWebsite;
    private TextView aboutUsAddress1;
    private TextView aboutUsAddress2;
    private TextView aboutUsName;
    private TextView aboutUsPoweredBy;
    private ImageView aboutUsLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        aboutUsLogo = (ImageView) this.findViewById(R.id.tvAboutUsLogo);
        aboutUsAddress1 = (TextView) this.findViewById(R.id.tvAboutUsAddress1);
        aboutUsAddress2 = (TextView) this.findViewById(R.id.tvAboutUsAddress2);
        aboutUsName = (TextView) this.findViewById(R.id.tvAboutUsName);
        aboutUsPhone = (TextView) this.findViewById(R.id.tvAboutUsPhone);
        aboutUsVersion = (TextView) this.findViewById(R.id.tvAboutUsVersion);
        aboutUsWebsite = (TextView) this.findViewById(R.id.tvAboutUsWebsite);
        aboutUsPoweredBy = (TextView) this.findViewById(R.id.tvAboutUsPoweredBy);

        // Final so the download thread and the click listener can both read it.
        final Station station = Station.getSessionStation(this);

        //load logo on thread
        Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                // The network read stays off the main thread, where Android throws on network
                // access.
                final Bitmap logo = HttpClientHelper.downloadImage(station.aboutUsLogoUrl);
                // Views may only be changed on the UI thread, so the bitmap is posted back to the
                // view's queue.
                aboutUsLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        aboutUsLogo.setImageBitmap(logo);
                    }
                });
            }
        });

        downloadThread.start();

        try {
            // A missing package only logs the trace, and the version view keeps its layout text.
            String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            aboutUsVersion.setText(currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        aboutUsAddress1.setText(station.aboutUsAddress1);
        aboutUsAddress2.setText(station.aboutUsAddress2);
        aboutUsName.setText(station.aboutUsName);
        aboutUsPhone.setText(station.aboutUsPhone);
        aboutUsWebsite.setText(station.aboutUsWebsite);
        aboutUsWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AboutUsActivity.this, WebViewActivity.class);
                // The URL handed on is whatever the website view shows, which is the station's
                // website set above.
                i.putExtra("exurl", aboutUsWebsite.getText().toString());
                startActivity(i);
            }
        });

        if(station.hidePoweredBy) {
        	// INVISIBLE, unlike GONE, keeps the line's space so the layout does not shift.
        	aboutUsPoweredBy.setVisibility(View.INVISIBLE);
        }
        
        setTitleGraphic(R.string.title_about_us);
        showBackButton(true);
    }
}
