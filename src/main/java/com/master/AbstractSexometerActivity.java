/*
 * Holds shared state for an activity screen: its views, buttons, sound players and animations,
 * along with timer and shake-count values. The class has no methods, so subclasses assign and use
 * these fields. Object fields start null and must be set before use; the numeric fields start at
 * zero.
 */
package com.master;

import android.app.Activity;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class AbstractSexometerActivity extends Activity
{
	public View		_sexomatorAchievementsList;
	public long		startTime			= 0;
	public TextView	_textTimer;
	public TextView	_countDown;
	public TextView	_firstCountDown;
	public TextView	_textCounter, _topScoreText;
	public View		_adFrag				, _timerLayout, _topLayout, _infoView, _finalScoreLayout, _topScoreAnimLayout,
			_firstCountDownLayout;
	public Button	_resetButton		, _pauseButton, _normalBtn, _newModeBtn, _beginnerBtn, _intermediateBtn, _expertBtn,
			_showTopScoreButton;
	public Button	_infoButton		, _infoCloseButton, _viewAchievementButton, _showTimerButton;
	public ListView	_lv;
	public ImageView _soundView;
	public ImageButton _menuButton;
	public MediaPlayer _mpBalls, _mpWhosYourDaddy, _mpOhMygod, _mpYouRipped, _mpSlowDown, _mpApplause, _mpDelicious, _mpLaugh,
			_mpTowel, _mpIgotaboner, _mpGetontophoney, _mpSlowdownimGonna, _mpDuckStart;
	public TextView _textAchievement, _textAchievementLabel;
	public View		_selectFapModeLayout;
	public SensorManager sensorManager;

	public Animation _animationSlideInLeft, _animationSlideOutLeft, _animationSlideOutRight, _animationSlideInRight,
			_animationFadeIn, _animationFadeOut;

	/**
	 * Built when the activity object is constructed, so it posts work to the looper of the thread
	 * that creates the activity.
	 */
	public Handler		myHandler		= new Handler();
	/**
	 * These three fields have package access rather than public, so only classes in com.master can
	 * read or change them.
	 */
	long				timeInMillis	= 0L;
	long				timeSwap		= 0L;
	long				finalTime		= 0L;
	/**
	 * Not given an initializer, so it holds the long default of 0 until assigned.
	 */
	public long		lastUpdate;
	public int							shakeCount	= 0;
}
