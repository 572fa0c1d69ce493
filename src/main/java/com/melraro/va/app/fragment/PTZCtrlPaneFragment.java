/*
 * Shows a camera pan‑tilt‑zoom control pane with a draggable knob for turning, hold‑to‑act zoom
 * and focus buttons, and numbered preset buttons. Pressing the knob arms the MyFramelayout
 * background, which then takes over the gesture, keeps the knob inside a circle, and calls back
 * onDirectionChanged when the drag direction changes and onTouchEnd on release. Each command goes
 * through MCHelper only after setChannel has supplied both a channel and resource info; before
 * that, only the labels change. An optional TextView given to setDescription shows the current
 * movement and gets its captured text back afterwards.
 */
package com.melraro.va.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melraro.android.channel.ui.R;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;

import javax.xml.parsers.ParserConfigurationException;

public class PTZCtrlPaneFragment extends Fragment implements OnDirectionChangedListener, OnTouchEndListener {
	public static final String EXTRA_RES_IDX = "extra_res_idx";
	public static final String EXTRA_PUID = "extra_puid";

	/**
	 * Used together with STATE_NORMAL, whose empty set matches any state, so pressed must be added
	 * first because StateListDrawable picks the first matching entry.
	 */
	private static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};

	private static final int[] STATE_NORMAL = new int[]{};
	/**
	 * Argument key for a bottom margin in pixels, read in onCreate and applied to the preset
	 * container in onCreateView.
	 */
	public static final String KEY_MARGIN_BOTTOM = "key_margin_bottom";
	private TSChannel mChannel;
	private MCHelper.ResInfo mResInfo;
	private View view;
	private ImageButton mTurnCtrlButton;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private GestureDetector mGestureDetector;
	private TextView descZoom;
	private ImageButton mFocusFarButton;
	private ImageButton mFocusNearButton;
	private TextView descFocus;
	private TextView mDesc;
	/**
	 * Text captured by setDescription and put back by setPTZMoveDesc(null) when a movement ends.
	 */
	private String mOrignalDesc;
	/**
	 * Stays 0 when the fragment has no arguments bundle at all.
	 */
	private int mBottomMargin;

	/**
	 * Called from onDetach with a null dialog, since no dialog is involved.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener;

	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
	    mOnDismissListener = onDismissListener;
    }

	public PTZCtrlPaneFragment() {
	}

	public void setDragable(boolean draggable) {
		mDragable = draggable;
	}

	public boolean isDragable() {
		return mDragable;
	}

	/**
	 * Read directly by MyFramelayout.onTouchEvent; when false the knob does not follow the finger,
	 * but release and cancel still reset it.
	 */
	private boolean mDragable = true;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Default used only when arguments exist but lack KEY_MARGIN_BOTTOM.
			int margin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
			mBottomMargin = getArguments().getInt(KEY_MARGIN_BOTTOM, margin);
		}
	}

	public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo) {
		mChannel = channel;
		mResInfo = resInfo;

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The cast that follows requires the preset container's parent in this layout to be a
		// RelativeLayout.
		view = inflater.inflate(R.layout.fragment_ptz_ctrl_pane, container, false);
		((RelativeLayout.LayoutParams) view.findViewById(R.id.preset_pos_container).getLayoutParams()).bottomMargin = mBottomMargin;
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		descZoom = (TextView) view.findViewById(R.id.zoom_type);
		descFocus = (TextView) view.findViewById(R.id.foucs_type);
		mTurnCtrlButton = (ImageButton) view.findViewById(R.id.ptz_ctrl_pane_turn_ctrl_btn);

		mZoomInButton = (ImageButton) view.findViewById(R.id.ptz_ctrl_pane_zoom_in_ctrl_btn);

		// Gives each hold button a pressed image; the pressed state shows because each touch
		// listener below returns false, which lets the button's own touch handling set that state.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_add_pressed));
		bg.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_add));

		mZoomInButton.setImageDrawable(bg);

		mZoomOutButton = (ImageButton) view.findViewById(R.id.ptz_ctrl_pane_zoom_out_ctrl_btn);

		StateListDrawable bg1 = new StateListDrawable();
		bg1.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_dec_pressed));
		bg1.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_dec));

		mZoomOutButton.setImageDrawable(bg1);

		mFocusFarButton = (ImageButton) view.findViewById(R.id.ptz_ctrl_pane_foucs_far_ctrl_btn);

		StateListDrawable bg11 = new StateListDrawable();
		bg11.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_dec_pressed));
		bg11.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_dec));

		mFocusFarButton.setImageDrawable(bg11);

		mFocusNearButton = (ImageButton) view.findViewById(R.id.ptz_ctrl_pane_focus_near_ctrl_btn);

		StateListDrawable bg111 = new StateListDrawable();
		bg111.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.ptz_ctrl_pane_add_pressed));
		bg111.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.ptz_ctrl_pane_add));

		mFocusNearButton.setImageDrawable(bg111);
		// The layout must declare this background as MyFramelayout; the fragment reference lets it
		// read mDragable.
		final MyFramelayout paneBg = (MyFramelayout) view.findViewById(R.id.ptz_ctrl_pane_bg);
		paneBg.setFragment(this);
		mTurnCtrlButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Arms the pane: with mIntercapt set, later events of this gesture go to the pane
				// rather than the button. Resetting mDirection to 0, which matches none of the
				// four directions, makes the first direction past the threshold always send a
				// command.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					paneBg.mIntercapt = true;
					paneBg.mChild = v;
					paneBg.mOnDirectionChangedListener = PTZCtrlPaneFragment.this;
					paneBg.mOnTouchEndListener = PTZCtrlPaneFragment.this;
					paneBg.mDirection = 0;
					((TransitionDrawable) paneBg.getBackground()).startTransition(200);
				}
				// Claims the DOWN so that the rest of the gesture is routed here until the pane
				// starts intercepting.
				return true;
			}
		});

		mZoomInButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Zoom runs while held: start on DOWN, stop on UP or CANCEL. A stop is sent even
				// if the start was skipped because the channel was missing.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					descZoom.setText(getString(R.string.move_nearly));


					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomInPicture");
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					descZoom.setText(getString(R.string.zoom));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
				}
				return false;
			}
		});

		mZoomOutButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					descZoom.setText(getString(R.string.move_far));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomOutPicture");
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					descZoom.setText(getString(R.string.zoom));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
				}
				return false;
			}
		});

		// Same hold pattern as zoom, but with focus commands and the focus label.
		mFocusNearButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					descFocus.setText(getString(R.string.focus_nearly));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_MakeFocusNear");
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					descFocus.setText(getString(R.string.foucs));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopFocusMove");
				}
				return false;
			}
		});

		mFocusFarButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					descFocus.setText(getString(R.string.focus_far));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_MakeFocusFar");
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					descFocus.setText(getString(R.string.foucs));

					if (mChannel != null && mResInfo != null)
						MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopFocusMove");
				}
				return false;
			}
		});

		// onSingleTapConfirmed fires only when the tap is not the first half of a double tap, so a
		// double tap does not dismiss.
		mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				dismissSelf();
				return true;
			}
		});

		// Touches on the root that no child consumes reach the detector. Returning its result
		// keeps the gesture only while the detector reports it handled.
		view.findViewById(R.id.ptz_ctrl_pane_root).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		final ViewGroup container = (ViewGroup) view.findViewById(R.id.preset_pos_container);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Every child of the preset container must be a CheckedTextView whose text is an
				// integer; other text makes parseInt throw NumberFormatException.
				final CheckedTextView text = ((CheckedTextView) v);
				final int pos = Integer.parseInt(text.getText().toString());
				text.setEnabled(false);
				String string = String.format(getString(R.string.move_to_position_x), pos);
				setPTZMoveDesc(string);
				if (mChannel != null && mResInfo != null)
					MCHelper.movePTZ2Position(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);

				// All presets stay disabled for 600 ms so that a second move cannot be sent while
				// the first is shown; the delayed task then unchecks, restores the label and
				// re‑enables them.
				for (int i = 0; i < container.getChildCount(); i++) {
					container.getChildAt(i).setEnabled(false);
				}
				text.postDelayed(new Runnable() {
					@Override
					public void run() {
						text.setChecked(false);
						setPTZMoveDesc(null);
						for (int i = 0; i < container.getChildCount(); i++) {
							container.getChildAt(i).setEnabled(true);
						}
					}
				}, 600);

			}
		};

		// Long‑pressing a preset asks for confirmation, then stores the camera's current position
		// under that number. Returning true consumes the long press so no click follows.
		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final int pos = Integer.parseInt(((TextView) v).getText().toString());
				new AlertDialog.Builder(getActivity())
						.setMessage(String.format(getString(R.string.sure_to_set_preset_pos_x), pos))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// A ParserConfigurationException is only printed; the user
									// gets no feedback.
									if (mChannel != null && mResInfo != null)
										MCHelper.setPTZPosition(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.setTitle(R.string.set_ptz_pos)
						.show();
				return true;
			}
		};

		// Attaches the same listeners to each direct child; nested views inside a child get none.
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			child.setOnClickListener(onClickListener);
			child.setOnLongClickListener(onLongClickListener);
		}

	}

	/**
	 * Works only after onCreateView has set view; before that, view is null.
	 */
	public void setPresetContainerVisibility(int visibility) {
		view.findViewById(R.id.preset_pos_container).setVisibility(visibility);
	}

	public void setDescription(TextView textView) {
		mDesc = textView;
		if (mDesc != null) {
			mOrignalDesc = (String) mDesc.getText();
		}
	}

	/**
	 * A null argument restores the captured original text; without a description view this does
	 * nothing.
	 */
	private void setPTZMoveDesc(String s) {
		if (mDesc != null) {
			if (s == null) {
				mDesc.setText(mOrignalDesc);
			} else {
				mDesc.setText(s);
			}
		}
	}

	/**
	 * Leaves through the activity's back handling, so the host decides how the pane is removed.
	 */
	protected void dismissSelf() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() == null) return;

	}

	/**
	 * Maps a direction to its label and start‑turn command; an unknown byte sends nothing.
	 * Returning true lets the pane record the direction, so a command is sent again only when the
	 * direction changes.
	 */
	@Override
	public boolean onDirectionChanged(byte dir) {
		String cmd;
		switch (dir) {
			case MyFramelayout.UP:
				setPTZMoveDesc(getString(R.string.up));
				cmd = "C_PTZ_StartTurnUp";
				break;
			case MyFramelayout.DOWN:
				setPTZMoveDesc(getString(R.string.down));
				cmd = "C_PTZ_StartTurnDown";
				break;
			case MyFramelayout.LEFT:
				setPTZMoveDesc(getString(R.string.left));
				cmd = "C_PTZ_StartTurnLeft";
				break;
			case MyFramelayout.RIGHT:
				setPTZMoveDesc(getString(R.string.right));
				cmd = "C_PTZ_StartTurnRight";
				break;
			default:
				return true;
		}
		if (mChannel != null && mResInfo != null)
			MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), cmd);
		return true;
	}

	@Override
	public boolean onTouchEnd() {
		setPTZMoveDesc(null);
		if (mChannel != null && mResInfo != null)
			MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopTurn");
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(null);
		}
	}

	/**
	 * Opposite directions are negatives of each other, and 0 means no direction yet. Knob state
	 * such as mChild and the listeners is set from outside by the fragment's DOWN handler.
	 */
	public static class MyFramelayout extends FrameLayout {
		public static final byte UP = -1;
		public static final byte DOWN = 1;
		public static final byte LEFT = -2;
		public static final byte RIGHT = 2;
		protected boolean mIntercapt = false;
		protected View mChild = null;
		protected OnDirectionChangedListener mOnDirectionChangedListener;
		protected OnTouchEndListener mOnTouchEndListener;
		protected byte mDirection;
		private PTZCtrlPaneFragment mFragment;

		public MyFramelayout(Context context) {
			super(context);
		}

		public MyFramelayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyFramelayout(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public void setFragment(PTZCtrlPaneFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int action = ev.getActionMasked();
			if (mIntercapt && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				onTouchEvent(ev);
				return true;
			}
			return mIntercapt;
		}

		@Override
		public boolean canScrollHorizontally(int direction) {
			return mIntercapt;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// With no knob grabbed, or dragging turned off on the fragment (except on release or
			// cancel), events are still consumed so they do not fall through to the views below.
			if (mChild == null || (!mFragment.mDragable && event.getAction() != MotionEvent.ACTION_UP
					&& event.getAction() != MotionEvent.ACTION_CANCEL))
				return true;
			LayoutParams lp = (LayoutParams) mChild.getLayoutParams();
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					int r, dx, dy;
					// r is how far the knob centre may travel from the pane centre, and dx and dy
					// are the touch offsets from that centre. Example: a 300‑pixel pane, a
					// 100‑pixel knob and a touch at (350, 150) give r = 100, dx = 200 and dy = 0.
					r = (getWidth() - mChild.getWidth()) / 2;
					dx = (int) (event.getX() - getWidth() / 2);
					dy = (int) (event.getY() - getHeight() / 2);
					int lm = lp.leftMargin;
					int lmd = (int) ((float) mChild.getWidth() / 2 - (float) getWidth() / 2);
					int tm = lp.topMargin;
					int tmd = (int) ((float) mChild.getHeight() / 2 - (float) getHeight() / 2);

					int mx, my;

					// keep the knob inside the circle of radius r around the centre
					float distance = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
					// Outside the circle the offset is scaled onto its edge. In the example,
					// distance 200 gives mx = 100 and my = 0, and adding r gives margins of 200
					// and 100, so the knob sits against the right edge.
					if (distance < r) {
						mx = dx;
						my = dy;
					} else {
						mx = (int) ((float) (r * dx) / (float) distance);
						my = (int) ((float) (r * dy) / (float) distance);
					}
					mx += r;
					my += r;

					lp.leftMargin = mx;
					lp.topMargin = my;
					lp.gravity = Gravity.TOP | Gravity.LEFT;

					// Directions are reported only beyond half the radius (integer r/2, 50 in the
					// example), so small wobbles near the centre send nothing.
					if (distance >= r / 2) {
						byte direction = getDirection(dx, dy);
						if (direction != mDirection) {
							if (onDirectionChanged(direction)) {
								mDirection = direction;
							}
						}
					}
					requestLayout();

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Release disarms the pane, re‑centres the knob with zero margins and CENTER
					// gravity, drops the child and notifies the listener, which sends the stop.
					// The background must be a TransitionDrawable.
					mIntercapt = false;
					lp.topMargin = 0;
					lp.leftMargin = 0;
					lp.gravity = Gravity.CENTER;

					mChild = null;
					if (mOnTouchEndListener != null)
						mOnTouchEndListener.onTouchEnd();
					requestLayout();
					((TransitionDrawable) getBackground()).reverseTransition(200);
					break;
			}
			return true;
		}

		/**
		 * Without a listener the change counts as accepted, so the direction is still recorded.
		 */
		private boolean onDirectionChanged(byte direction) {
			Log.w("View", "onDirectionChanged : " + direction);
			if (mOnDirectionChangedListener != null) {
				return mOnDirectionChangedListener.onDirectionChanged(direction);
			}
			return true;
		}

		/**
		 * The axis with the larger magnitude wins, and ties go horizontal. Screen y grows
		 * downward, so dx = -30, dy = 40 gives DOWN, while dx = 40, dy = -40 gives RIGHT.
		 */
		private byte getDirection(int dx, int dy) {
			byte b;
			if (Math.abs(dy) > Math.abs(dx)) {
				if (dy > 0) {
					b = DOWN;
				} else {
					b = UP;
				}
			} else {
				if (dx > 0) {
					b = RIGHT;
				} else {
					b = LEFT;
				}
			}
			return b;
		}
	}
}
