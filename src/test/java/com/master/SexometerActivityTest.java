/*
 * Checks SexometerActivity's behaviour under Robolectric through ScriptedPhone's helpers. Each
 * test starts from a freshly prepared and launched activity, drives it with taps, accelerometer
 * readings, volume changes and lifecycle calls, then reads views, activity fields and shared
 * preferences. Animations and timers follow the looper's clock, which moves only through idleFor
 * and frame. Shake spacing and the activity's 250 ms poll follow the real clock, so tests either
 * move lastUpdate back or sleep. Several tests write shakeCount or lastUpdate directly so they can
 * reach a count without hundreds of readings.
 */
package com.master;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fap.master.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SexometerActivityTest {

    private ActivityController<SexometerActivity> controller;
    /**
     * launch reassigns both fields; bestScoreIsSavedWhenBeatenAndShownAfterRelaunch calls it a
     * second time, and the helpers then act on the new activity.
     */
    private SexometerActivity activity;

    @Before
    public void launch() throws Exception {
        // prepare runs before every test because Robolectric resets shadow state between tests, so
        // the sensor and the media info have to be added again.
        ScriptedPhone.prepare();
        controller = ScriptedPhone.launch();
        activity = controller.get();
    }

    private void frame() {
        idleFor(16);
    }

    private void idleFor(long millis) {
        ScriptedPhone.pass(millis);
    }

    /** Idles until the looper's clock reads millis after the time given. */
    private void idleUntil(long from, long millis) {
        // For example, with from 1000, millis 5000 and the clock at 2016, it idles 3984 ms and
        // lands exactly on 6000, since pass shortens its last step; if the clock is already past
        // the target, nothing happens.
        idleFor(from + millis - SystemClock.uptimeMillis());
    }

    private void tap(int id) {
        // Unlike ScriptedPhone's tap step, this clicks without checking that the view is shown or
        // enabled, and performClick calls the listener either way.
        activity.findViewById(id).performClick();
        frame();
    }

    /** A hard shake, with the 200 ms since the last count already passed. */
    private void shake() {
        // Moving lastUpdate 200 ms back on the wall clock opens the activity's time gate without a
        // sleep; the reading gives (0 + 225 + g²)/g² ≈ 3.34, above the 2 that
        // shakeCountsFromTwiceGravitySquared finds as the threshold.
        activity.lastUpdate = System.currentTimeMillis() - 200;
        ScriptedPhone.reading(0, 15, SensorManager.GRAVITY_EARTH);
    }

    private void countTo(int count) {
        // Setting the count one below means a single shake lands exactly on count, which fires
        // whatever the activity does at that number.
        activity.shakeCount = count - 1;
        shake();
    }

    /** Lets the activity's 250 ms poll, which sleeps on the real clock, run (with room for a busy machine). */
    private void poll() throws InterruptedException {
        // 500 ms is two poll periods, so at least one full poll runs before the frame.
        Thread.sleep(500);
        frame();
    }

    private static void assertPlayed(MediaPlayer sound) {
        // MediaPlayer.create returns players already prepared, so any other state shows that start
        // was called.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sound).getState());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchShowsZeroBestScoreAndModePicker() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("0", text(R.id.count));
        // On a fresh launch the best-score label reads 1 while the count reads 0.
        assertEquals("1", text(R.id.top_score));
        assertEquals(View.VISIBLE, visibility(R.id.fap_mode_layout));
        for (int id : new int[] {R.id.top_layout, R.id.reset_btn, R.id.view_achievements_btn, R.id.top_score_layout,
                R.id.top_score_btn, R.id.final_score_layout, R.id.first_countdown_layout, R.id.new_mode_btn,
                R.id.fap_mode_layout2, R.id.achievements_list}) {
            assertEquals(View.GONE, visibility(id));
        }
        // The ad fragment starts INVISIBLE, not GONE, and becomes VISIBLE with the first
        // achievement.
        assertEquals(View.INVISIBLE, visibility(R.id.adFragment));
        for (MediaPlayer sound : new MediaPlayer[] {activity._mpApplause, activity._mpBalls, activity._mpDelicious,
                activity._mpGetontophoney, activity._mpIgotaboner, activity._mpLaugh, activity._mpOhMygod,
                activity._mpSlowDown, activity._mpSlowdownimGonna, activity._mpTowel, activity._mpWhosYourDaddy,
                activity._mpYouRipped}) {
            assertNotNull(sound);
        }
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void shakesCountAtMostOncePer200ms() throws Exception {
        // Setting lastUpdate to now puts the first reading inside the 200 ms gate; after a real
        // 200 ms sleep the second counts, and the third, sent at once, does not.
        activity.lastUpdate = System.currentTimeMillis();
        ScriptedPhone.reading(0, 15, 9.81f);
        assertEquals("0", text(R.id.count));
        Thread.sleep(200);
        ScriptedPhone.reading(0, 15, 9.81f);
        assertEquals("1", text(R.id.count));
        ScriptedPhone.reading(0, 15, 9.81f);
        assertEquals("1", text(R.id.count));
    }

    @Test
    public void shakeCountsFromTwiceGravitySquared() {
        // With z = √2·g, z²/g² is exactly 2, and the 0.999 and 1.001 factors bracket it;
        // lastUpdate 0 keeps the time gate open.
        float threshold = (float) Math.sqrt(2) * SensorManager.GRAVITY_EARTH; // (x²+y²+z²)/g² = 2
        activity.lastUpdate = 0;
        ScriptedPhone.reading(0, 0, threshold * 0.999f);
        assertEquals("0", text(R.id.count));
        ScriptedPhone.reading(0, 0, threshold * 1.001f);
        assertEquals("1", text(R.id.count));
    }

    @Test
    public void achievementOpensBannerPlaysSoundAndHidesAfter5s() {
        // The time is taken before the shake, so idleUntil measures from the moment of unlocking.
        long unlocked = SystemClock.uptimeMillis();
        countTo(10);
        assertEquals(View.VISIBLE, visibility(R.id.top_layout));
        assertEquals("Achievement unlocked!", text(R.id.achievement_label));
        assertEquals("This is a good start!", text(R.id.achievement));
        assertPlayed(activity._mpYouRipped);
        assertEquals(List.of("This is a good start!"), activity._listItems);
        assertEquals(View.VISIBLE, visibility(R.id.adFragment));
        // After one second the banner's opening animation has ended, leaving its layout height
        // equal to the height it measures when unconstrained.
        idleFor(1000);
        View banner = activity.findViewById(R.id.top_layout);
        banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(banner.getMeasuredHeight() > 0);
        assertEquals(banner.getMeasuredHeight(), banner.getLayoutParams().height);
        // Checking at 4999 and then at 5000 pins the hide to exactly five seconds after the
        // unlock.
        idleUntil(unlocked, 4999);
        assertEquals(View.VISIBLE, visibility(R.id.top_layout));
        idleUntil(unlocked, 5000);
        assertEquals(View.GONE, visibility(R.id.top_layout));
    }

    @Test
    public void eachAchievementUnlocksOncePerRunAndAgainAfterReset() {
        // Each row holds the count that unlocks the achievement, its text and the sound it plays.
        Object[][] achievements = {
                {10, "This is a good start!", activity._mpYouRipped}, {50, "Keep going!", activity._mpBalls},
                {125, "I like your hand!", activity._mpDelicious}, {225, "You are a champ!", activity._mpGetontophoney},
                {500, "Way to go!", activity._mpIgotaboner}, {675, "I like the way you move.", activity._mpOhMygod},
                {875, "Do that again!", activity._mpSlowDown},
                {1000, "Have you been working out?", activity._mpWhosYourDaddy},
                {1500, "The Force is strong with you.", activity._mpTowel},
                {3000, "Let's never stop hanging out!", activity._mpSlowdownimGonna}};
        for (int k = 0; k < achievements.length; k++) {
            countTo((Integer) achievements[k][0]);
            assertEquals(achievements[k][1], text(R.id.achievement));
            assertPlayed((MediaPlayer) achievements[k][2]);
            // One more shake moves the count past the threshold, and the list size proves the
            // achievement was not added a second time.
            shake();
            assertEquals(k + 1, activity._listItems.size());
            assertEquals(achievements[k][1], activity._listItems.get(k));
        }
        // The reset button is reached through the menu, which show_reset_btn opens.
        tap(R.id.show_reset_btn);
        tap(R.id.reset_btn);
        assertTrue(activity._listItems.isEmpty());
        countTo(10);
        assertEquals(List.of("This is a good start!"), activity._listItems);
    }

    @Test
    public void bestScoreIsSavedWhenBeatenAndShownAfterRelaunch() throws Exception {
        // The poll stores the best score as a string under key "0" in the "myprefrences"
        // preferences.
        countTo(3);
        poll();
        assertEquals("3", text(R.id.top_score));
        assertEquals("3", activity.getSharedPreferences("myprefrences", Context.MODE_PRIVATE).getString("0", null));
        SexometerActivity destroyed = activity;
        controller.pause().stop().destroy();
        poll();
        ScriptedPhone.volume(5);
        poll();
        assertEquals("the poll goes on after destroy", R.drawable.ic_volume_off,
                shadowOf(destroyed._soundView.getBackground()).getCreatedFromResId());
        // The new activity reads 3 from the preferences; a count of 2 does not beat it, so the
        // stored value stays.
        launch();
        assertEquals("3", text(R.id.top_score));
        countTo(2);
        poll();
        assertEquals("3", text(R.id.top_score));
        assertEquals("3", activity.getSharedPreferences("myprefrences", Context.MODE_PRIVATE).getString("0", null));
    }

    @Test
    public void soundIconFollowsMusicVolume() throws Exception {
        poll();
        // The icon shows muted until music volume is set, and switches on the next poll after
        // volume 5.
        assertEquals(R.drawable.ic_volume_off, shadowOf(activity._soundView.getBackground()).getCreatedFromResId());
        ScriptedPhone.volume(5);
        poll();
        assertEquals(R.drawable.ic_volume, shadowOf(activity._soundView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void menuFadesInAndHidesOnlyAfterTheFadeOut() {
        int[] menu = {R.id.view_achievements_btn, R.id.reset_btn, R.id.top_score_btn, R.id.new_mode_btn};
        tap(R.id.show_reset_btn);
        for (int id : menu) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // The time is taken before the closing tap; visible at 599 ms and gone at 600 ms pins the
        // fade-out to 600 ms.
        long closed = SystemClock.uptimeMillis();
        tap(R.id.show_reset_btn);
        idleUntil(closed, 599);
        for (int id : menu) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        idleUntil(closed, 600);
        for (int id : menu) {
            assertEquals(View.GONE, visibility(id));
        }
    }

    @Test
    public void achievementsListHidesMenuAndCountdownWhileOpen() throws Exception {
        countTo(10);
        tap(R.id.show_reset_btn);
        tap(R.id.view_achievements_btn);
        poll();
        assertEquals(View.VISIBLE, visibility(R.id.achievements_list));
        assertEquals("HIDE ACHIEVEMENTS", text(R.id.view_achievements_btn));
        // One child means the list has been laid out with the single achievement unlocked at 10.
        assertEquals(1, activity._lv.getChildCount());
        for (int id : new int[] {R.id.reset_btn, R.id.top_score_btn, R.id.new_mode_btn, R.id.countdown}) {
            assertEquals(View.GONE, visibility(id));
        }
        assertFalse(activity.findViewById(R.id.show_reset_btn).isEnabled());
        countTo(50);
        // The adapter counts the new row at once, but the list shows it as a child only after the
        // next frame.
        assertEquals(2, activity._lv.getCount());
        frame();
        assertEquals(2, activity._lv.getChildCount());
        tap(R.id.view_achievements_btn);
        poll();
        assertEquals(View.GONE, visibility(R.id.achievements_list));
        for (int id : new int[] {R.id.reset_btn, R.id.top_score_btn, R.id.new_mode_btn, R.id.countdown}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        assertTrue(activity.findViewById(R.id.show_reset_btn).isEnabled());
        // Reset also empties the list's adapter.
        tap(R.id.reset_btn);
        assertEquals(0, activity._lv.getCount());
    }

    @Test
    public void topScorePanelSlidesInThenOutAndHides() {
        tap(R.id.show_reset_btn);
        tap(R.id.top_score_btn);
        assertEquals(View.VISIBLE, visibility(R.id.top_score_layout));
        long closed = SystemClock.uptimeMillis();
        tap(R.id.top_score_btn);
        idleUntil(closed, 599);
        assertEquals(View.VISIBLE, visibility(R.id.top_score_layout));
        idleUntil(closed, 600);
        assertEquals(View.GONE, visibility(R.id.top_score_layout));
    }

    @Test
    public void resetZeroesCountAndCancelsTheModeTimer() {
        tap(R.id.expert_btn);
        countTo(10);
        tap(R.id.show_reset_btn);
        tap(R.id.reset_btn);
        assertEquals("0", text(R.id.count));
        assertTrue(activity._listItems.isEmpty());
        assertEquals("Start new mode", text(R.id.countdown));
        // Idling 70 s runs well past expert mode's one-minute timer, and the unchanged text shows
        // the timer was cancelled.
        idleFor(70000);
        assertEquals("Start new mode", text(R.id.countdown));
    }

    @Test
    public void timedModesClosePickerAndStartTheirCountdowns() {
        int[] buttons = {R.id.begginer_btn, R.id.intermediate_btn, R.id.expert_btn};
        String[] minutes = {"5 min, ", "2 min, ", "1 min, "};
        for (int k = 0; k < buttons.length; k++) {
            // The picker is gone after the first tap, but tap clicks regardless of visibility, so
            // every mode gets tested.
            tap(buttons[k]);
            assertEquals(View.GONE, visibility(R.id.fap_mode_layout));
            assertEquals(View.VISIBLE, visibility(R.id.first_countdown_layout));
            assertEquals("5", text(R.id.first_countdown));
            assertTrue(text(R.id.countdown).startsWith(minutes[k]));
        }
    }

    @Test
    public void countdownShowsMinutesAndSecondsThenDoneAndFinalScore() {
        tap(R.id.expert_btn);
        List<String> shown = new ArrayList<>();
        // Sixty-seven samples, one second apart, cover the 5 s pre-countdown and the 1 min timer.
        for (int second = 0; second <= 66; second++) {
            shown.add(text(R.id.countdown));
            idleFor(1000);
        }
        // indexOf gives -1 for a missing text, so this also passes if "1 min, 0 sec" never appears
        // and "0 min, 59 sec" is the first sample.
        assertTrue(shown.toString(), shown.indexOf("1 min, 0 sec") + 1 == shown.indexOf("0 min, 59 sec"));
        assertTrue(shown.contains("0 min, 1 sec"));
        assertEquals("DONE!", text(R.id.countdown));
        assertEquals(View.VISIBLE, visibility(R.id.final_score_layout));
        idleFor(6000);
        assertEquals(View.GONE, visibility(R.id.final_score_layout));
    }

    @Test
    public void preCountdownEndsInStartThenHides() throws Exception {
        tap(R.id.expert_btn);
        List<String> shown = new ArrayList<>();
        for (int step = 0; step < 6; step++) {
            shown.add(text(R.id.first_countdown));
            idleFor(1000);
        }
        assertEquals(List.of("5", "4", "3", "2", "1"), shown.subList(0, 5));
        assertEquals("START", text(R.id.first_countdown));
        // The layout is hidden and its text cleared by the real-clock poll, not by a looper timer,
        // so sleeping is needed here.
        poll();
        idleFor(100);
        assertEquals(View.GONE, visibility(R.id.first_countdown_layout));
        assertEquals("", text(R.id.first_countdown));
    }

    @Test
    public void normalModeClosesPickerWithoutTimer() {
        tap(R.id.normal_btn);
        assertEquals(View.GONE, visibility(R.id.fap_mode_layout));
        idleFor(5000);
        assertEquals("", text(R.id.countdown));
        assertEquals(View.GONE, visibility(R.id.first_countdown_layout));
    }

    @Test
    public void newModeReopensPickerZeroesCountAndCancelsTimer() {
        tap(R.id.expert_btn);
        countTo(3);
        tap(R.id.show_reset_btn);
        tap(R.id.new_mode_btn);
        assertEquals(View.VISIBLE, visibility(R.id.fap_mode_layout));
        assertEquals("0", text(R.id.count));
        assertEquals("", text(R.id.countdown));
        idleFor(70000);
        assertEquals("", text(R.id.countdown));
    }

    @Test
    public void infoPanelOpensAndCloses() {
        tap(R.id.info_btn);
        assertEquals(View.VISIBLE, visibility(R.id.fap_mode_layout2));
        tap(R.id.info_btn2);
        assertEquals(View.GONE, visibility(R.id.fap_mode_layout2));
    }

    @Test
    public void adFragmentLoadsAnAdAndPassesOnItsLifecycle() {
        // The AdView used here shows "Test ad" only when the request names a test device; pause
        // and resume toggle its enabled state, and destroy clears its text.
        AdView ad = activity.findViewById(R.id.adView);
        assertEquals("Test ad", ad.getText().toString());
        controller.pause();
        assertFalse(ad.isEnabled());
        controller.resume();
        assertTrue(ad.isEnabled());
        controller.pause().stop().destroy();
        assertEquals("", ad.getText().toString());
    }

    @Test
    public void pausedActivityCountsNoShakes() {
        SensorManager sensors = ScriptedPhone.sensorManager();
        controller.pause();
        // Pausing unregisters the activity as the sensor listener, so the shake sent while paused
        // reaches nobody.
        assertFalse(shadowOf(sensors).hasListener(activity));
        shake();
        assertEquals("0", text(R.id.count));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        shake();
        assertEquals("1", text(R.id.count));
    }
}
