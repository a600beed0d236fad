/*
 * Builds the start screen as a custom RelativeLayout: it inflates its layout, finds the child
 * views and attaches the play, website and about-us listeners. A play click reads Settings in a
 * fixed order and then either shows a purchase dialog, shows a toast, or asks gameStartActivity to
 * flip to player selection or to the question screen. On the first measure pass the Solomon image
 * is capped at two-thirds of the root height, and half of the remaining height sizes the square
 * play button. setGameStartActivity has to be called before a play click can reach
 * gameStartActivity. The progress methods swap the play button with the progress bar.
 */
package ua.daltefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/*
* Fragment that displays image of Solomon, app name and play button
 */

public class FragmentWithAppName extends RelativeLayout{


    private TextView appNameTextView;//top header with the name of app

    /**
     * Shown in place of the play button between startProgressBar and stopProgressBar.
     */
    private ProgressBar progressBar;

    private TextView webSiteTextView;
    private TextView aboutUsTextView;
    private ImageButton playButton;

    private ImageView solomonImageView;

    private RelativeLayout rootLayout;
    private RelativeLayout buttonLayout;

    private ImageView signatureView;

    /**
     * Created in the constructor on the constructing thread's Looper and used to delay the website
     * launch.
     */
    private Handler handler;

    private Settings settings;//to store information about whether the user can still use Demo
    private Context context;

    private GameStartActivity gameStartActivity;

    /**
     * The order of the checks matters: the purchase gate comes first, then the blocked session,
     * then the remaining daily time, then the one-time bonus. If time is zero and the session was
     * already extended once, a click only plays the sound.
     */
    private View.OnClickListener onPlayButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The sound plays on every click, even when no branch below runs.
            DalteFenApplication.getInstance().playSound(R.raw.button_click_sound);

            //if the game is not bought, the demo period has expired and the device is not set as developer's:
            if (!settings.isGameBought() &&
                    settings.getSecondsLeftUntilDemoExpiration() <= 0 &&
                    !gameStartActivity.getDeveloperDevices().contains(DalteFenApplication.getInstance().getDeviceId_2())){

                MyDialog dialog = new MyDialog(getContext());
                dialog.setTitle(getResources().getString(R.string.title_demo_time_expired));
                dialog.setMessage(getResources().getString(R.string.message_have_to_buy_game));
                dialog.setPositiveButton(
                        getResources().getString(R.string.button_buy),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The purchase flow starts only from the dialog's positive button,
                                // not from simply showing the dialog.
                                gameStartActivity.launchPurchaseFlow();
                            }
                        });
                dialog.show();

            }else if (settings.isGamingSessionBlocked()){//blocked after losing of option to get bonus time

                Toast.makeText(context, getResources().getString(R.string.toast_gaming_time_has_ended_for_today), Toast.LENGTH_LONG).show();

            }else if (settings.getDailyGamingSessionSecondsLeft() > 0){//if there still left time in daily session

                //go to selecting players:
                gameStartActivity.flipFromAppNameToPlayerSelection();

            }else if (settings.getNumberOfTimesExtendingGamingSession() < 1){//if daily session is already over

                //get bonus time - go to the question fragment
                gameStartActivity.flipFromAppNameToQuestionFragment();
                gameStartActivity.fragmentBibleQuestionShowQuestion();
            }

        }
    };

    /**
     * On press the text is highlighted. On release the highlight stays for 50 ms, then it is
     * cleared and the website opens.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()){

                case MotionEvent.ACTION_DOWN:
                    webSiteTextView.setBackgroundColor(context.getResources().getColor(R.color.card_edge));
                    break;

                case MotionEvent.ACTION_UP:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            webSiteTextView.setBackgroundColor(Color.TRANSPARENT);

                            Uri webSite = Uri.parse("http://website.example");
                            Intent intent = new Intent(Intent.ACTION_VIEW, webSite);
                            context.startActivity(intent);

                        }
                    }, 50);
            }

            // Returning true consumes every touch event, so this view receives the whole gesture
            // and no click listener is needed.
            return true;
        }
    };

    private View.OnClickListener onAboutUsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent  = new Intent(getContext(), AboutUsActivity.class);
            getContext().startActivity(intent);

        }
    };

    /**
     * Set in the constructor and flipped on the first onMeasure, so the size setup runs only once.
     */
    boolean isAlreadyMeasured;

    public FragmentWithAppName(Context context, AttributeSet attributeSet){

        super(context, attributeSet);

        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        inflate(context, R.layout.fragment_with_app_name, this);

        isAlreadyMeasured = false;

        this.context = context;
        settings = new Settings(context);

        rootLayout = (RelativeLayout)findViewById(R.id.fragment_app_name_root_view);
        buttonLayout = (RelativeLayout)findViewById(R.id.button_and_progress_bar_layout);

        // onMeasure later reads this bitmap back through a BitmapDrawable cast to get its aspect
        // ratio.
        solomonImageView = (ImageView)findViewById(R.id.image_view_solomon);
        //scaling image of Solomon:
        solomonImageView.setImageBitmap(DalteFenApplication.getInstance().getScaledBitmap(R.drawable.solomon,
                                                                                            BitmapScalingType.SCALE_AS_TASK));


        appNameTextView = (TextView)findViewById(R.id.text_view_app_name);

        playButton = (ImageButton)findViewById(R.id.button_play);
        playButton.setOnClickListener(onPlayButtonClickListener);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        webSiteTextView = (TextView)findViewById(R.id.webpage_adress_text_view);
        webSiteTextView.setOnTouchListener(onTouchListener);

        aboutUsTextView = (TextView)findViewById(R.id.text_view_about_us);
        aboutUsTextView.setOnClickListener(onAboutUsClickListener);

        // Determinate mode, so values from setMaxProgress and setProgressBarProgress show as real
        // progress.
        progressBar.setIndeterminate(false);


        appNameTextView.setTypeface(new Settings(context).getTitleTypeface());
        handler = new Handler();

    }

    /*
    * This method measures the height of the view and, on the first measurement,
    * sets appropriate sizes for the image of Solomon and the button layout
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super runs first so that the measured sizes read below are valid for this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /*
        * onMeasure is called repeatedly, so the sizes are set up only once
         */
        if (!isAlreadyMeasured){
            isAlreadyMeasured = true;

            int fragmentHeight = rootLayout.getMeasuredHeight();


            Drawable drawable = solomonImageView.getDrawable();
            // The cast works because the image was set with setImageBitmap, which gives the view a
            // BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            //scale coefficient is given by height / width:
            float scaleCoefficient = (float)bitmap.getHeight() / (float)bitmap.getWidth();

            // The height the image would have at its measured width. For example, a 400x600 bitmap
            // gives a coefficient of 1.5, and a width of 500 gives 750.
            float scaledImageHeight = scaleCoefficient * solomonImageView.getMeasuredWidth();

            // Integer arithmetic happens before the float conversion: a root height of 1000 gives
            // 666, not 666.67.
            float newImageHeight = 2 * fragmentHeight / 3;

            RelativeLayout.LayoutParams layoutParams = null;

            //if the image is higher than allowed - scale it down:
            if (scaledImageHeight > newImageHeight){


                // The width is derived from the capped height so the aspect ratio is kept. For
                // example, 666 / 1.5 = 444.
                int scaledImageWidth = (int) (newImageHeight / scaleCoefficient);
                int scaledImageHeightInt = (int)newImageHeight;

                layoutParams = new RelativeLayout.LayoutParams(scaledImageWidth, scaledImageHeightInt);

                //add margin from top
                layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.margin_for_app_name) ,
                        0, 0);

                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // The capped height is stored so the button layout gets the space that is actually
                // left.
                scaledImageHeight = newImageHeight;

            }else {
                // If the image already fits, it keeps its natural size.
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            //add margin from top
            layoutParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.margin_for_app_name),
                                        0, 0 );

            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            solomonImageView.setLayoutParams(layoutParams);

            // The rounded image height is passed on, so the button size is computed from what the
            // image really takes up.
            setUpButtonLayout(fragmentHeight, Math.round(scaledImageHeight));

        }

    }

    /**
     * This must be set before the play button is clicked, because every branch of that listener
     * past the first check calls it.
     */
    public void setGameStartActivity(GameStartActivity gameStartActivity){

        this.gameStartActivity = gameStartActivity;
    }

    /**
     * The play button is hidden while loading, which also blocks clicks on it.
     */
    public void startProgressBar(){

        progressBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }

    public void setProgressBarProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void setMaxProgress(int maxProgress){
        progressBar.setMax(maxProgress);
    }

    /**
     * Reverses startProgressBar and brings the play button back.
     */
    public void stopProgressBar(){

        progressBar.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private void setSignatureHeightAndWidth(final int width, final int height){

        handler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int margin = (int) context.getResources().getDimension(R.dimen.margin_signature_view);
                layoutParams.setMargins(margin, margin, margin, margin);
                signatureView.setLayoutParams(layoutParams);
            }
        });

    }


    private void setUpButtonLayout(int fragmentHeight, int imageViewHeight){

        // Half of the height below the image. For example, (1000 - 666) / 2 = 167 pixels, used
        // both as the layout height and as the side of the square button.
        int buttonSize = (fragmentHeight - imageViewHeight) / 2;

        // The layout spans the full width and is buttonSize tall, so the button row fits under the
        // image.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        buttonLayout.setLayoutParams(layoutParams);

        // A square play button whose side is buttonSize.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonLayoutParams.addRule(RelativeLayout.RIGHT_OF);
        playButton.setLayoutParams(buttonLayoutParams);
    }

}
