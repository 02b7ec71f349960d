/*
 * Draws and drives an on-screen menu of Control items on Android: a main screen, a row of quick
 * settings, a scrolling settings list and a numeric keypad for the port. Each show method clears
 * the shared items list with resetItems, adds controls through addItem (which grows a box of item
 * centres), and then calls clampBounds. handleTouch scrolls the items while dragging; on a short
 * tap it passes the hit item to handleItemAction, which writes StreamConfig fields or hands the
 * item to the ControlListener. In VR mode a SensorThread turns head yaw and pitch into scroll
 * offsets and fires the item at the view centre after a gaze of 1.5 s, and onDraw paints
 * everything once per eye. The items list is guarded by its own monitor, while menu rebuilds,
 * touch handling and drawing also lock the view.
 */
package com.landato.trinus.hud;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.landato.trinus.AppConstants;
import com.landato.trinus.Edition;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.TrialManager;
import com.landato.trinus.activity.MainActivity;
import com.landato.trinus.hud.Control.ControlType;
import com.landato.trinus.sensor.SensorTracker;
import com.landato.trinus.test.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HudView extends View {
	/**
	 * This colour also marks the port field in the keypad as untouched: while portItem has this
	 * colour, the next key replaces its text instead of appending to it.
	 */
	public static int colorGray = Color.GRAY;
	public static int colorAccent = Color.argb(0xff, 0x68, 0x39, 0xff);
	public static int colorHighlight = Color.argb(0xff, 0x68, 0x39, 0xff);
	public static int colorShadow =  Color.BLACK;
	/**
	 * Set to the activity in the constructor. It receives an item when delegateToListener is set,
	 * or when the item's type has no case of its own in handleItemAction.
	 */
	private ControlListener listener;
	private MainActivity activity;
	private SensorTracker sensor;
	private SensorThread sensorThread;
	private Control lensItem;
	private Control qualityItem;
	/**
	 * True while the quick-settings row is shown. toggleQuickSettings flips it, and
	 * showSettingsMenu and startVR clear it. setUsbState keeps the USB icon hidden while it is
	 * set.
	 */
	boolean quickMenuOpen;
	private IconButton usbItem;
	private Control backgroundItem;
	private Control switchItem;
	private Control quickSettingsItem;
	private Control extraItem;
	private IconButton moreTimeItem;
	/**
	 * Holds the lens-correction state from before a quality change forced it off, so that
	 * HIGH_QUALITY can turn it back on when quality rises above 0.
	 */
	private boolean lensWasOn;
	/**
	 * Width of one eye's area. setVRMode sets it to half of fullWidth in VR mode and to fullWidth
	 * otherwise, and every layout computation uses it.
	 */
	private int viewWidth;
	private int fullWidth;
	private int viewHeight;
	/**
	 * When true, handleItemAction applies no setting itself and passes every item to the listener.
	 */
	private boolean delegateToListener;
	/**
	 * Box spanning the centres of all non-INERT items. resetItems inverts it, so the first addItem
	 * sets both edges. Dragging clamps against it, and onDraw tests it to decide whether to show
	 * the arrow.
	 */
	private Rect bounds = new Rect();
	/**
	 * True only for the main menu, where clampBounds leaves the bounds untouched.
	 */
	private boolean menuReady = false;
	private boolean vrForced = false;
	private boolean vrMode = false;
	/**
	 * Volatile because SensorThread reads it in its loop while startVR and stopVR write it from
	 * other threads. While it is false, touches are ignored.
	 */
	private volatile boolean running = false;
	private Control versionItem;
	private Control messageItem;
	private StreamConfig settings;
	String versionText = "Version ???";
	String messageText = "...";
	private String pendingMessage = null;
	ArrayList<Control> items = new ArrayList<Control>();
	/**
	 * Start time of the current gaze in milliseconds, or 0 when nothing is hovered. onDraw draws
	 * the progress arc only when it is nonzero.
	 */
	long hoverStart = 0;
	/**
	 * Arc angle of the gaze progress, growing from 0 to 360 over 1500 ms.
	 */
	int hoverSweep = 0;
	RectF arcBounds;
	Paint arcPaint = new Paint();
	/**
	 * Offset currently applied to the movable items, set by dragging or by head motion.
	 */
	int scrollX, scrollY;
	/**
	 * Pointer position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
	 */
	int pressX, pressY;
	BitmapDrawable arrowDrawable;
	/**
	 * Item under the view centre in VR mode. It stays highlighted until the gaze leaves it or
	 * fires it.
	 */
	Control hoveredItem = null;
	TextButton portItem;
	int tapCount = 0; // click count on version,5 for email

	/**
	 * Flips a two-state control and returns the new on-state. For a CycleTextButton, index 0
	 * counts as on: a value of 1 becomes 0 and returns true, and a value of 0 becomes 1 and
	 * returns false. Any other control must hold a Boolean value, which is negated and returned,
	 * or the cast throws. A null item returns false and changes nothing.
	 */
	private static boolean toggleItem(Control item) {
		boolean result = false;
		if (item != null) {
			Object value = item.getValue();
			boolean status = true;
			if (item instanceof CycleTextButton) {
				status = ((Integer) value) == 0;
				item.setValue(status ? 1 : 0);
			} else {
				status = (Boolean) value;
				item.setValue(!status);
			}
			result = !status;
		}
		return result;
	}

	/**
	 * Advances a CycleTextButton and returns what next() returns. Any other control, or null,
	 * yields 0 without being changed.
	 */
	private static int choiceIndex(Control item) {
		return item instanceof CycleTextButton ? ((CycleTextButton) item).next() : 0;
	}

	/**
	 * width and height are the full view size. Assigning the activity to listener requires
	 * MainActivity to be a ControlListener. Nothing is laid out until startVR builds the main
	 * menu. The arrow drawable is loaded here but gets its bounds in setVRMode.
	 */
	public HudView(MainActivity activity, SensorTracker sensor, StreamConfig streamConfig, boolean forceVR, int width, int height) {
		super(activity);
		viewWidth = fullWidth = width;
		viewHeight = height;
		this.activity = activity;
		listener = activity;
		this.sensor = sensor;
		this.settings = streamConfig;
		vrForced = forceVR;
		arrowDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.arrow);
	}

	/**
	 * Scans from the last item added to the first, so the item drawn on top wins where items
	 * overlap. INERT items, such as the background, can never be hit. Returns null when no item
	 * contains the point.
	 */
	private Control itemAt(int x, int y) {
		Control result = null;
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				Control item = items.get(i);
				if (item.getType() != Control.ControlType.INERT && item.contains(x, y)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only the centre of each non-INERT item widens the bounds. For example, buttons centred at
	 * x=100 and x=700 give bounds.left 100 and bounds.right 700, whatever their widths.
	 */
	private void addItem(Control item) {
		synchronized (items) {
			items.add(item);
		}
		if (item.getType() != Control.ControlType.INERT) {
			Rect rect = item.getBounds();
			if (rect.centerX() < bounds.left) {
				bounds.left = rect.centerX();
			}
			if (rect.centerX() > bounds.right) {
				bounds.right = rect.centerX();
			}
			if (rect.centerY() < bounds.top) {
				bounds.top = rect.centerY();
			}
			if (rect.centerY() > bounds.bottom) {
				bounds.bottom = rect.centerY();
			}
		}
	}

	/**
	 * The bounds start inverted so that the first addItem replaces every edge. The scroll offset
	 * is reset so that a new menu starts unshifted.
	 */
	private void resetItems(boolean isMain) {
		menuReady = isMain;
		scrollX = 0;
		scrollY = 0;
		bounds.left = 9999999;
		bounds.right = -9999999;
		bounds.top = 9999999;
		bounds.bottom = -9999999;
		synchronized (items) {
			items.clear();
		}
	}

	/**
	 * Returns false for a null item. For a delegated item or an unmatched type it returns the
	 * listener's answer, and otherwise true. Each setting is stored from the value that toggleItem
	 * or choiceIndex returns after changing the control, so the stored field always matches what
	 * the control now shows.
	 */
	private boolean handleItemAction(Control item) {
		boolean result = true;
		if (item == null) {
			result = false;
		} else if (delegateToListener) {
			if (listener != null) {
				result = listener.onControlAction(item);
			}
		} else {
			switch (item.getType()) {
			case VR_MODE:
				settings.vrMode = toggleItem(item);
				break;
			case FLIP_VIEW:
				settings.flipView = toggleItem(item);
				if (settings.flipView) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			case INVERT_SBS:
				settings.invertSbs = toggleItem(item);
				break;
			case SENSOR_TYPE:
				settings.sensorType = choiceIndex(item);
				sensor.restart();
				break;
			case SENSOR_DRIFT_FILTER:
				settings.driftFilter = choiceIndex(item);
				sensor.restart();
				break;
			case SENSOR_JITTER_FILTER:
				settings.jitterFilter = toggleItem(item);
				break;
			case MAIN_PORT:
				showPortMenu();
				break;
			case FAKE_ROLL:
				// Index 1 is the inverted label in the FAKE_ROLL array built by showSettingsMenu.
				settings.fakeRollInverted = choiceIndex(item) == 1;
				break;
			case MOTION_COMPENSATION:
				settings.motionCompensation = toggleItem(item);
				break;
			case BUFFERING:
				settings.doubleBuffering = toggleItem(item);
				break;
			// Lens correction is not left on at quality 0. Switching it on there steps qualityItem
			// forward and stores the new index. If qualityItem is null, choiceIndex returns 0 and
			// quality stays at 0.
			case LENS_CORRECTION:
				settings.lensCorrection = toggleItem(item);
				lensWasOn = settings.lensCorrection;
				if (settings.lensCorrection && settings.quality == 0) {
					settings.quality = choiceIndex(qualityItem);
				}
				break;
			// Example: with the lens on, cycling quality to 0 records lensWasOn as true and
			// toggles the lens off with a toast. The next press moves quality above 0, and because
			// lensWasOn is set and the lens is off, the lens is toggled back on. lensItem must be
			// the control currently shown, because toggleItem flips its value directly.
			case HIGH_QUALITY:
				settings.quality = choiceIndex(item);
				if (settings.quality == 0) {
					lensWasOn = settings.lensCorrection;
					if (settings.lensCorrection) {
						activity.showToastResource(R.string.lensOff, Toast.LENGTH_SHORT);
						settings.lensCorrection = toggleItem(lensItem);
					}
				} else {
					if (lensWasOn && !settings.lensCorrection) {
						activity.showToastResource(R.string.lensOn, Toast.LENGTH_SHORT);
						settings.lensCorrection = toggleItem(lensItem);
					}
				}
				break;
			case SEE_THROUGH_GESTURE:
				settings.seeThroughGesture = toggleItem(item);
				break;
			case WIFI_AUTO:
				settings.wifiAutoConnect = toggleItem(item);
				break;
			case HEALTH_WARNING:
				settings.healthWarningDisabled = toggleItem(item);
				break;
			case CHECK_INTERNET:
				settings.skipInternetCheck = toggleItem(item);
				break;
			case INERT_SPECIAL:
				// email log info
				if (item instanceof TextButton && ((TextButton) item).getText().equals(AppConstants.appVersion)) {
					// The count is not cleared when the menu changes, so taps on the version label
					// add up across visits until the fifth one sends the logs.
					tapCount++;
					if (tapCount >= 5) {
						sendLogs();
						tapCount = 0;
					}

				}
				break;
			case USB_ADB:
				settings.usbAdb = toggleItem(item);
				break;
			case FRAME_SKIP:
				settings.frameSkip = toggleItem(item);
				break;
			// Refreshes the activity first, then rebuilds the main menu, which also reapplies
			// orientation and VR mode.
			case MAIN_BUTTON:
				activity.refreshMenu();
				showMainMenu();
				break;
			// Stops the stream before leaving. A null intent from Edition means there is nothing
			// to open.
			case EXTRA_BUTTON:
				activity.stopStream(false, false);
				Intent intent = Edition.getUnlockIntent(activity);
				if (intent != null) {
					activity.startActivity(intent);
				}
				break;
			// The position of default in a Java switch does not affect matching, so the cases
			// below it still run for their own types.
			default:
				if (listener != null) {
					result = listener.onControlAction(item);
				}
				break;
			case QUICK_SETTINGS_BUTTON:
				toggleQuickSettings();
				break;
			case SETTINGS_BUTTON:
				showSettingsMenu();
				break;
			// Opens the system tethering screen by naming its component explicitly. Any exception,
			// such as the screen not existing on the device, is only logged.
			case USB_BUTTON:
				try {
					activity.resetNetwork();
					Intent tetherIntent = new Intent();
					tetherIntent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
					activity.startActivity(tetherIntent);
				} catch (Exception e) {
					Log.w("trinuscb", "Could not start tethering intent " + e);  
				}
				break; 
			// Example: with "7777" shown in grey, pressing 8 gives "8" in the accent colour, and
			// pressing 0 then gives "80".
			case NUM_KEY:
				if (portItem.getTextColor() == colorGray) {
					portItem.setText(((TextButton) item).getText());
					portItem.setTextColor(colorAccent);
				} else {
					portItem.setText((portItem.getText() + (((TextButton) item).getText())));
				}
				break;
			case MAIN_PORT_CANCEL:
				showSettingsMenu();
				break;
			// A parse failure, including an empty or overlong entry, throws before the assignment,
			// so the old port is kept. A parsed value outside 1025..65534 becomes 7777: "80" is
			// replaced, and "8080" is kept. Either way the settings list is shown again.
			case MAIN_PORT_OK:
				try {
					settings.serverPort = Integer.parseInt(portItem.getText());
					if (settings.serverPort < 1025 || settings.serverPort > 65534) {
						settings.serverPort = 7777;
					}
				} catch (Exception e) {
				}
				showSettingsMenu();
				break;

			}
		}
		return result;
	}

	/**
	 * On any screen except the main menu, a dimension whose spread of centres fits in the view
	 * collapses to the view centre. Its width or height then becomes 0, and handleTouch pins that
	 * scroll axis to 0. Example: viewWidth 1000 with centres spanning 100..900 (width 800) gives
	 * left = right = 500.
	 */
	private void clampBounds() {
		if (!menuReady) {
			if (bounds.width() <= viewWidth) {
				bounds.left = viewWidth / 2;
				bounds.right = viewWidth / 2;
			}
			if (bounds.height() <= viewHeight) {
				bounds.top = viewHeight / 2;
				bounds.bottom = viewHeight / 2;
			}
		}
	}

	/**
	 * setVRMode runs before any size is computed because it halves viewWidth in VR mode, so all
	 * positions below are per eye. switchItem is created only once and reused across rebuilds,
	 * which keeps its streaming state.
	 */
	private void showMainMenu() {
		synchronized (this) {
			resetItems(true);
			if (settings.flipView) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			setVRMode(settings.vrMode || vrForced);

			backgroundItem = new IconButton(this, ControlType.INERT,
					(BitmapDrawable) ContextCompat.getDrawable(activity,
							Edition.getBackgroundResource(activity, settings)), viewWidth / 2, viewHeight / 2,
					viewWidth, viewHeight, colorShadow);
			// Example: viewWidth 1000 gives largeSize 200 and smallSize 117.
			int largeSize = (int) (viewWidth / 5f);
			int smallSize = (int) (largeSize / 1.7f);
			if (switchItem == null) {
				switchItem = new IconButton(this, ControlType.SWITCH_BUTTON,
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.switch_off),
						(int) (viewWidth * 0.2), (int) (viewHeight * 0.5), largeSize, largeSize, colorShadow);
			}
			((IconButton) switchItem).setPressedIcon((BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.switch_on));
			quickSettingsItem = new IconButton(this, ControlType.QUICK_SETTINGS_BUTTON,
					(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.settings), (int) (viewWidth * 0.9),
					(int) (viewHeight * 0.8), smallSize, smallSize, colorShadow);
			IconButton closeItem = new IconButton(this, ControlType.EXIT_BUTTON,
					(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.exit),
					(int) (viewWidth * 0.9), (int) (viewHeight * 0.2), smallSize, smallSize, colorShadow);
			usbItem = new IconButton(this, ControlType.USB_BUTTON, (BitmapDrawable) ContextCompat.getDrawable(activity,
					R.drawable.usbinactive), (int) (viewWidth * 0.5), (int) (viewHeight * 0.85), smallSize, smallSize,
					colorShadow);
			messageItem = new TextButton(this, ControlType.INERT, messageText, viewWidth / 2, (int) (viewHeight * 0.1),
					(int) (viewWidth * 0.8), (int) (viewHeight * 0.1));
			// size the message text to fit within the top 20% of the view
			TextPaint paint = TextButton.measureText("Message used on top of Trinus main view, so it needs to be long",
					new Rect(0, 0, viewWidth, (int) (viewHeight * 0.2)));
			((TextButton) messageItem).setTextPaint(paint);
			// The unlock button is built only while the trial is ending. The extra icon is
			// parented to it when fewer than 30 minutes remain.
			if (TrialManager.isTrialEnding()) {
				extraItem = new IconButton(this, ControlType.EXTRA_BUTTON, (BitmapDrawable) ContextCompat.getDrawable(
						activity, R.drawable.extra_button_unlock), (int) (viewWidth * 0.9), (int) (viewHeight * 0.5),
						smallSize, smallSize, colorShadow);
				// less than 30 minutes left
				if (TrialManager.getMinutesRemaining() < 30) {
					moreTimeItem = new IconButton(this, ControlType.INERT, (BitmapDrawable) ContextCompat.getDrawable(
							activity, R.drawable.splashmoretime), (int) (viewWidth * 0.7), (int) (viewHeight * 0.5),
							smallSize, smallSize, colorShadow);
					moreTimeItem.setParent(extraItem);// parent is extra item
				}
			}

			// Added first so it is drawn beneath everything else.
			addItem(backgroundItem);
			// add trial time remaining message
			if (!Edition.isSupported()) {
				String message = null;
				if (!TrialManager.isFullyUnlocked()) {
					// first get days information
					if (TrialManager.getDaysRemaining() > 0) {
						message = String.format(activity.getString(R.string.daysLeft),
								"" + Math.round(TrialManager.getDaysRemaining()));
					} // then if no day information get minutes if time enough
					else if (TrialManager.getMinutesRemaining() > 0
							&& !TrialManager.isLowOnMinutes()) {
						int minutes = TrialManager.getMinutesRemaining();
						if (minutes <= 60) {
							message = String.format(activity.getString(R.string.minutesLeft),
									"" + Math.round(minutes));
						} else {
							// Integer division, so 150 minutes gives "2" hours. Counts of 60 or
							// less use the minutes string instead.
							int hours = minutes / 60;
							int mins = (minutes % 60);
							message = String.format(activity.getString(R.string.hoursLeft),
									"" + Math.round(hours));
						}
					} else {
						message = activity.getString(R.string.basicTrialButton);
					}
				} else if (settings.brand != null) {
					message = settings.brand.toUpperCase();
				}
				if (message != null) {
					addItem(new TextButton(this, ControlType.INERT, message, (int) (viewWidth * 0.9),
							(int) (viewHeight * 0.95), (int) (viewWidth * 0.1), (int) (viewHeight * 0.05)));
				}
			}
			addItem(usbItem);
			addItem(messageItem);
			addItem(switchItem);
			addItem(quickSettingsItem);
			addItem(closeItem);
			// Even when built, the unlock items appear only if Edition reports the app disabled.
			if (Edition.isDisabled() && extraItem != null) {
				addItem(extraItem);
				if (moreTimeItem != null) {
					addItem(moreTimeItem);
				}
			}
			clampBounds();
		}
	}

	/**
	 * The port field starts grey with the current port, so the first key press replaces it. Keys
	 * 0–8 form a 3×3 grid at 25, 50 and 75% of the width, labelled row*3+col. Cancel, 9 and OK sit
	 * in a fourth row. Example: viewWidth 1000 gives 100-pixel keys at x=250, 500 and 750.
	 */
	private void showPortMenu() {
		synchronized (this) {
			resetItems(false);
			backgroundItem = new IconButton(this, ControlType.INERT,
					(BitmapDrawable) ContextCompat.getDrawable(activity,
							Edition.getBackgroundResource(activity, settings)), viewWidth / 2, viewHeight / 2,
					viewWidth, viewHeight, colorShadow);
			addItem(backgroundItem);

			int keyHeight = (int) (viewHeight * 0.12); // 12%

			int defaultTextHeight = 30;
			int keyWidth = viewWidth / 2;// half of screen
			int textHeight = (int) (viewHeight * 0.1); // 10%
			portItem = new TextButton(this, ControlType.INERT, settings.serverPort + "", (int) (viewWidth * 0.5),
					(int) (viewHeight * 0.1), keyWidth, keyHeight, 80);
			portItem.setTextColor(colorGray);
			addItem(portItem);

			// The keypad starts below the port field: 10% of the height, plus the field's own
			// height, plus a 12% gap.
			int buttonsOffset = textHeight + (portItem.getBounds().height() + keyHeight);

			int keypadWidth = viewWidth / 10;
			int keypadHeight = keypadWidth;
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					int i = row * 3 + col;
					addItem(new TextButton(this, ControlType.NUM_KEY, i + "",
							(int) ((col + 1) * (viewWidth * 0.25)),
							buttonsOffset + row * keypadHeight
							, keypadWidth, keypadHeight, defaultTextHeight * 2));
				}
			}

			addItem(new TextButton(this, ControlType.MAIN_PORT_CANCEL, activity.getResources().getString(android.R.string.cancel), (int) (viewWidth * 0.25), buttonsOffset + keypadHeight * 3, keypadWidth, keypadHeight, defaultTextHeight * 2));
			addItem(new TextButton(this, ControlType.NUM_KEY, "9", (int) (viewWidth * 0.5), buttonsOffset + keypadHeight * 3, keypadWidth, keypadHeight, defaultTextHeight * 2));
			addItem(new TextButton(this, ControlType.MAIN_PORT_OK, activity.getResources().getString(android.R.string.ok), (int) (viewWidth * 0.75), buttonsOffset + keypadHeight * 3, keypadWidth, keypadHeight, defaultTextHeight * 2));
			clampBounds();
		}
	}

	/**
	 * Opening adds a row of buttons at 85% of the height on top of the current main menu without
	 * clearing it, and hides the USB icon. Closing rebuilds the main menu, which drops the row.
	 * Example: viewWidth 1000 gives button size 200/1.5 = 133.
	 */
	private void toggleQuickSettings() {
		quickMenuOpen = !quickMenuOpen;
		if (quickMenuOpen) {
			usbItem.setVisible(false);
			int smallSize = (int) ((int) (viewWidth / 5f) / 1.5f);
			int height = (int) (viewHeight * 0.85f);

			TextPaint subTextPaint = TextButton.measureText("Performance title", new Rect(0, 0, smallSize, smallSize));
			TextPaint textPaint = TextButton.measureText("Quality text", new Rect(0, 0, smallSize / 2, smallSize / 2));
			addItem(new IconCycleButton(this, ControlType.SENSOR_TYPE, (BitmapDrawable) ContextCompat.getDrawable(
					activity, R.drawable.empty_button), new BitmapDrawable[] {
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.sensor_a_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.sensor_b_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.sensor_c_button)

					}, new String[] { "", "", "" }, settings.sensorType, (int) (viewWidth * 0.2), height, smallSize,
					smallSize, 40)
						.setSubText(activity.getResources().getString(R.string.labelSensorType), subTextPaint));

			// Index 0 is on and 1 is off, matching toggleItem's convention for cycle buttons.
			lensItem = new IconCycleButton(this, ControlType.LENS_CORRECTION, (BitmapDrawable) ContextCompat.getDrawable(
					activity, R.drawable.empty_button), new BitmapDrawable[] {
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.lens_on_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.lens_off_button) },

					new String[] { activity.getString(R.string.on), activity.getString(R.string.off) },
					settings.lensCorrection ? 0 : 1, (int) (viewWidth * 0.35), height, smallSize, smallSize, 40)
						.setSubText(activity.getString(R.string.lensSetting), subTextPaint)
						.setMainText(settings.lensCorrection ? activity.getString(R.string.on) : activity
								.getString(R.string.off), textPaint);
			addItem(lensItem);
			// quality must be 0..2, since it indexes the three-label array below.
			addItem(qualityItem = new IconCycleButton(this, ControlType.HIGH_QUALITY, (BitmapDrawable) ContextCompat.getDrawable(
					activity, R.drawable.empty_button), new BitmapDrawable[] {
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.performance_speed_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.performance_balanced_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.performance_quality_button) },
					new String[] { activity.getString(R.string.performanceSpeed),
							activity.getString(R.string.performanceBalanced),
							activity.getString(R.string.performanceQuality) }, settings.quality,
					(int) (viewWidth * 0.5), height, smallSize, smallSize, 40).setSubText(
					activity.getResources().getString(R.string.speedTitle), subTextPaint).setMainText(
					new String[] { activity.getString(R.string.performanceSpeed),
							activity.getString(R.string.performanceBalanced),
							activity.getString(R.string.performanceQuality) }[settings.quality], textPaint));

			addItem(new IconCycleButton(this, ControlType.BUFFERING, (BitmapDrawable) ContextCompat.getDrawable(
					activity, R.drawable.empty_button), new BitmapDrawable[] {
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.buffering_on_button),
						(BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.buffering_off_button) },
					new String[] { activity.getString(R.string.on), activity.getString(R.string.off) },
					settings.doubleBuffering ? 0 : 1, (int) (viewWidth * 0.65), height, smallSize, smallSize, 40)
						.setSubText(activity.getResources().getString(R.string.doubleBuffer), subTextPaint)
						.setMainText(
								settings.doubleBuffering ? activity.getString(R.string.on) : activity
								.getString(R.string.off), textPaint));

			addItem(new TextButton(this, ControlType.SETTINGS_BUTTON, (BitmapDrawable) ContextCompat.getDrawable(
					activity, R.drawable.more_settings_button), "", (int) (viewWidth * 0.8), height, smallSize,
					smallSize, 40).setSubText(activity.getString(R.string.settings), subTextPaint));

			clampBounds();
		} else {
			showMainMenu();
		}
	}

	/**
	 * Stops the stream and lays the settings out as one column. The first group is stacked upwards
	 * from 10% above the centre and the second group downwards from the centre. lensWasOn is taken
	 * from the current setting so that later quality changes start from the right state.
	 */
	private void showSettingsMenu() {
		synchronized (this) {
			quickMenuOpen = false;
			activity.stopStream(false, false);
			resetItems(false);
			lensWasOn = settings.lensCorrection;
			backgroundItem = new IconButton(this, ControlType.INERT,
					(BitmapDrawable) ContextCompat.getDrawable(activity,
							Edition.getBackgroundResource(activity, settings)), viewWidth / 2, viewHeight / 2,
					viewWidth, viewHeight, colorShadow);
			addItem(backgroundItem);
			// * used max length string as sample to determine size for all
			// buttons
			int textHeight = (int) (viewHeight * 0.1); // 10%

			TextPaint textPaint = TextButton.measureText("Settings item long, very long indeed... more", new Rect(0, 0, viewWidth, textHeight));
			int verticalPos = (int) (viewHeight * 0.1);// * higher vertical offset to place more
								// buttons that don't fit the screen
			Control item = new ToggleButton(this, ControlType.VR_MODE, activity.getResources().getString(R.string.vrMode),
					settings.vrMode, viewWidth / 2, viewHeight / 2 - verticalPos, viewWidth, textHeight, 60)
					.setTextPaint(textPaint);
			addItem(item);
			// Each step adds the previous item's height plus half a text height as a gap. Example:
			// viewHeight 600 gives textHeight 60, so items 60 pixels tall are 90 pixels apart.
			verticalPos += item.getBounds().height() + textHeight / 2;
			item = new ToggleButton(this, ControlType.FLIP_VIEW, activity.getResources().getString(R.string.flipView),
					settings.flipView, viewWidth / 2, viewHeight / 2 - verticalPos, viewWidth, textHeight, 60)
					.setTextPaint(textPaint);
			addItem(item);
			verticalPos += item.getBounds().height() + textHeight / 2;
			item = new CycleTextButton(this, ControlType.SENSOR_TYPE,
					CycleTextButton.prefixAll(activity.getResources().getString(R.string.labelSensorType),
							new String[] { "A", "B", "C" }), settings.sensorType, viewWidth / 2,
					viewHeight / 2 - verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += item.getBounds().height() + textHeight / 2;
			item = new CycleTextButton(this, ControlType.SENSOR_DRIFT_FILTER, CycleTextButton.prefixAll(
					activity.getResources().getString(R.string.labelSensorDriftFilter), new String[] {
							activity.getResources().getString(R.string.off),
							activity.getResources().getString(R.string.low),
							activity.getResources().getString(R.string.med),
							activity.getResources().getString(R.string.high) }), settings.driftFilter, viewWidth / 2,
					viewHeight / 2 - verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += item.getBounds().height() + textHeight / 2;
			item = new ToggleButton(this, ControlType.SENSOR_JITTER_FILTER, activity.getResources().getString(
					R.string.sensorFilter), settings.jitterFilter, viewWidth / 2, viewHeight / 2 - verticalPos,
					viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			// *adding port element
			verticalPos += item.getBounds().height() + textHeight / 2;
			item = new ValueTextButton(this, ControlType.MAIN_PORT,
					activity.getResources().getString(R.string.labelVideoPort), settings.serverPort + "", viewWidth / 2,
					viewHeight / 2 - verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			// from here on, positive offset (+): items are placed below the centre
			verticalPos = 0;

			// The first item below the centre starts one full step down, measured from the port
			// item's height.
			verticalPos += (item.getBounds().height() + textHeight / 2);
			item = new ToggleButton(this, ControlType.CHECK_INTERNET, activity.getResources().getString(
					R.string.noInternetCheck), settings.skipInternetCheck, viewWidth / 2, viewHeight / 2 + verticalPos,
					viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += item.getBounds().height() + textHeight / 2;

			item = new CycleTextButton(this, ControlType.FAKE_ROLL,
					CycleTextButton.prefixAll(activity.getResources().getString(R.string.labelFakeRoll),
							new String[] { activity.getResources().getString(R.string.regularFakeRoll),
									activity.getResources().getString(R.string.invertedFakeRoll) }),
					settings.fakeRollInverted ? 1 : 0, viewWidth / 2, viewHeight / 2 + verticalPos,
					viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += (item.getBounds().height() + textHeight / 2);
			item = new ToggleButton(this, ControlType.MOTION_COMPENSATION, activity.getResources().getString(
					R.string.motionCompensation), settings.motionCompensation, viewWidth / 2, viewHeight / 2
					+ verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);

			verticalPos += (item.getBounds().height() + textHeight / 2);
			item = new ToggleButton(this, ControlType.BUFFERING,
					activity.getResources().getString(R.string.doubleBuffer), settings.doubleBuffering,
					viewWidth / 2, viewHeight / 2 + verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);

			verticalPos += (item.getBounds().height() + textHeight / 2);
			lensItem = new ToggleButton(this, ControlType.LENS_CORRECTION, activity.getResources().getString(
					R.string.lensCorrection), settings.lensCorrection, viewWidth / 2, viewHeight / 2
					+ verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(lensItem);
			verticalPos += (lensItem.getBounds().height() + textHeight / 2);

			qualityItem = new CycleTextButton(this, ControlType.HIGH_QUALITY,
					CycleTextButton.prefixAll(activity.getResources().getString(R.string.betterQuality),
							new String[] { activity.getString(R.string.performanceSpeed),
									activity.getString(R.string.performanceBalanced),
									activity.getString(R.string.performanceQuality) }), settings.quality, viewWidth / 2,
					viewHeight / 2 + verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(qualityItem);
			verticalPos += (qualityItem.getBounds().height() + textHeight / 2);

			item = new ToggleButton(this, ControlType.WIFI_AUTO, activity.getResources().getString(R.string.wifiAuto),
					settings.wifiAutoConnect, viewWidth / 2, viewHeight / 2 + verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += (item.getBounds().height() + textHeight / 2);

			item = new ToggleButton(this, ControlType.HEALTH_WARNING, activity.getResources().getString(
					R.string.disableHealthWarning), settings.healthWarningDisabled, viewWidth / 2, viewHeight / 2
					+ verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);

			verticalPos += (item.getBounds().height() + textHeight / 2);
			item = new ToggleButton(this, ControlType.INVERT_SBS, activity.getResources().getString(
					R.string.invertSBS), settings.invertSbs, viewWidth / 2, viewHeight / 2
					+ verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			verticalPos += (item.getBounds().height() + textHeight / 2);

			item = new ToggleButton(this, ControlType.MAIN_BUTTON, activity.getResources().getString(
					R.string.back), false, viewWidth / 2, viewHeight / 2 + verticalPos, viewWidth, textHeight, 60).setTextPaint(textPaint);
			addItem(item);
			// An INERT_SPECIAL item at the bottom right. It is hit-testable for the log gesture
			// but is not moved by scrolling.
			versionItem = new TextButton(this, ControlType.INERT_SPECIAL, AppConstants.appVersion,
					(int) (viewWidth * 0.85), (int) (viewHeight * 0.95), (int) (viewWidth * 0.3), (int) (viewHeight * 0.1));
			addItem(versionItem);
			clampBounds();
		}
	}

	/**
	 * Ignores events and returns null until startVR has set running. DOWN records the anchor and
	 * press point. MOVE scrolls only outside VR mode, since in VR mode the sensor thread owns the
	 * scroll. UP counts as a tap if the pointer moved less than 1/25 of the view on both axes (40
	 * pixels for 1000), and returns the item that was hit.
	 */
	public Control handleTouch(MotionEvent event) {
		Control result = null;
		if (!running) {
			return result;
		}
		int pointerX = (int) event.getX();
		int pointerY = (int) event.getY();
		synchronized (this) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragOffsetX = pointerX - scrollX;
				dragOffsetY = pointerY - scrollY;
				pressX = pointerX;
				pressY = pointerY;
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: viewWidth 1000 with bounds.left 200 and right 1800 limits scrollX to
				// -1800..800. The leftmost centre cannot pass the right edge, and the rightmost
				// centre cannot pass the left edge.
				scrollX = (int) (pointerX - dragOffsetX);
				scrollY = (int) (pointerY - dragOffsetY);
				if (!vrMode) {
					// Stops drag off the edges
					if (scrollX > viewWidth - bounds.left) {
						scrollX = viewWidth - bounds.left;
					}
					if (scrollX < -bounds.right) {
						scrollX = -bounds.right;
					}
					if (scrollY > viewHeight - bounds.top) {
						scrollY = viewHeight - bounds.top;
					}
					if (scrollY < -bounds.bottom) {
						scrollY = -bounds.bottom;
					}
					// Stops drag if not needed
					if (bounds.width() == 0) {
						scrollX = 0;
					}
					if (bounds.height() == 0) {
						scrollY = 0;
					}
					// INERT and INERT_SPECIAL items are not offset, so the background and the
					// version label stay fixed while everything else scrolls.
					synchronized (items) {
						for (Control item : items) {
							if (item.getType() != ControlType.INERT
									&& item.getType() != Control.ControlType.INERT_SPECIAL) {
								item.setOffset(scrollX, scrollY);
							}
						}
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (Math.abs(pressX - pointerX) < (viewWidth / 25) && Math.abs(pressY - pointerY) < (viewHeight / 25)) {
					Control item = itemAt(pointerX, pointerY);
					if (item != null) {
						result = item;
						handleItemAction(item);
					} else {
						// A tap on empty space in VR mode makes the next sensor sample the new
						// straight-ahead yaw.
						if (vrMode && sensorThread != null)
							sensorThread.resetReference();
					}
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Pointer minus scroll at ACTION_DOWN, so a new drag continues from the current scroll instead
	 * of jumping to the pointer.
	 */
	float dragOffsetX;
	float dragOffsetY;

	/**
	 * Must be called before touches or the sensor thread do anything. It enables input and builds
	 * the main menu, which may start the sensor thread through setVRMode.
	 */
	public void startVR() {
		running = true;
		quickMenuOpen = false;
		showMainMenu();
	}

	/**
	 * Does nothing until showMainMenu has created switchItem. Starting a stream shows the
	 * startPressed message with the session IP, or "n/a" when there is no session, and removes the
	 * extra-time icon. Stopping puts the quick-settings button back if it is missing.
	 */
	public void setStreaming(boolean flag) {
		if (switchItem != null) {
			switchItem.setValue(flag);
			synchronized (items) {
				if (flag) {
					String ip = "n/a";
					if (settings != null && settings.session != null) {
						ip = settings.session.ip;
						// hex form of the IP without the 192.168 prefix (not used in the message)
						String userFriendlyIp = "";
						String segments[] = ip.split(".");
						for (int i = 0; i < segments.length; i++) {
							if (i == 0 && segments[0].equals("192")) {
								continue;// skip the 192.168 prefix
							}
							if (i == 1 && segments[1].equals("168")) {
								continue;// skip the 192.168 prefix
							}
							String currentHex = Integer.toHexString(Integer.parseInt(segments[i]));
							// add zero if only one digit HEX to make sure its
							// always 2 digits
							userFriendlyIp += currentHex.length() == 1 ? "0" + currentHex : currentHex;
						}
					}

					// set info message
					String message = String.format(getResources().getString(R.string.startPressed),
							ip);
					setMessage(message);
					// ArrayList.remove returns false and changes nothing when the item is absent
					// or null.
					items.remove(moreTimeItem);
				} else if (!items.contains(quickSettingsItem)) {
					items.add(quickSettingsItem);
				}
			}
		}
	}

	/**
	 * Acts only on the main menu, where menuReady is true. The icon is visible only while
	 * connected, and its image shows whether data is moving.
	 */
	public void setUsbState(boolean connected, boolean transferring) {
		if (quickMenuOpen) {
			usbItem.setVisible(false);
		} else if (usbItem != null && menuReady) {
			usbItem.setVisible(connected);
			if (transferring) {
				usbItem.setIcon((BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.usbactive));
			} else {
				usbItem.setIcon((BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.usbinactive));
			}
		}
	}

	/**
	 * Once running is false, touches are ignored and SensorThread's loop ends on its next pass.
	 */
	public void stopVR() {
		running = false;
	}

	/**
	 * Dumps the device log at debug level and above, joins the lines with CRLF, and opens an email
	 * chooser with the subject and body URL-encoded into a mailto URI. An IOException abandons the
	 * send without notice.
	 */
	void sendLogs() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d *:D");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line + "\r\n");
			}
			String email = "support@app.example";
			String subject = "App logs";
			String body = log.toString();

			Uri uri = Uri.parse("mailto:" + email + "?subject=" + Uri.encode(subject) + "&body="
					+ Uri.encode(body));
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(uri);
			activity.startActivity(Intent.createChooser(emailIntent, "Send email"));

		} catch (IOException e) {
		} finally {
			// Ends the process and closes its streams, the reader's included.
			if (process != null) process.destroy();
		}
	}

	/**
	 * Posts the real invalidate to the UI thread, so it can be called from SensorThread or from
	 * any other thread.
	 */
	@Override
	public void invalidate() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HudView.super.invalidate();
			}
		});
	}

	/**
	 * Waits, polling every 3 ms, until the tracker gives a first sample, then runs while running
	 * and vrMode are both true. sample[3] is used as yaw and sample[4] as pitch. Clearing either
	 * flag ends the thread, and setVRMode can then start a new one.
	 */
	class SensorThread extends Thread {

		/**
		 * When true, the next sample's yaw becomes the reference that counts as straight ahead.
		 * resetReference sets it from the UI thread.
		 */
		boolean firstSample = true;

		public void resetReference() {
			firstSample = true;
		}

		@Override
		public void run() {
			float[] sample = new float[6];
			while (!sensor.pollOrientation(sample)) {
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
				}
			}
			float referenceYaw = 0;
			while (running && vrMode) {
				if (sensor.pollOrientation(sample)) {
					if (firstSample) {
						firstSample = false;
						referenceYaw = sample[3];
					}
					// The yaw change is wrapped into -180..180. Example: a reference of 350 and a
					// current yaw of 10 give -340, which wraps to +20.
					float delta = sample[3] - referenceYaw;
					float halfCircle = 180;
					float fullCircle = 2 * halfCircle;
					if (delta > halfCircle) {
						delta -= fullCircle;
					} else if (delta < -halfCircle) {
						delta += fullCircle;
					}
					// 90 degrees of yaw moves the menu one view width. Example: a delta of 45 with
					// viewWidth 1000 gives scrollX -500.
					scrollX = (int) ((-delta / (halfCircle / 2)) * viewWidth);

					// A pitch of 90 gives 0. A pitch of 135 gives -viewHeight, and 45 gives
					// +viewHeight.
					scrollY = (int) (viewHeight * -((sample[4] - 90) / 45)); // ~45
																				// degrees
																				// =
																				// wholeScreen

					synchronized (items) {
						for (Control item : items) {
							if (item.getType() != ControlType.INERT
									&& item.getType() != Control.ControlType.INERT_SPECIAL) {
								item.setOffset(scrollX, scrollY);
							}
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HudView.this.invalidate();
						}
					});
					// A new item under the centre takes the highlight and restarts the timer. The
					// same item keeps its timer running until it fires.
					synchronized (this) {
						Control item = itemAt(viewWidth / 2, viewHeight / 2);
						if (item != null) {
							if (item != hoveredItem) {
								if (hoveredItem != null) {
									hoveredItem.setHighlighted(false);
								}
								hoveredItem = item;
								hoverStart = System.currentTimeMillis();
								hoveredItem.setHighlighted(true);
							}
							// Example: 750 ms on one item gives a sweep of 180 degrees, and 1500
							// ms gives 360, which fires the item.
							hoverSweep = (int) ((System.currentTimeMillis() - hoverStart) * 360 / 1500);
							if (hoverSweep >= 360) {
								// Copied into a final local because hoveredItem is cleared before
								// the posted action runs on the UI thread.
								final Control hovered = hoveredItem;
								if (hoveredItem != null) {
									hoveredItem.setHighlighted(false);
								}
								hoveredItem = null;
								hoverStart = 0;
								hoverSweep = 0;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleItemAction(hovered);
									}
								});
							}
						} else {
							if (hoveredItem != null) {
								hoveredItem.setHighlighted(false);
							}
							hoveredItem = null;
							hoverStart = 0;
							hoverSweep = 0;
						}
					}
				}
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
				}
			}
			// Clearing the field lets setVRMode start a fresh thread the next time VR is enabled.
			sensorThread = null;
		}
	};

	/**
	 * In VR mode, the left eye is drawn in place, and then the canvas is clipped to the right half
	 * and shifted by viewWidth to draw the same content again. The arrow shows at alpha 128 only
	 * when the scroll range puts every item centre off screen, and points back towards the items.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			if (vrMode) {
				int arrowAlpha = 128;
				if (scrollX > -bounds.right && scrollX < viewWidth - bounds.left && scrollY > -bounds.bottom
						&& scrollY < viewHeight - bounds.top) {
					arrowAlpha = 0;
				}
				arrowDrawable.setAlpha(arrowAlpha);
				// The ternary has type double, so the division is floating point even though both
				// scroll values are ints. 57.29578 converts radians to degrees. When scrollX is 0,
				// signum gives 0, and the angle is set directly to 0 or 180.
				float arrowAngle = (float) Math.atan(scrollY / (scrollX == 0 ? 0.00001 : scrollX)) * 57.29578f;
				if (scrollX == 0) {
					arrowAngle = scrollY < 0 ? 0 : 180;
				}
				synchronized (items) {
					for (Control item : items) {
						item.draw(canvas);
					}
				}
				if (hoverStart > 0) {
					canvas.drawArc(arcBounds, 0, hoverSweep, false, arcPaint);
				}
				if (arrowAlpha > 10) {
					canvas.save();
					canvas.rotate(Math.signum(scrollX) * 90 + arrowAngle, viewWidth / 2, viewHeight / 2);
					arrowDrawable.draw(canvas);
					canvas.restore();
				}
				canvas.save();
				// Restricts drawing to the right half, so nothing from the second pass spills back
				// into the left eye.
				canvas.clipRect(viewWidth, 0, viewWidth * 2, viewHeight);
				canvas.translate(viewWidth, 0);
				synchronized (items) {
					for (Control item : items) {
						item.draw(canvas);
					}
				}
				if (hoverStart > 0) {
					canvas.drawArc(arcBounds, 0, hoverSweep, false, arcPaint);
				}
				if (arrowAlpha > 10) {
					canvas.rotate(Math.signum(scrollX) * 90 + arrowAngle, viewWidth / 2, viewHeight / 2);
					arrowDrawable.draw(canvas);
				}
				canvas.restore();
			} else {
				for (Control item : items) {
					item.draw(canvas);
				}
			}
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	/**
	 * The text is also stored so that a rebuilt main menu creates messageItem with the latest
	 * message.
	 */
	public void setMessage(String message) {
		messageText = message;
		if (messageItem != null) {
			((TextButton) messageItem).setText(message);
		}
		invalidate();
	}

	public void setVersion(String version) {
		versionText = version;
		if (versionItem != null) {
			((TextButton) versionItem).setText(version);
		}
	}

	/**
	 * Example: fullWidth 2000 in VR mode gives viewWidth 1000 and arrowSize 50, so the gaze arc
	 * box spans 450..550 with a stroke of 16. The arrow box extends 7.5% of the height each side
	 * of the eye centre. Disabling only drops the thread reference: the thread ends by itself once
	 * it sees vrMode is false.
	 */
	public void setVRMode(boolean enabled) {
		vrMode = enabled;
		viewWidth = enabled ? fullWidth / 2 : fullWidth;

		int arrowSize = viewWidth / 20;
		arcBounds = new RectF(viewWidth / 2 - arrowSize, viewHeight / 2 - arrowSize, viewWidth / 2 + arrowSize, viewHeight / 2
				+ arrowSize);
		arcPaint.setColor(Color.argb(0x80, 0xff, 0xa5, 0x00));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(arrowSize / 3);
		arrowDrawable.setBounds((int) (viewWidth / 2 - viewHeight * 0.075),
				(int) (viewHeight / 2 - viewHeight * 0.075), (int) (viewWidth / 2 + viewHeight * 0.075),
				(int) (viewHeight / 2 + viewHeight * 0.075));
		if (enabled) {
			// The null check keeps a second tracking thread from starting while one is still
			// running.
			if (sensorThread == null) {
				sensorThread = new SensorThread();
				sensorThread.start();
			}
		} else {
			sensorThread = null;
		}
	}
}
