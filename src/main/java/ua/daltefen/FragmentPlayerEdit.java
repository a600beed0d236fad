/*
 * A player row with a name field and two linked checkboxes, one for taking part and one for
 * computer control. The two change listeners keep the rule that a computer player is always a
 * playing player: unchecking playing clears computer, and toggling computer forces playing on. The
 * getters expose the current state to the screen that hosts the row.
 */
package ua.daltefen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FragmentPlayerEdit extends LinearLayout {
    private CheckBox checkBoxIsPlaying;
    private CheckBox checkBoxIsComputerPlayer;
    private EditText playerNameEditText;

    public FragmentPlayerEdit(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.fragment_player_edit, this);

        checkBoxIsPlaying = findViewById(R.id.checkbox_is_playing);
        checkBoxIsComputerPlayer = findViewById(R.id.checkbox_is_computer_player);
        checkBoxIsPlaying.setOnCheckedChangeListener(onIsPlayingCheckBoxListener);
        checkBoxIsComputerPlayer.setOnCheckedChangeListener(onComputerCheckBoxListener);

        playerNameEditText = findViewById(R.id.edit_text_player_name);

        checkBoxIsComputerPlayer.setTypeface(new Settings(context).getTypeface());
        playerNameEditText.setTypeface(new Settings(context).getTypeface());
    }

    /**
     * Traced with both boxes checked: unchecking playing clears computer, whose listener sees
     * playing off and re-checks it. The following setChecked(false) then turns playing off again,
     * so both end unchecked. Without that line, playing would stay checked.
     */
    private CompoundButton.OnCheckedChangeListener onIsPlayingCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (!checkBoxIsPlaying.isChecked()) {
                checkBoxIsComputerPlayer.setChecked(false);
                checkBoxIsPlaying.setChecked(false);
            }
        }
    };

    /**
     * Runs on both checking and unchecking, so any change to the computer box turns playing on.
     */
    private CompoundButton.OnCheckedChangeListener onComputerCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (!checkBoxIsPlaying.isChecked()) {
                checkBoxIsPlaying.setChecked(true);
            }
        }
    };

    public void setPlayerName(String name) {
        playerNameEditText.setText(name);
    }

    public boolean isPlayerSelected() {
        return checkBoxIsPlaying.isChecked();
    }

    public boolean isSelectedAsComputerPlayer() {
        return checkBoxIsComputerPlayer.isChecked();
    }

    /**
     * Only a playing row can miss its name; whitespace-only names count as missing, while
     * getWrittenName returns the text untrimmed.
     */
    public boolean isNoNameInserted() {
        return isPlayerSelected() && playerNameEditText.getText().toString().trim().isEmpty();
    }

    public String getWrittenName() {
        return playerNameEditText.getText().toString();
    }

    public void setIsPlayingChecked(boolean mode) {
        checkBoxIsPlaying.setChecked(mode);
    }

    public void setIsComputerPlayerChecked(boolean mode) {
        checkBoxIsComputerPlayer.setChecked(mode);
    }

    public EditText getPlayerNameEditText() {
        return playerNameEditText;
    }
}
