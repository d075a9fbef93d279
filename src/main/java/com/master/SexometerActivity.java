/*
 * Counts phone shakes from the accelerometer and turns them into an on-screen score with timed
 * challenge modes, achievements, sounds and a saved top score. onCreate binds the views, loads
 * sounds and animations, starts a background poll loop and wires every button. Sensor events drive
 * countShake, which bumps shakeCount, updates the counter text and fires an achievement when the
 * text reaches a threshold. The poll loop reads that counter text to persist a new top score, so
 * the counter view is shared state between the two paths. Reset and new-mode clicks cancel the
 * current mode timer and zero the count and timing fields.
 */
package com.master;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fap.master.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Activity that is also the accelerometer listener; it registers itself in onCreate and onResume
 * and unregisters in onPause.
 */
public class SexometerActivity extends AbstractSexometerActivity implements
        SensorEventListener {

    /**
     * Fragment that inflates the ad layout and forwards the host's pause, resume and destroy calls
     * to the AdView it contains. mAdView is set only in onActivityCreated, so every lifecycle
     * method checks it for null before use.
     */
    public static class AdFragment extends Fragment {
        private AdView mAdView;

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // getView() returns the layout built by onCreateView, which runs before
            // onActivityCreated, so the ad view can be looked up here.
            mAdView = (AdView) getView().findViewById(R.id.adView);

            // The request marks the emulator as a test device, so runs on an emulator get test ads
            // instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        /**
         * Called when leaving the activity
         */
        @Override
        public void onPause() {
            // Pausing the ad before super.onPause stops its work while the fragment is not in
            // front.
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        /**
         * Called when returning to the activity
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /**
         * Called before the activity is destroyed
         */
        @Override
        public void onDestroy() {
            // Destroying the ad view before super.onDestroy releases it while the fragment still
            // exists.
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }

    }

    /**
     * Name of the private preferences file. The top score is stored there as a string under key
     * "0".
     */
    private static final String PREFERENCES_NAME = "myprefrences";

    /**
     * Latest mode timer started by countDownsMode or the normal button. Reset and new-mode cancel
     * it through this field, so it has to hold the timer that is running now.
     */
    public CountDownTimer _countDownTimer;
    public MediaPlayer _mediaPlayer;
    public ArrayList<String> _listItems;
    public TextView _achievementsHeading;
    public ArrayAdapter<String> arrayAdapter;
    /**
     * Background loop started in onCreate and interrupted in onDestroy.
     */
    public Thread pollThread;

    /**
     * Posted through myHandler on each strong motion in countShake. It computes the time since
     * startTime and adds timeSwap to give finalTime. Reset and new-mode remove it from the handler
     * before zeroing these fields.
     */
    private Runnable updateTimerMethod = new Runnable() {
        public void run() {

            // countShake sets startTime to the current uptime just before posting this with no
            // delay, so timeInMillis is the few milliseconds since the last strong motion.
            timeInMillis = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillis;
        }

    };

    /**
     * Order matters: the window features must be requested before setContentView, and the views
     * must be bound before the listeners and the poll loop use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and runs full screen. requestWindowFeature has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.sexometer_view);

        _textAchievement = (TextView) findViewById(R.id.achievement);
        _textAchievementLabel = (TextView) findViewById(R.id.achievement_label);
        _textCounter = (TextView) findViewById(R.id.count);
        _topLayout = findViewById(R.id.top_layout);

        _menuButton = (ImageButton) findViewById(R.id.show_reset_btn);
        _resetButton = (Button) findViewById(R.id.reset_btn);
        _viewAchievementButton = (Button) findViewById(R.id.view_achievements_btn);

        _soundView = (ImageView) findViewById(R.id.sound_view);
        _topScoreText = (TextView) findViewById(R.id.top_score);
        _topScoreAnimLayout = findViewById(R.id.top_score_layout);
        _showTopScoreButton = (Button) findViewById(R.id.top_score_btn);

        _finalScoreLayout = findViewById(R.id.final_score_layout);

        _beginnerBtn = (Button) findViewById(R.id.begginer_btn);
        _intermediateBtn = (Button) findViewById(R.id.intermediate_btn);
        _expertBtn = (Button) findViewById(R.id.expert_btn);
        _normalBtn = (Button) findViewById(R.id.normal_btn);
        _selectFapModeLayout = findViewById(R.id.fap_mode_layout);
        _countDown = (TextView) findViewById(R.id.countdown);

        _firstCountDown = (TextView) findViewById(R.id.first_countdown);
        _firstCountDownLayout = findViewById(R.id.first_countdown_layout);
        _newModeBtn = (Button) findViewById(R.id.new_mode_btn);
        _lv = (ListView) findViewById(R.id.listview);

        _sexomatorAchievementsList = findViewById(R.id.achievements_list);
        _achievementsHeading = (TextView) findViewById(R.id.ach_text);

        _infoView = findViewById(R.id.fap_mode_layout2);
        _infoButton = (Button) findViewById(R.id.info_btn);
        _infoCloseButton = (Button) findViewById(R.id.info_btn2);

        // create the MediaPlayer from the raw resource
        _mpApplause = MediaPlayer.create(this, R.raw.applause);
        _mpBalls = MediaPlayer.create(this, R.raw.balls);
        _mpDelicious = MediaPlayer.create(this, R.raw.delicious);
        _mpGetontophoney = MediaPlayer.create(this, R.raw.getontophoney);
        _mpIgotaboner = MediaPlayer.create(this, R.raw.igotaboner);
        _mpLaugh = MediaPlayer.create(this, R.raw.laugh);
        _mpOhMygod = MediaPlayer.create(this, R.raw.ohmygod);
        _mpSlowDown = MediaPlayer.create(this, R.raw.slowdown);
        _mpSlowdownimGonna = MediaPlayer.create(this, R.raw.slowdownimgonna);
        _mpTowel = MediaPlayer.create(this, R.raw.towel);
        _mpWhosYourDaddy = MediaPlayer.create(this, R.raw.whosyourdaddy);
        _mpYouRipped = MediaPlayer.create(this, R.raw.youripped);

        // Starting state: only the mode picker and counter are visible. The menu, achievement
        // banner, top score panel, final score and pre-count stay hidden until the user acts.
        _topLayout.setVisibility(View.GONE);
        _resetButton.setVisibility(View.GONE);
        _viewAchievementButton.setVisibility(View.GONE);
        _topScoreAnimLayout.setVisibility(View.GONE);
        _showTopScoreButton.setVisibility(View.GONE);
        _finalScoreLayout.setVisibility(View.GONE);
        _firstCountDownLayout.setVisibility(View.GONE);
        _newModeBtn.setVisibility(View.GONE);
        _infoView.setVisibility(View.GONE);
        // initialize the text views with no texts and the current count in counter text view
        _textAchievementLabel.setText("");
        _textAchievement.setText("");
        // shakeCount may already be non-zero if the base class set it, so the label starts in step
        // with the field.
        _textCounter.setText(shakeCount + "");

        _animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        _animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        _animationSlideInLeft = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_left);
        _animationSlideInRight = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_right);

        _animationSlideOutLeft = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_out);

        _animationSlideOutRight = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_out);
        // The ad fragment takes up its space but stays invisible until the count first reaches 10
        // in countShake.
        _adFrag = findViewById(R.id.adFragment);
        _adFrag.setVisibility(View.INVISIBLE);
        // An empty list is created for each activity instance, so the achievements shown always
        // start empty.
        _listItems = new ArrayList<String>();
        arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.list_row, _listItems);
        // The adapter is backed directly by _listItems. Achievements are added and cleared through
        // the adapter, so the list view is told of each change.
        _lv.setAdapter(arrayAdapter);

        // Default "1" when no score has been saved yet. The poll loop later parses this text with
        // Integer.valueOf, so it must always be a number.
        String savedScore = getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE)
                .getString("0", "1");

        _topScoreText.setText(savedScore);
        // Polls every 250 ms until onDestroy interrupts it. Each pass posts its view work through
        // myHandler rather than touching views on this thread.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until interrupted. An InterruptedException from sleep ends the thread, and
                // any other exception is printed and the loop goes on.
                while (true) {
                    try {
                        Thread.sleep(250);
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Swaps the speaker icon when the music stream is at volume 0, so
                                // muting the phone shows up within about 250 ms.
                                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                                int amStreamMusicVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                if (amStreamMusicVol == 0) {
                                    _soundView.setBackgroundResource(R.drawable.ic_volume_off);
                                } else {
                                    _soundView.setBackgroundResource(R.drawable.ic_volume);
                                }
                                // Both labels are parsed as integers. For example, if the top
                                // score shows 40 and the counter shows 41, then 41 is written to
                                // preferences under key "0" and becomes the displayed top score.
                                int topScoreNumber = Integer.valueOf(_topScoreText.getText().toString());
                                int _textCounterNumber = Integer.valueOf(_textCounter.getText().toString());
                                final String _textCounterString = _textCounter.getText().toString();
                                if (topScoreNumber < _textCounterNumber) {
                                    SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                                    // apply() writes the preference in the background, so this
                                    // UI-thread runnable does not wait on disk.
                                    settings.edit().putString("0", _textCounterString).apply();
                                    _topScoreText.setText(_textCounterString);
                                }
                                // firstCountDownStart's timer sets "START" when it ends. This
                                // check hides the pre-count overlay 100 ms later and blanks the
                                // text so the check stops matching. If the delayed hide is posted
                                // more than once, the result is the same.
                                if (_firstCountDown.getText().equals("START")) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            _firstCountDownLayout.setVisibility(View.GONE);
                                            _firstCountDown.setText("");
                                        }
                                    };
                                    Handler delayed = new Handler();
                                    delayed.postDelayed(runnable, 100);
                                }
                                // The countdown label is hidden while the achievements list is
                                // open and shown again otherwise, on every pass.
                                if ((_sexomatorAchievementsList.getVisibility() == View.VISIBLE)) {
                                    _countDown.setVisibility(View.GONE);
                                } else {
                                    _countDown.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        pollThread.start();

        // Reset clears the achievements, stops any mode timer, shows "Start new mode", zeroes the
        // count, and removes the pending timing runnable before zeroing all four timing fields.
        _resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                arrayAdapter.clear();
                if (_countDownTimer != null) {
                    _countDownTimer.cancel();
                }
                // Unlike the new-mode button, reset does not reopen the mode picker; the label
                // only prompts for it.
                _countDown.setText("Start new mode");
                _textCounter.setText(R.string.zero);
                shakeCount = 0;
                timeSwap += timeInMillis;
                myHandler.removeCallbacks(updateTimerMethod);
                startTime = 0L;
                timeInMillis = 0L;
                timeSwap = 0L;
                finalTime = 0L;
            }
        });

        // Toggles the top score panel. It slides in at once when GONE. When VISIBLE it slides out
        // and is set GONE 600 ms later, so the slide-out plays before the view disappears.
        _showTopScoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only GONE and VISIBLE are tested. If the panel is INVISIBLE, a click does
                // nothing.
                if ((_topScoreAnimLayout.getVisibility() == View.GONE)) {

                    _topScoreAnimLayout.startAnimation(_animationSlideInRight);
                    _topScoreAnimLayout.setVisibility(View.VISIBLE);
                } else if ((_topScoreAnimLayout.getVisibility() == View.VISIBLE)) {

                    _topScoreAnimLayout.startAnimation(_animationSlideOutRight);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            _topScoreAnimLayout.setVisibility(View.GONE);
                        }
                    };

                    Handler delayed = new Handler();
                    delayed.postDelayed(runnable, 600);

                }
            }
        });

        // Switches between the achievements list and the menu buttons. While the list is open the
        // other menu buttons are hidden and the menu toggle is disabled, so the two overlays
        // cannot be open together.
        _viewAchievementButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((_sexomatorAchievementsList.getVisibility() == View.GONE)) {
                    _sexomatorAchievementsList.setVisibility(View.VISIBLE);
                    _viewAchievementButton.setText("HIDE ACHIEVEMENTS");
                    _resetButton.setVisibility(View.GONE);
                    _showTopScoreButton.setVisibility(View.GONE);
                    _newModeBtn.setVisibility(View.GONE);
                    _menuButton.setEnabled(false);
                } else if ((_sexomatorAchievementsList.getVisibility() == View.VISIBLE)) {
                    _sexomatorAchievementsList.setVisibility(View.GONE);
                    _viewAchievementButton.setText("SHOW ACHIEVEMENTS");
                    _resetButton.setVisibility(View.VISIBLE);
                    _showTopScoreButton.setVisibility(View.VISIBLE);
                    _newModeBtn.setVisibility(View.VISIBLE);
                    _menuButton.setEnabled(true);
                }
            }
        });

        // The reset button's visibility is the menu's open/closed flag. When it is GONE the four
        // menu buttons fade in. When it is VISIBLE they fade out and are set GONE after a delay.
        _menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((_resetButton.getVisibility() == View.GONE)) {
                    // The label is reset on each open, because the list toggle may have left it
                    // reading "HIDE ACHIEVEMENTS".
                    _viewAchievementButton.setText("SHOW ACHIEVEMENTS");
                    if ((_viewAchievementButton.getVisibility() == View.GONE)) {
                        _viewAchievementButton.setVisibility(View.VISIBLE);
                        _viewAchievementButton
                                .startAnimation(_animationFadeIn);
                    }
                    if ((_resetButton.getVisibility() == View.GONE)) {
                        _resetButton.setVisibility(View.VISIBLE);
                        _resetButton.startAnimation(_animationFadeIn);
                    }
                    if ((_showTopScoreButton.getVisibility() == View.GONE)) {
                        _showTopScoreButton.setVisibility(View.VISIBLE);
                        _showTopScoreButton.startAnimation(_animationFadeIn);
                    }
                    if ((_newModeBtn.getVisibility() == View.GONE)) {
                        _newModeBtn.setVisibility(View.VISIBLE);
                        _newModeBtn.startAnimation(_animationFadeIn);
                    }

                } else if ((_resetButton.getVisibility() == View.VISIBLE)) {
                    if ((_viewAchievementButton.getVisibility() == View.VISIBLE)) {
                        _viewAchievementButton
                                .startAnimation(_animationFadeOut);
                        // Each fade-out schedules its own delayed hide. hideMenuButtons
                        // only sets GONE, so running it up to four times gives the same result.
                        hideMenuButtonsLater();
                    }
                    if ((_resetButton.getVisibility() == View.VISIBLE)) {
                        _resetButton.startAnimation(_animationFadeOut);
                        hideMenuButtonsLater();
                    }
                    if ((_showTopScoreButton.getVisibility() == View.VISIBLE)) {
                        _showTopScoreButton.startAnimation(_animationFadeOut);
                        hideMenuButtonsLater();
                    }
                    if ((_newModeBtn.getVisibility() == View.VISIBLE)) {
                        _newModeBtn.startAnimation(_animationFadeOut);
                        hideMenuButtonsLater();
                    }
                }
            }
        });

        // The pre-count overlay and the mode timer start together, so the first ~5.9 s of the
        // timer run under the overlay. 306000 ms shows first as "5 min, 6 sec" (306 s minus 5
        // whole minutes).
        _beginnerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCountDownStart();
                _selectFapModeLayout.setVisibility(View.GONE);
                countDownsMode(306000, 1000);
            }
        });

        _intermediateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCountDownStart();
                _selectFapModeLayout.setVisibility(View.GONE);
                // 156000 ms is first shown as "2 min, 36 sec".
                countDownsMode(156000, 1000);
            }
        });

        _expertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstCountDownStart();
                _selectFapModeLayout.setVisibility(View.GONE);
                // 66000 ms is first shown as "1 min, 6 sec".
                countDownsMode(66000, 1000);
            }
        });

        // Normal mode has no time limit. It skips the pre-count and starts a zero-length timer,
        // whose finish clears the countdown label right away.
        _normalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _selectFapModeLayout.setVisibility(View.GONE);
                _countDownTimer = new CountDownTimer(0, 1000) {

                    public void onTick(long millisUntilFinished) {
                        _countDown.setText(String.format(
                                "%d min, %d sec",
                                TimeUnit.MILLISECONDS
                                        .toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS
                                        .toSeconds(millisUntilFinished)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes(millisUntilFinished))));
                    }

                    public void onFinish() {

                        _countDown.setText("");
                    }
                }.start();
            }
        });

        // Reopens the mode picker and clears the achievements, countdown text, count and timing
        // fields, as reset does, so the next mode starts from zero.
        _newModeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                _selectFapModeLayout.setVisibility(View.VISIBLE);
                arrayAdapter.clear();
                _countDown.setText("");
                if (_countDownTimer != null) {
                    _countDownTimer.cancel();
                }
                _textCounter.setText(R.string.zero);
                shakeCount = 0;
                timeSwap += timeInMillis;
                myHandler.removeCallbacks(updateTimerMethod);
                startTime = 0L;
                timeInMillis = 0L;
                timeSwap = 0L;
                finalTime = 0L;
            }
        });

        // The info panel is shown and hidden only by this pair of buttons.
        _infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _infoView.setVisibility(View.VISIBLE);
            }
        });
        _infoCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _infoView.setVisibility(View.GONE);
            }
        });

        // Listens to the default accelerometer at normal rate. onSensorChanged passes each reading
        // to countShake.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Starts the 200 ms rate limit from launch, so a strong motion in the first 200 ms is not
        // counted.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Starts the mode timer. millisInFuture is the total length and countDownInterval is the tick
     * interval, both in ms. Any earlier _countDownTimer reference is overwritten, so callers
     * cancel it first where needed.
     */
    public void countDownsMode(int millisInFuture, int countDownInterval) {
        // The timer is kept in _countDownTimer so reset and new-mode can cancel it.
        _countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {

            // Splits the remaining time into whole minutes and leftover seconds. For example,
            // 125400 ms gives toMinutes = 2 and toSeconds = 125, so 125 - 120 shows "2 min, 5
            // sec".
            public void onTick(long millisUntilFinished) {
                _countDown
                        .setText(String.format(
                                "%d min, %d sec",
                                TimeUnit.MILLISECONDS
                                        .toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS
                                        .toSeconds(millisUntilFinished)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes(millisUntilFinished))));
            }

            // At the end "DONE!" is shown and the final score panel is shown for 6000 ms. The
            // shake count is not stopped here, so shakes keep counting after the timer ends.
            public void onFinish() {
                _countDown.setText("DONE!");
                _finalScoreLayout.setVisibility(View.VISIBLE);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        _finalScoreLayout.setVisibility(View.GONE);
                    }
                };

                Handler delayed = new Handler();
                delayed.postDelayed(runnable, 6000);

            }
        }.start();
    }

    /**
     * Shows the pre-count overlay and counts down the whole seconds. The final "START" text is
     * what the poll loop watches to remove the overlay.
     */
    public void firstCountDownStart() {
        _firstCountDownLayout.setVisibility(View.VISIBLE);
        new CountDownTimer(5900, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction: 5900 ms shows "5", 4900 shows "4", and so
                // on.
                _firstCountDown.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                _firstCountDown.setText("START");
            }
        }.start();
    }

    /**
     * Runs hideMenuButtons 600 ms from now on the Handler of the calling thread, so the fade-out
     * started just before can play first.
     */
    public void hideMenuButtonsLater() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideMenuButtons();
            }
        };
        Handler delayed = new Handler();
        delayed.postDelayed(runnable, 600);
    }

    /**
     * Hides all four menu buttons together, whichever one scheduled the call.
     */
    public void hideMenuButtons() {
        _viewAchievementButton.setVisibility(View.GONE);
        _resetButton.setVisibility(View.GONE);
        _showTopScoreButton.setVisibility(View.GONE);
        _newModeBtn.setVisibility(View.GONE);
    }

    /**
     * Only accelerometer events are counted. The type check guards against events from any other
     * sensor.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            countShake(event);
        }
    }

    /**
     * Counts a shake when the acceleration is strong enough and at least 200 ms have passed since
     * the last counted one, then fires any achievement tied to the new count.
     */
    private void countShake(SensorEvent event) {

        float[] values = event.values;
        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Squared magnitude in units of g, which avoids a square root. At rest (0, 0, 9.81) it
        // gives 1.0 and is not counted. A reading of (10, 0, 9.81) gives (100 + 96.2) / 96.2 ≈
        // 2.04 and passes the threshold, which is about 1.41 g.
        float gForceSquared = (x * x + y * y + z * z)
                / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        long actualTime = System.currentTimeMillis();
        if (gForceSquared >= 2) // 2 is the sensitivity to move
        {

            // Every strong reading restarts the timing reference, even one the rate limit will not
            // count.
            startTime = SystemClock.uptimeMillis();
            myHandler.postDelayed(updateTimerMethod, 0);

            if (actualTime - lastUpdate >= 200) { // at most 5 counts per second
                lastUpdate = actualTime;
                shakeCount++;
                _textCounter.setText(shakeCount + "");
                // Each check compares the counter text with a fixed value. Because shakeCount only
                // grows by one per counted shake, each threshold fires once until a reset or new
                // mode sets the count back to zero. At 10 the ad fragment is also made visible.
                if (_textCounter.getText().toString().equals("10")) {
                    _adFrag.setVisibility(View.VISIBLE);
                    achievementUnlocked();
                    _textAchievement.setText("This is a good start!");
                    startPostTopAnim();
                    _mpYouRipped.start();
                    arrayAdapter.add("This is a good start!");
                }
                if (_textCounter.getText().toString().equals("50")) {
                    achievementUnlocked();
                    _textAchievement.setText("Keep going!");
                    startPostTopAnim();
                    _mpBalls.start();
                    arrayAdapter.add("Keep going!");

                }
                if (_textCounter.getText().toString().equals("125")) {
                    achievementUnlocked();
                    _textAchievement.setText("I like your hand!");
                    startPostTopAnim();
                    _mpDelicious.start();
                    arrayAdapter.add("I like your hand!");
                }
                if (_textCounter.getText().toString().equals("225")) {
                    achievementUnlocked();
                    _textAchievement.setText("You are a champ!");
                    startPostTopAnim();
                    _mpGetontophoney.start();
                    arrayAdapter.add("You are a champ!");
                }
                if (_textCounter.getText().toString().equals("500")) {
                    achievementUnlocked();
                    _textAchievement.setText("Way to go!");
                    startPostTopAnim();
                    _mpIgotaboner.start();
                    arrayAdapter.add("Way to go!");
                }
                if (_textCounter.getText().toString().equals("675")) {
                    achievementUnlocked();
                    _textAchievement.setText("I like the way you move.");
                    startPostTopAnim();
                    _mpOhMygod.start();
                    arrayAdapter.add("I like the way you move.");
                }
                if (_textCounter.getText().toString().equals("875")) {
                    achievementUnlocked();
                    _textAchievement.setText("Do that again!");
                    startPostTopAnim();
                    _mpSlowDown.start();
                    arrayAdapter.add("Do that again!");
                }
                if (_textCounter.getText().toString().equals("1000")) {
                    achievementUnlocked();
                    _textAchievement.setText("Have you been working out?");
                    startPostTopAnim();
                    _mpWhosYourDaddy.start();
                    arrayAdapter.add("Have you been working out?");
                }
                if (_textCounter.getText().toString().equals("1500")) {
                    achievementUnlocked();
                    _textAchievement.setText("The Force is strong with you.");
                    startPostTopAnim();
                    _mpTowel.start();
                    arrayAdapter.add("The Force is strong with you.");
                }
                if (_textCounter.getText().toString().equals("3000")) {
                    achievementUnlocked();
                    _textAchievement.setText("Let's never stop hanging out!");
                    startPostTopAnim();
                    _mpSlowdownimGonna.start();
                    arrayAdapter.add("Let's never stop hanging out!");
                }
            }
        }
    }


    /**
     * Slides the achievement banner open and sets its heading. The caller sets the achievement
     * text itself.
     */
    public void achievementUnlocked() {
        expand();
        _textAchievementLabel.setText("Achievement unlocked!");

    }

    /**
     * Leaves the banner on screen for 5000 ms, then hands it to topLayoutAnimation. Achievements
     * that come close together each post their own call.
     */
    public void startPostTopAnim() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                topLayoutAnimation();
            }
        };

        Handler delayed = new Handler();
        delayed.postDelayed(runnable, 5000);

    }

    /**
     * Builds a fade from full to zero opacity that waits 1000 ms and then runs for 1000 ms. It
     * attaches the fade to the banner and sets the banner GONE in the same step.
     */
    public void topLayoutAnimation() {
        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setInterpolator(new AccelerateInterpolator());
        fadeout.setStartOffset(1000);
        fadeout.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeout);

        _topLayout.setAnimation(animation);

        _topLayout.setVisibility(View.GONE);

    }

    /**
     * Measuring with UNSPECIFIED specs gives the banner's natural height. The animator then grows
     * the layout height from 0 to that value.
     */
    private void expand() {
        _topLayout.setVisibility(View.VISIBLE);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        _topLayout.measure(widthSpec, heightSpec);

        // No duration is set, so the ValueAnimator default is used.
        ValueAnimator mAnimator = slideAnimator(0, _topLayout.getMeasuredHeight());
        mAnimator.start();

    }

    /**
     * Returns an int animator from start to end that writes each value into the banner's layout
     * height. The caller has to start it.
     */
    private ValueAnimator slideAnimator(int start, int end) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Reassigning the layout params makes the view lay itself out again at the new
                // height on each frame.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = _topLayout
                        .getLayoutParams();
                layoutParams.height = value;
                _topLayout.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Accuracy changes are ignored; only readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Listens again when the activity returns to the front. onPause removes the listener, so no
     * shakes are counted while the activity is in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // Interrupting the sleep ends the poll loop, so no more UI work is posted after the
        // activity is destroyed.
        pollThread.interrupt();
        super.onDestroy();
    }

}
