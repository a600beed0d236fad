/*
 * A settings panel that loads each control from Settings and then writes every change straight
 * back, so there is no separate save step. Each widget is filled before its listener is attached,
 * so the initial values are not written back. The OK button and a right swipe both return to
 * player selection through the GameStartActivity passed to setGameStartActivity, which must be set
 * before either can be used.
 */
package ua.daltefen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * View fragment used to display settings.
 */
public class FragmentSettings extends LinearLayout {
    private GameStartActivity gameStartActivity;

    private ImageButton okButtonSettings;
    private Switch randomizerSwitch;
    private CheckBox enableSoundCheckBox;
    private CheckBox showInstructionsCheckBox;
    private TextView textViewSettingsTitle;
    private TextView textViewGameDifficultyTitle;
    private SeekBar regulateDifficultySeekBar;
    private TextView showDifficultyTextView;
    private Settings settings;

    /**
     * Bounds for the difficulty SeekBar. The maximum sets the bar's range, while the minimum is
     * enforced in the progress listener because the bar itself starts at zero.
     */
    public static final int MAX_GAME_DIFFICULTY = 90;
    public static final int MIN_GAME_DIFFICULTY = 10;

    public FragmentSettings(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.fragment_settings, this);

        settings = new Settings(context);

        // Only a right swipe has an action; left swipes are ignored.
        setOnTouchListener(new OnSwipeTouchListener(context) {
            public void onSwipeRight() {
                gameStartActivity.flipFromSettingsToPlayerSelection();
            }

            public void onSwipeLeft() {
            }
        });

        textViewSettingsTitle = findViewById(R.id.text_view_settings_title);
        textViewSettingsTitle.setTypeface(new Settings(context).getTypeface());

        textViewGameDifficultyTitle = findViewById(R.id.text_view_game_difficulty_title);
        textViewGameDifficultyTitle.setTypeface(new Settings(context).getTypeface());

        randomizerSwitch = findViewById(R.id.randomizer_switch);
        randomizerSwitch.setTypeface(new Settings(context).getTypeface());
        randomizerSwitch.setChecked(settings.isEnableRandomizer());
        randomizerSwitch.setOnCheckedChangeListener(onSwitchChangeListener);

        enableSoundCheckBox = findViewById(R.id.check_box_enable_sound);
        enableSoundCheckBox.setTypeface(new Settings(context).getTypeface());
        enableSoundCheckBox.setChecked(settings.isSoundEnabled());
        enableSoundCheckBox.setOnCheckedChangeListener(onSoundCheckChangeListener);

        regulateDifficultySeekBar = findViewById(R.id.seek_bar_regulate_computer_difficulty);
        regulateDifficultySeekBar.setMax(MAX_GAME_DIFFICULTY);
        // Set before the change listener is attached below, so a stored value under the minimum is
        // shown as is and is not clamped until the user moves the bar.
        regulateDifficultySeekBar.setProgress(settings.getGameWithComputerDifficulty());

        showDifficultyTextView = findViewById(R.id.text_view_show_computer_difficulty);
        showDifficultyTextView.setTypeface(new Settings(context).getTypeface());
        showDifficultyTextView.setText(String.format("%d", settings.getGameWithComputerDifficulty()));

        okButtonSettings = findViewById(R.id.button_ok_settings);
        okButtonSettings.setOnClickListener(onOkButtonClickListener);

        regulateDifficultySeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        showInstructionsCheckBox = findViewById(R.id.check_box_show_instructions);
        showInstructionsCheckBox.setChecked(settings.isShowInstructions());
        showInstructionsCheckBox.setOnCheckedChangeListener(onShowInstructionsCheckChanged);
        showInstructionsCheckBox.setTypeface(settings.getTypeface());
    }

    /**
     * Must be called before the user taps OK or swipes right, since both use this field.
     */
    public void setGameStartActivity(GameStartActivity gameStartActivity) {
        this.gameStartActivity = gameStartActivity;
    }

    private View.OnClickListener onOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gameStartActivity.flipFromSettingsToPlayerSelection();
        }
    };

    private CompoundButton.OnCheckedChangeListener onSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            settings.setIsEnableRandomizer(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener onSoundCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            settings.setIsSoundEnabled(isChecked);

            // Turning sound off also stops whatever is playing at once; turning it on starts
            // nothing.
            if (!isChecked) DalteFenApplication.getInstance().stopSound();
        }
    };

    /**
     * Values below MIN_GAME_DIFFICULTY are saved first and then clamped. Moving the bar to 4 saves
     * 4, then setProgress(10) re-enters this method, which saves 10 and shows 10, so the stored
     * value ends at the minimum.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            showDifficultyTextView.setText(Integer.toString(progress));
            settings.setGameWithComputerDifficulty(progress);

            if (progress < MIN_GAME_DIFFICULTY) {
                showDifficultyTextView.setText(Integer.toString(MIN_GAME_DIFFICULTY));
                seekBar.setProgress(MIN_GAME_DIFFICULTY);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Saves the checkbox state at once as the show instructions flag.
     */
    private CompoundButton.OnCheckedChangeListener onShowInstructionsCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            settings.setIsShowInstruction(isChecked);
        }
    };
}
