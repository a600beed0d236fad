/*
 * Runs the start screen: it plays the theme music, sets up the device user and settings, connects
 * to in-app billing, and decodes the card bitmaps on a background task while the app-name view
 * shows a progress bar. The player-selection, Bible-question and settings views are built when
 * needed, added to one container and swapped with a flip animation; the back button and a finished
 * game flip them back. While the activity is started, a broadcast receiver passes session-unblock,
 * time-change and demo-expiration events to the blocker overlay and the purchase logic. Once demo
 * time runs out and the game is not marked as bought, the purchase flow starts unless the device
 * id is in the developer list.
 */
package ua.daltefen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import ua.daltefen.animations.FlipBetweenViewsAnimation;
import ua.daltefen.util.IabHelper;
import ua.daltefen.util.IabResult;
import ua.daltefen.util.Inventory;
import ua.daltefen.util.Purchase;

public class GameStartActivity extends AppCompatActivity{

    /**
     * Request code for the game screen; onActivityResult compares against it so it only reacts
     * when that screen returns RESULT_OK.
     */
    public static final int GAME_ACTIVITY = 1;
    /**
     * Product id used to launch the purchase, to accept the purchase result and to look up the
     * inventory, so all three depend on this one value.
     */
    static final String ITEM_SKU = "wisesolomonapp";
    public static final int FRAGMENT_APP_NAME_ID = 123456789;
    public static final int FRAGMENT_PLAYER_EDIT_ID = 987654321;

    /**
     * Holds the flip views that are created on demand and runs each FlipBetweenViewsAnimation.
     */
    private RelativeLayout fragmentContainer;
    /**
     * These three views stay null until their flip method first creates them, which is why
     * onResume and onBackPressed check for null before calling isShown.
     */
    private FragmentWithBibleQuestions fragmentWithBibleQuestions;
    private FragmentWithPlayerSelection fragmentWithPlayerSelection;
    private FragmentWithAppName fragmentWithAppName;
    private FragmentSettings fragmentSettings;

    /**
     * Stores session, demo and purchase state; nearly every branch in this class reads it or
     * updates it.
     */
    private Settings settings;
    private TextView timeTillUnblockTextView;
    /**
     * Overlay shown while the daily gaming session is blocked; it holds the lock image and the
     * time-till-unblock text.
     */
    private RelativeLayout gameSessionBlockerLayout;
    private ImageView lockImageView;
    /**
     * Created in onCreate on the main thread, so runnables posted with a delay from the animation
     * listeners update the views on the UI thread.
     */
    private Handler handler;
    /**
     * Bitmaps decoded by loadAllCardResources; the array length is also the maximum of the
     * progress bar.
     */
    private int[] drawableIdsForScaled;
    private int[] drawableIdsForNonScaled;
    private String deviceId;
    /**
     * Filled in onCreate and compared with deviceId; a match marks the game as bought instead of
     * starting the purchase flow.
     */
    private List<String> developerDevices;

    /**
     * Updates the stored session state first and then plays the unblock animation, so the settings
     * are already correct if the animation is interrupted.
     */
    private View.OnClickListener onLockClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            settings.unblockGamingSession();
            visuallyUnblockGamingSession();
        }
    };

    /**
     * Only the three actions added in onStart are delivered; each one goes to a single handler,
     * and an action that matches none of them is ignored.
     */
    private BroadcastReceiver sessionUnblockBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context,Intent intent){
            if (intent.getAction().equals(TimeExpirationService.SESSION_UNBLOCK_INTENT)){
                visuallyUnblockGamingSession();
            }
            else if (intent.getAction().equals(TimeExpirationService.SESSION_TIME_CHANGE_INTENT)){
                roundAndShowTimeTillUnblock();
            }
            else if (intent.getAction().equals(TimeExpirationService.DEMO_EXPIRATION_INTENT)){
                blockGameAndOfferToBuyIfNeeded();

            }
        }
    };

    /**
     * Null until the billing service connects and set back to null when it disconnects; onDestroy
     * uses a non-null value to decide whether to unbind.
     */
    private IInAppBillingService inAppBillingService;

    ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name){
            inAppBillingService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            // Wraps the raw binder in the AIDL proxy so that billing calls go to the remote
            // service.
            inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_start);
        DalteFenApplication.getInstance().playLongSound(R.raw.start_theme);

        // The device id has to be read before the user is registered under it and before the
        // developer-list check in the billing callbacks can use it.
        deviceId = DalteFenApplication.getInstance().getDeviceId_2();
        addDeviceIdToActivatedIdsIfNeededAndSetUpUser();
        addDeveloperDevicesToList();
        bindBillingService();
        setupIabHelper();
        // A fresh Settings is made on every create, and it clears the computer-opponent flag and
        // pause for this screen.
        settings = new Settings(this);
        settings.setIsGameWithComputer(false);
        settings.unPauseGameForComputer();
        fragmentContainer = (RelativeLayout)findViewById(R.id.fragment_container);
        fragmentWithAppName = (FragmentWithAppName)findViewById(R.id.fragment_with_app_name);
        fragmentWithAppName.setGameStartActivity(this);
        gameSessionBlockerLayout = (RelativeLayout)findViewById(R.id.game_session_blocker_layout);
        lockImageView = (ImageView)findViewById(R.id.image_view_lock);
        timeTillUnblockTextView = (TextView) findViewById(R.id.text_view_time_till_unblock);
        handler = new Handler();
        // The current user may be null, so the log line is written only when a user exists.
        if (settings.getCurrentUser() != null) {
            Log.d("CURRENT_DEVICE_USER"," User device id: " + settings.getCurrentUser().getDeviceId() + " User demo time: "+ settings.getCurrentUser().getSecondsLeftForDemo());
        }
        // If the session is already blocked at launch, the overlay appears at once with the
        // remaining time and without the fade and lock animation.
        if (settings.isGamingSessionBlocked()){
            gameSessionBlockerLayout.setVisibility(View.VISIBLE);
            roundAndShowTimeTillUnblock();
        }
        drawableIdsForScaled = new int[]{
                R.drawable.jewel_ruby,
                R.drawable.jewel_topaz,
                R.drawable.jewel_emerald,
                R.drawable.jewel_sapphire,
                R.drawable.jewel_carbuncle,
                R.drawable.jewel_diamond,
                R.drawable.jewel_jacinth,
                R.drawable.jewel_agate,
                R.drawable.jewel_amethyst,
                R.drawable.jewel_chrysolite,
                R.drawable.jewel_onyx,
                R.drawable.jewel_jasper,
                R.drawable.resource_copper,
                R.drawable.resource_design,
                R.drawable.resource_engineer,
                R.drawable.resource_gold,
                R.drawable.resource_soldier,
                R.drawable.resource_tax_collector,
                R.drawable.resource_tools,
                R.drawable.resource_wood,
                R.drawable.resource_workman,
                R.drawable.paper_roll_small
        };
        // One progress step is published for each decoded drawable; with the 22 ids above,
        // progress runs from 1 to 22 and ends at this maximum.
        fragmentWithAppName.setMaxProgress(drawableIdsForScaled.length);
    }

    /**
     * Registered here and unregistered in onStop, so broadcasts only update the views while the
     * activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TimeExpirationService.SESSION_UNBLOCK_INTENT);
        filter.addAction(TimeExpirationService.SESSION_TIME_CHANGE_INTENT);
        filter.addAction(TimeExpirationService.DEMO_EXPIRATION_INTENT);
        registerReceiver(sessionUnblockBroadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Music stops whenever the screen leaves view, including when the game screen opens;
        // onResume starts it again.
        DalteFenApplication.getInstance().stopSound();
        unregisterReceiver(sessionUnblockBroadcastReceiver);
    }

    /**
     * Runs after every resume, including the return from the game screen, so the bitmap loading
     * and its progress bar run again each time.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        loadAllCardResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no daily time is left, an open player selection is flipped back to the app name and
        // the music stays off. Otherwise the theme starts only when no music is playing, so a
        // second copy is never layered on top.
        if (settings.getDailyGamingSessionSecondsLeft() == 0){
            if (fragmentWithPlayerSelection != null && fragmentWithPlayerSelection.isShown()) {
                flipFromPlayerSelectionToAppNameFragment();
                DalteFenApplication.getInstance().stopSound();
            }
        }
        else{
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (!manager.isMusicActive()){
                DalteFenApplication.getInstance().playLongSound(R.raw.start_theme);
            }
        }
    }

    /**
     * The result comes back through onActivityResult with GAME_ACTIVITY as the request code.
     */
    public void startGameActivity(){
        Intent intent = new Intent(this, GameActivity.class);
        startActivityForResult(intent,GAME_ACTIVITY);
    }

    /**
     * Needs fragmentWithBibleQuestions to exist, which means flipFromAppNameToQuestionFragment
     * must have run first.
     */
    public void fragmentBibleQuestionShowQuestion(){
        fragmentWithBibleQuestions.showQuestion();
    }




    /**
     * Steps: the overlay becomes visible with its time text hidden but updated, then the overlay
     * fades in. When the fade starts, the unlocked icon appears and zooms in. 400 ms after the
     * zoom ends, the icon switches to the locked one and the time text appears.
     */
    public void visuallyBlockGamingSession(){
        gameSessionBlockerLayout.setVisibility(View.VISIBLE);
        timeTillUnblockTextView.setVisibility(View.INVISIBLE);
        roundAndShowTimeTillUnblock();
        Animation fadeInBlockerLayoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        gameSessionBlockerLayout.startAnimation(fadeInBlockerLayoutAnimation);
        final Animation lockZoomingInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        // startAnimation only schedules the animation for the next draw, so this listener,
        // attached afterwards, is in place when the fade starts.
        fadeInBlockerLayoutAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
                lockImageView.setImageDrawable(getResources().getDrawable(R.drawable.unlock_filled));
                lockImageView.setVisibility(View.VISIBLE);
                lockImageView.startAnimation(lockZoomingInAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation){

            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });
        // The zoom listener is attached before the fade starts, so it is in place by the time
        // onAnimationStart launches the zoom.
        lockZoomingInAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        lockImageView.setImageDrawable(getResources().getDrawable(R.drawable.lock_filled));
                        timeTillUnblockTextView.setVisibility(View.VISIBLE);
                    }
                },400);

            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });

    }

    /**
     * Acts only when the demo seconds are at zero or below and the game is not bought. For
     * example, with -5 seconds left, not bought and an id not in the list, the purchase flow
     * starts; with a listed id, the game is just marked as bought.
     */
    private void blockGameAndOfferToBuyIfNeeded(){
        if (settings.getSecondsLeftUntilDemoExpiration() <= 0){
            if(!settings.isGameBought()){
                if (!developerDevices.contains(deviceId)) {
                    launchPurchaseFlow();
                }
                else{
                    settings.setIsGameBought(true);
                }
            }
        }
    }

    /**
     * A failed result leaves the bought flag as it is; a success sets it only if the purchased SKU
     * equals ITEM_SKU.
     */
    private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    if (result.isFailure()) {
                        return;
                    }
                    else if (purchase.getSku().equals(ITEM_SKU)) {
                        settings.setIsGameBought(true);
                    }
                }
            };

    /**
     * Request code 10001 must stay different from GAME_ACTIVITY so that
     * iabHelper.handleActivityResult in onActivityResult can claim this result and hand it to
     * onIabPurchaseFinishedListener.
     */
    public void launchPurchaseFlow(){
        iabHelper.launchPurchaseFlow(this,
                ITEM_SKU,
                10001,
                onIabPurchaseFinishedListener,
                "mypurchasetoken");
    }

    /**
     * Plays the block sequence in reverse. The unlocked icon shows and the time text hides at
     * once; 400 ms later the lock zooms out; when that ends the lock hides and the overlay fades;
     * when the fade ends the overlay is set INVISIBLE so it stops covering the screen.
     */
    public void visuallyUnblockGamingSession(){
        final Animation lockZoomingOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        lockImageView.setImageDrawable(getResources().getDrawable(R.drawable.unlock_filled));
        timeTillUnblockTextView.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){

                lockImageView.startAnimation(lockZoomingOutAnimation);
            }
        },400);
        lockZoomingOutAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                lockImageView.setVisibility(View.INVISIBLE);
                gameSessionBlockerLayout.startAnimation(fadeOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                gameSessionBlockerLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and touch the progress
     * bar. Only doInBackground decodes, one drawable at a time in array order, and it publishes a
     * 1-based count, so the last update equals drawableIdsForScaled.length.
     */
    private void loadAllCardResources(){
        new AsyncTask<Void, Integer, Void>(){
            @Override
            protected void onPreExecute(){
                fragmentWithAppName.startProgressBar();
            }

            @Override
            protected Void doInBackground(Void... params){
                // Pre-increment makes the first published value 1, not 0, so the final value
                // reaches the maximum set in onCreate.
                int progress = 0;
                for (int drawableId: drawableIdsForScaled){
                    DalteFenApplication.getInstance().getScaledBitmap(drawableId, BitmapScalingType.SCALE_AS_CARD);
                    publishProgress(++progress);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values){
                super.onProgressUpdate(values);
                fragmentWithAppName.setProgressBarProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid){
                fragmentWithAppName.stopProgressBar();
            }
        }.execute();
    }


    /**
     * Makes a new player-selection view each time, sized to fill the container and added
     * invisible; the flip animation is given the app-name view and the new view and runs on the
     * container.
     */
    public void flipFromAppNameToPlayerSelection(){
        fragmentWithPlayerSelection = new FragmentWithPlayerSelection(this,null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        fragmentWithPlayerSelection.setLayoutParams(layoutParams);
        fragmentWithPlayerSelection.setVisibility(View.INVISIBLE);
        fragmentWithPlayerSelection.setGameStartActivity(this);
        fragmentContainer.addView(fragmentWithPlayerSelection);
        FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithAppName,
                fragmentWithPlayerSelection);
        fragmentContainer.startAnimation(flipAnimation);
    }

    /**
     * Same pattern as the player-selection flip, but it builds a new question view in front of the
     * app-name view.
     */
    public void flipFromAppNameToQuestionFragment(){
        fragmentWithBibleQuestions = new FragmentWithBibleQuestions(this,null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        fragmentWithBibleQuestions.setLayoutParams(layoutParams);
        fragmentWithBibleQuestions.setVisibility(View.INVISIBLE);
        fragmentWithBibleQuestions.setGameStartActivity(this);
        fragmentContainer.addView(fragmentWithBibleQuestions);
        FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithAppName,
                fragmentWithBibleQuestions);
        fragmentContainer.startAnimation(flipAnimation);
    }

    /**
     * Flips from the player-selection view to a new settings view that is added to the container.
     */
    public void flipFromPlayerSelectionToSettingsFragment(){
        fragmentSettings = new FragmentSettings(this,null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        fragmentSettings.setLayoutParams(layoutParams);
        fragmentSettings.setVisibility(View.INVISIBLE);
        fragmentSettings.setGameStartActivity(this);
        fragmentContainer.addView(fragmentSettings);
        FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithPlayerSelection,
                fragmentSettings);
        fragmentContainer.startAnimation(flipAnimation);
    }

    /**
     * Reuses the forward flip in reverse. When it ends, the question view is removed, and if the
     * session became blocked meanwhile, the blocker overlay is animated in.
     */
    public void flipFromQuestionFragmentToAppName(){
        FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithAppName,
                fragmentWithBibleQuestions);
        flipAnimation.reverse();
        fragmentContainer.startAnimation(flipAnimation);
        flipAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationEnd(Animation animation){
                // the questions screen is made anew each time it opens
                fragmentContainer.removeView(fragmentWithBibleQuestions);
                if (settings.isGamingSessionBlocked()){
                    visuallyBlockGamingSession();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
        });

    }

    /**
     * Does nothing unless the selection view is visible. Removal is posted 500 ms later instead of
     * being tied to an animation listener; once the view is detached, isShown returns false, so
     * onResume and onBackPressed stop sending work to it.
     */
    public void  flipFromPlayerSelectionToAppNameFragment(){
        if (fragmentWithPlayerSelection.getVisibility()== View.VISIBLE){
            FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithAppName,
                    fragmentWithPlayerSelection);
            flipAnimation.reverse();
            fragmentContainer.startAnimation(flipAnimation);
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    fragmentWithPlayerSelection.removeAllViews();
                    fragmentContainer.removeView(fragmentWithPlayerSelection);
                }
            },500);
        }

    }

    /**
     * Flips back to player selection; the settings view stays in the container and is not removed
     * here.
     */
    public void flipFromSettingsToPlayerSelection(){
        FlipBetweenViewsAnimation flipAnimation = new FlipBetweenViewsAnimation(fragmentWithPlayerSelection,
                fragmentSettings);
        flipAnimation.reverse();
        fragmentContainer.startAnimation(flipAnimation);
    }

    /**
     * The remaining seconds until game time is restored are formatted as hours and minutes through
     * the format string resource.
     */
    private void roundAndShowTimeTillUnblock(){
        int secondsUntilUnblock =  settings.getSecondsLeftUntilGameTimeRestoring();
        timeTillUnblockTextView.setText(TextUtils.getTimeLeftHoursAndMinutesString(secondsUntilUnblock,
                getString(R.string.format_string_time_left)));
    }

    /**
     * These ids are compared exactly with deviceId in blockGameAndOfferToBuyIfNeeded and
     * onActivityResult.
     */
    private void addDeveloperDevicesToList(){
        developerDevices = new ArrayList<>();
        developerDevices.add("b5dd3f1857b0c1ba");
        developerDevices.add("7b6b9b9aca27d62");
        developerDevices.add("dd42071ba728fc2c");
        developerDevices.add("ebb07d9457c52046");
        developerDevices.add("ce49bb48d4c5a22a");
        developerDevices.add("12a85d9d0e056606");
    }

    /**
     * Returns the field itself, so callers see the same list this activity checks.
     */
    public List<String> getDeveloperDevices(){
        return developerDevices;
    }

    /**
     * The billing helper gets the first chance at every result, and super is called only when the
     * helper does not handle it. The game-result branch below runs either way, keyed only on
     * GAME_ACTIVITY and RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == GAME_ACTIVITY && resultCode == Activity.RESULT_OK){
            flipFromPlayerSelectionToAppNameFragment();
            // When the extension count is exactly 1, the session is blocked in settings and on
            // screen and a toast explains it; at any other count this step is skipped.
            if (settings.getNumberOfTimesExtendingGamingSession() == 1){
                settings.blockGamingSession();
                visuallyBlockGamingSession();
                Toast.makeText(this,
                        getResources().getString(R.string.toast_can_only_get_bonus_time_once),
                        Toast.LENGTH_LONG).show();
            }
            // Repeats the demo-expiry check after each game, but unlike
            // blockGameAndOfferToBuyIfNeeded it does not mark developer devices as bought.
            if (!settings.isGameBought()&&
                    settings.getSecondsLeftUntilDemoExpiration() <= 0){
                if (!developerDevices.contains(deviceId)) {
                    launchPurchaseFlow();
                }
            }
        }

    }
    /**
     * Checked in priority order: player selection flips back, settings flips back, questions ask
     * for confirmation first, and any other state falls through to the default back behaviour.
     */
    @Override
    public void onBackPressed(){
        if (fragmentWithPlayerSelection != null &&
                fragmentWithPlayerSelection.isShown()){
            flipFromPlayerSelectionToAppNameFragment();
        }
        else if (fragmentSettings != null && fragmentSettings.isShown()){
            flipFromSettingsToPlayerSelection();
        }
        else if (fragmentWithBibleQuestions != null && fragmentWithBibleQuestions.isShown()){
            // Leaving the questions needs confirmation; Exit finishes the activity and stops the
            // music, and Stay does nothing.
            MyDialog dialog = new MyDialog(this);
            dialog.setTitle(getString(R.string.message_confirm_exit));
            dialog.setMessage(getString(R.string.message_leaving_question_fragment_confirmation));
            dialog.setPositiveButton(getString(R.string.button_exit), new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    finish();
                    DalteFenApplication.getInstance().stopSound();
                }
            });
            dialog.setNegativeButton(getString(R.string.button_stay), new View.OnClickListener(){
                @Override
                public void onClick(View v){}
            });
            dialog.show();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Unbinds only when the service has connected, which is what a non-null inAppBillingService
     * shows here.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (inAppBillingService != null){
            unbindService(serviceConnection);
        }
    }

    /**
     * Registers this device id and uses the demo_time_seconds integer resource as the demo time
     * budget for the device user.
     */
    private void addDeviceIdToActivatedIdsIfNeededAndSetUpUser(){
        Log.d("DEVICEID", " - " + deviceId);
        new ActivatedDevicesEdit(this)
                .addActivatedDeviceIdIfNeededAndSetUpDeviceUser(deviceId,
                        getResources().getInteger(R.integer.demo_time_seconds));
    }

    /**
     * The package is set so that the bind intent is explicit, because recent Android versions
     * refuse to bind services through implicit intents.
     */
    private void bindBillingService(){
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    /**
     * Setup runs asynchronously. On failure it only logs, so the bought flag keeps its stored
     * value; on success it queries the inventory, whose listener updates that flag.
     */
    private void setupIabHelper(){
        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
            @Override
            public void onIabSetupFinished(IabResult result){
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " +
                            result);
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                    iabHelper.queryInventoryAsync(gotInventoryListener);
                }
            }
        });
    }

    private static final String TAG = "ua.daltefen";
    private IabHelper iabHelper;
    /**
     * A failed query shows a short toast and changes nothing. A successful one replaces the bought
     * flag with whether the inventory holds ITEM_SKU and then runs the demo-expiry check again.
     */
    private IabHelper.QueryInventoryFinishedListener gotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
                Toast.makeText(GameStartActivity.this, "Error!",
                        Toast.LENGTH_SHORT).show();
            } else {
                boolean isGamePurchased = inventory.hasPurchase(ITEM_SKU);
                settings.setIsGameBought(isGamePurchased);
                blockGameAndOfferToBuyIfNeeded();
            }
        }
    };

    /**
     * Shows a toast only when consumption succeeds; a failed result gives no feedback.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                    if (result.isSuccess()) {
                        Toast.makeText(GameStartActivity.this, "Game purchased",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };

}
