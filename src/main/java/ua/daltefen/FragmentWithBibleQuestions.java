package ua.daltefen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * Bonus-time quiz: the user fills in a blanked word from random verses. Answering
 * NUMBER_OF_QUESTIONS_TO_SHOW in a row grants bonus time; running out of attempts blocks today's
 * session.
 */
public class FragmentWithBibleQuestions extends RelativeLayout {

    public static final int NUMBER_OF_QUESTIONS_TO_SHOW = 3;//default number of questions to reach to get prize
    public static final int MIN_LETTERS_IN_WORD_TO_BLANK = 5;

    /**
     * Attempts start at the same value as the question count and are reset by
     * clearAllPreviousRecords.
     */
    private int attemptsLeft = NUMBER_OF_QUESTIONS_TO_SHOW;// default number of attempts is 3
    private int currentQuestionNumber = 0;

    private EditText answerEditText;
    private TextView questionTextView;
    private TextView answerQuestionsTextView;
    private TextView questionNumberTextView;
    private ImageButton checkButton;
    private View correctAnswerBlinker;
    private View notCorrectAnswerBlinker;

    private GameStartActivity gameStartActivity;

    private Context context;

    private Settings settings;

    private List<VersesSource.Verse> versesForQuestions;//a list of verses to give questions from

    private Random random;//for choosing random question index and the word to be blanked
    private String wordInVerseToCheck;

    private Handler handler;


    private View.OnClickListener onCheckAnswerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //check only if the EditText is not empty (string must contain at least one character)
            if (!answerEditText.getText().toString().isEmpty()){
                // The stored word is lowercase and the input is lowercased and trimmed, so the
                // match ignores case and surrounding spaces. Punctuation was split off the word
                // earlier, so it is not part of the answer.
                if (wordInVerseToCheck.equals(answerEditText.getText().toString().toLowerCase().trim())){
                    answerEditText.setText("");
                    Toast.makeText(context, getResources().getString(R.string.question_check_correct), Toast.LENGTH_SHORT).show();

                    //Правильный ответ
                    correctAnswerBlink();
                    DalteFenApplication.getInstance().playSound(R.raw.congratualtions_sound);

                    //when correctly answered last question:
                    if (currentQuestionNumber == NUMBER_OF_QUESTIONS_TO_SHOW){
                        settings.setBonusDailyGamingSessionTime();
                        // Both the bonus time and the extension count are stored, and the play
                        // button then allows no further bonus round.
                        settings.increaseNumberOfTimesExtendingGamingSession();

                        MyDialog dialog = new MyDialog(getContext());
                        dialog.setTitle(getResources().getString(R.string.title_congratulations));
                        dialog.setMessage(getResources().getString(R.string.message_you_now_have_bonus_playing_time));
                        dialog.setPositiveButton(
                                getResources().getString(R.string.button_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gameStartActivity.flipFromQuestionFragmentToAppName();
                                    }
                                });
                        dialog.show();

                    }else {
                        showQuestion();//show new question only if there are ones left
                    }
                }else {
                    Toast.makeText(context, getResources().getString(R.string.question_check_not_correct), Toast.LENGTH_SHORT).show();

                    //Неправильный ответ
                    notCorrectAnswerBlink();
                    DalteFenApplication.getInstance().playSound(R.raw.buzzer_sound);

                    answerEditText.setText("");
                    // Wrong answers do not advance the question; the same blank stays until it is
                    // answered or the attempts run out.
                    attemptsLeft--;

                    if (attemptsLeft == 0) {//show a message 'you have lost all your attempts...'
                        //and finish the session
                        settings.blockGamingSession();

                        MyDialog dialog = new MyDialog(getContext());
                        dialog.setMessage(getResources().getString(R.string.message_you_have_lost_all_your_attempts));
                        dialog.setPositiveButton(
                                getResources().getString(R.string.button_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        gameStartActivity.flipFromQuestionFragmentToAppName();
                                    }
                                });
                        // Not cancelable, so the only way out is the button that flips back to the
                        // app name screen.
                        dialog.setCancelable(false);
                        dialog.show();


                    }
                }

            }
        }
    };


    public FragmentWithBibleQuestions(Context context, AttributeSet attributeSet){

        super(context, attributeSet);

        this.context = context;

        inflate(context, R.layout.fragment_with_questions, this);

        settings = new Settings(context);

        questionTextView = (TextView)findViewById(R.id.text_view_question_verse);
        questionTextView.setTypeface(settings.getTypeface());

        answerEditText = (EditText)findViewById(R.id.edit_text_answer);
        answerEditText.setTypeface(settings.getTypeface());

        questionNumberTextView = (TextView)findViewById(R.id.text_view_question_number);
        questionNumberTextView.setTypeface(settings.getTypeface());

        checkButton = (ImageButton)findViewById(R.id.button_check_answer);

        answerQuestionsTextView = (TextView)findViewById(R.id.text_view_answer_questions);
        answerQuestionsTextView.setTypeface(settings.getTypeface());

        notCorrectAnswerBlinker = findViewById(R.id.view_not_correct_answer_blinker);
        correctAnswerBlinker = findViewById(R.id.correct_answer_blinker);


        random = new Random();

        handler = new Handler();

        checkButton.setOnClickListener(onCheckAnswerClickListener);

        //the list of verses is read from Settings storage when a question is shown:
        versesForQuestions = new ArrayList<>();

    }

    /**
     * The number is incremented and shown before the limit check, so a call past the limit updates
     * only the counter text.
     */
    public void showQuestion(){

        currentQuestionNumber++;
        questionNumberTextView.setText(getResources().getString(R.string.question_number, currentQuestionNumber));

        if (currentQuestionNumber <= NUMBER_OF_QUESTIONS_TO_SHOW) {

            // The list is reloaded from storage each time, and the chosen verse is removed and
            // saved back, so verses do not repeat across questions. nextInt throws if the stored
            // list is empty.
            versesForQuestions = settings.getLastListWithVersesList();

            //choose the verse for question:
            int indexOfQuestion = random.nextInt(versesForQuestions.size());


            VersesSource.Verse question = versesForQuestions.get(indexOfQuestion);

            //delete the question from the list:
            versesForQuestions.remove(indexOfQuestion);
            //save the list back to the storage:

            settings.saveLastListWithVerses((ArrayList)versesForQuestions);

            String questionText = question.getText();

            //separating punctuation signs from words so they are split as separate tokens:
            List<String> punctuation = Arrays.asList(".", ",", ":", "!", "?", ";");

            for (String s : punctuation){
                // Each mark gets a space before it. For example, "Amen." becomes "Amen ." and
                // splits into two tokens.
                questionText = questionText.replace(s, " " + s);
            }
            //trimming the question text so that there is no spaces to the left and the right of the string
            String[] words = questionText.trim().split("\\s+");

            List<String> wordList = new ArrayList<>();
            for (String wordFromWords : words){
                // Words of 5+ characters are the ones to blank.
                if (wordFromWords.length() >= MIN_LETTERS_IN_WORD_TO_BLANK){
                    wordList.add(wordFromWords);
                }
            }
            // In a verse of short words only, any of its words can be blanked.
            if (wordList.isEmpty()){
                for (String wordFromWords : words){
                    if (!punctuation.contains(wordFromWords)) wordList.add(wordFromWords);
                }
            }

            int randomWordToBlankIndex = random.nextInt(wordList.size());
            String wordToBlank = wordList.get(randomWordToBlankIndex);
            //to be checked against user answer and also ignoring the case of lowercase/uppercase:
            wordInVerseToCheck = wordToBlank.toLowerCase();

            questionText = "";

            for (String s : words){


                // The comparison is by text, so every occurrence of the chosen word is blanked,
                // each with one underscore per letter.
                if (!s.equals(wordToBlank)){

                    // Punctuation tokens are joined back without the added space, which restores
                    // the original spacing.
                    if (punctuation.contains(s)){//if it is punctuation sign - put it to the word (without space before it)
                        questionText += s;
                    }else {
                        questionText += " " + s;
                    }

                }else {
                    questionText += " " + StringUtils.repeat("_", wordToBlank.trim().length());
                    Log.d("LENGTH", " word: '" + wordToBlank + "' length = " + wordToBlank.trim().length());
                }
            }

            // Trim removes the leading space added before the first word.
            questionTextView.setText(questionText.trim());
        }
    }

    public void setGameStartActivity(GameStartActivity gameStartActivity){

        this.gameStartActivity = gameStartActivity;
    }

    private void correctAnswerBlink(){

        correctAnswerBlinker.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                correctAnswerBlinker.setVisibility(View.INVISIBLE);
            }
        }, getResources().getInteger(R.integer.blinking_time_correct_answer));
    }

    private void notCorrectAnswerBlink(){

        notCorrectAnswerBlinker.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notCorrectAnswerBlinker.setVisibility(View.INVISIBLE);
            }
        }, getResources().getInteger(R.integer.blinking_time_not_correct_answer));
    }

    //clears all data that was read from storage and resets the attempts and the question counter
    public void clearAllPreviousRecords(){//the records of questions that were answered

        // Only the in-memory list is cleared; the verse list saved in Settings stays as it is.
        versesForQuestions.clear();
        attemptsLeft = NUMBER_OF_QUESTIONS_TO_SHOW;
        currentQuestionNumber = 0;
    }

}
