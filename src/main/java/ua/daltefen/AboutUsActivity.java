/*
 * Shows a static about screen whose link rows open web pages in an external viewer and whose
 * donate text opens an information dialog. onCreate creates the Handler first and then attaches
 * one shared touch listener to every link row. When a row is released, that listener turns the
 * touched view's id into an address through linkAddressFromViewId and fires an ACTION_VIEW intent.
 * The listener uses the Handler field, so touches are only handled correctly after onCreate has
 * run.
 */
package ua.daltefen;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutUsActivity extends AppCompatActivity {
    private LinearLayout alekseyVkLink;
    private LinearLayout alekseyFacebookLink;
    private LinearLayout alekseyYoutubeLink;
    private TextView christiangamesLink;
    private TextView donateTextView;

    private Handler handler;

    /**
     * One listener serves every link row. ACTION_DOWN paints the row yellow. ACTION_UP waits 50
     * ms, clears the colour and launches the link, so the highlight stays visible briefly before
     * the new screen appears. Returning true for every action consumes the whole gesture, so the
     * rows never receive ordinary click callbacks.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(getResources().getColor(R.color.yellow));
                    break;
                case MotionEvent.ACTION_UP:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundColor(Color.TRANSPARENT);

                            Uri uri = Uri.parse(linkAddressFromViewId(view.getId()));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }, 50);
                    break;
            }

            return true;
        }
    };

    /**
     * Maps each of the five link view ids to a fixed web address. The switch must gain a case
     * whenever a new row is wired to the shared listener in onCreate.
     */
    private String linkAddressFromViewId(int viewId) {
        String linkAddress = "";

        switch (viewId) {
            case R.id.aleksey_facebook_link:
                linkAddress = "https://facebook.example/game.author";
                break;
            case R.id.aleksey_vk_link:
                linkAddress = "https://vk.example/studio_page";
                break;
            case R.id.aleksey_youtube_link:
                linkAddress = "https://youtube.example/user/GameAuthor";
                break;
            case R.id.main_website_link:
                linkAddress = "http://studio.example";
                break;
            case R.id.privacy_policy_link:
                linkAddress = "https://policy.example/privacy-policy";
                break;
        }

        return linkAddress;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);

        // Created before any listener is attached, because the touch listener posts its delayed
        // launch through this Handler.
        handler = new Handler();

        alekseyVkLink = (LinearLayout) findViewById(R.id.aleksey_vk_link);
        alekseyVkLink.setOnTouchListener(onTouchListener);
        alekseyFacebookLink = (LinearLayout) findViewById(R.id.aleksey_facebook_link);
        alekseyFacebookLink.setOnTouchListener(onTouchListener);
        alekseyYoutubeLink = (LinearLayout) findViewById(R.id.aleksey_youtube_link);
        alekseyYoutubeLink.setOnTouchListener(onTouchListener);
        christiangamesLink = (TextView) findViewById(R.id.main_website_link);
        christiangamesLink.setOnTouchListener(onTouchListener);
        donateTextView = (TextView) findViewById(R.id.text_view_donate);

        // The privacy policy row needs no field. It only has to carry the shared listener, and its
        // id already has a case in linkAddressFromViewId.
        findViewById(R.id.privacy_policy_link).setOnTouchListener(onTouchListener);

        donateTextView.setOnClickListener(onDonateClick);
    }

    /**
     * Shows a title and message with a single OK button whose handler is empty, so pressing it
     * only dismisses the dialog.
     */
    private View.OnClickListener onDonateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsActivity.this);
            builder.setTitle(getString(R.string.about_us_donate_title));
            builder.setMessage(getString(R.string.about_us_donate_message))
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {}
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };
}
