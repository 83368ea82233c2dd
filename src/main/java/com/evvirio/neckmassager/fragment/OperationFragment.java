/*
 * Drives the massager's main control screen: it shows mode, time, heat and strength controls,
 * sends the user's choices to the device through OperationViewModel, and moves the controls to
 * match settings the device reports back. Setup runs in stages: onCreate builds the shared device
 * link and view model, onCreateView binds views and pickers, and a layout listener creates the
 * device popup and then makes the long-lived subscriptions in bindOnCreate. onStart and onStop add
 * and remove the device-sync subscriptions, and onDestroy disposes the long-lived ones. Mode taps
 * travel from ModeAdapter through a "SELECT_MODE" message on RxPublisher back to this fragment. A
 * separate subscription reconnects to a device one second after a disconnect error.
 */
package com.evvirio.neckmassager.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.SettingsActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.model.DeviceInfo;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Features;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.WheelView;
import com.evvirio.neckmassager.viewModel.OperationViewModel;
import com.jakewharton.rxbinding3.view.RxView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.iconics.view.IconicsImageButton;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.techdew.lib.HorizontalWheel.AbstractWheel;
import com.techdew.lib.HorizontalWheel.ArrayWheelAdapter;
import com.techdew.lib.HorizontalWheel.HorizontalView;
import com.techdew.lib.HorizontalWheel.OnWheelScrollListener;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Both inner classes are non-static, so each holder and adapter keeps a reference to this
 * fragment.
 */
public class OperationFragment extends BaseFragment {
  @BindView(R.id.start_button)
  ImageButton mStartButton;
  @BindView(R.id.left_time_text)
  TextView mLeftTimeText;
  @BindView(R.id.time_picker)
  WheelView<Integer> mTimePicker;
  @BindView(R.id.heat_picker)
  HorizontalView mHeatPicker;
  @BindView(R.id.strength_picker)
  WheelView<Integer> mStrengthPicker;
  @BindView(R.id.mode_picker)
  DiscreteScrollView mModePicker;
  /**
   * Shared device link, taken from the application context in onCreate; its onTouched value gates
   * many of the commands sent from the pickers.
   */
  protected BleDeviceTalk mTalk;
  /**
   * Built in onCreate with custom mode, no heat and the initial values 1 and 5; its time and
   * strength indexes seed the pickers in onCreateView, so the pickers can only be set up after
   * onCreate has run.
   */
  protected OperationViewModel mViewModel;
  /**
   * Stays null until initPopup finds a usable arrow position; bindOnCreate is not called before
   * then, so its handlers can assume the popup exists.
   */
  Balloon mPopup;
  
  /**
   * These three images belong to the hosting activity's layout rather than this fragment's, so
   * they are looked up through the activity.
   */
  ImageView mBatteryImage;
  ImageView mDeviceImage;
  ImageView mMoreImage;

  @BindView(R.id.big_lock_button)
  IconicsImageButton mBigLockButton;

  @BindView(R.id.elder_lock_button)
  Button mLockButton;

  @BindView(R.id.lock_mask)
  ViewGroup mLockMaskView;

  @BindView(R.id.refresh_button)
  Button mRefreshButton;
  
  /**
   * Progress dialog shown during a manual reconnect; null whenever no dialog is on screen.
   */
  KProgressHUD mHud;

  /**
   * Subscription that reconnects after a disconnect error; stopAutoReconnect disposes it before a
   * new one is made, so only one is active at a time.
   */
  protected Disposable mReconnectDisposable;
  /**
   * Subscriptions kept from view creation until onDestroy; initModeView may create the list before
   * bindOnCreate adds to it.
   */
  protected List<Disposable> mDisposables;
  /**
   * Device-sync subscriptions that live only between onStart and onStop.
   */
  protected List<Disposable> mResetDisposables;
  
  /**
   * Keeps bindOnCreate from running again on later layout passes; unbindOnCreate clears it.
   */
  private boolean mBoundOnCreate = false;
  /**
   * Touch state from the last device report, compared with each new report so that messages appear
   * only when the state changes.
   */
  private boolean mIsTouched = false;
  
  @BindView(R.id.strength_picker_bg)
  ImageView strengthPickerBgImg;
  @BindView(R.id.strength_add_button)
  Button strengthAddButton;
  @BindView(R.id.strength_minus_button)
  Button strengthMinusButton;

  /**
   * Strength picker position (an index, not a strength value) at or above which the picker
   * background turns red.
   */
  public static final int WARN_STRENGTH = 11;
  public static final String TAG = "OperationFragment";

  /**
   * Current skin-contact flag held by the device link; passed to the view model with user changes.
   */
  protected boolean isTouched() {
    return mTalk.onTouched.getValue();
  }

  /**
   * The arguments bundle is empty; it is attached only so the fragment has one.
   */
  public static OperationFragment newInstance() {
    OperationFragment fragment = new OperationFragment();
    Bundle args = new Bundle();

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Gets the shared device link and makes a new view model for this fragment instance.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.operation_title);
    
    mTalk = BleDeviceTalk.getInstance(getActivity().getApplicationContext());
    mViewModel = new OperationViewModel(getActivity(), MassageMode.CUSTOM, HeatMode.NONE,
        1, 5);
  }

  /**
   * Inflates the layout, binds views, fills the pickers from the view model, shows the activity's
   * battery, device and more images, and defers the popup and bindings until layout is done.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(getLayoutResId(), container, false);
    ButterKnife.bind(this, view);
    
    initPickers();
    
    mBatteryImage = getActivity().findViewById(R.id.battery_image);
    mDeviceImage = getActivity().findViewById(R.id.device_image);
    mMoreImage = getActivity().findViewById(R.id.more_image);
    mBatteryImage.setVisibility(View.VISIBLE);
    mDeviceImage.setVisibility(View.VISIBLE);
    mMoreImage.setVisibility(View.VISIBLE);

    // This listener stays registered, so it runs on every layout pass; once the popup exists
    // initPopup returns at once and the flag stops bindOnCreate from binding twice.
    view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      initPopup();
      
      // bind once, after the popup could be created
      if (!mBoundOnCreate) {
        // initPopup can leave the popup null when the device image is not yet placed, so binding
        // waits for a later pass.
        if(mPopup != null) {
          bindOnCreate();
          mBoundOnCreate = true;
        }
      }
    });
    
    initHeatButtons(view);
    
    return view;
  }
  
  /**
   * Sends a calibrate request to the device, ignores a success result and only logs a failure.
   */
  private void calibrate(View view) {
    BleDeviceTalk.getInstance(getActivity())
        .calibrate()
        .subscribe(ok -> {}, e -> DLog.e(TAG, String.format("calibrate error: %s", e.getMessage())));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Runs once the popup exists and wires connection, button, popup, mode-selection, image and
   * lock/refresh streams; every subscription goes into mDisposables so unbindOnCreate can dispose
   * them together.
   */
  protected void bindOnCreate() {
    if (mDisposables == null) {
      mDisposables = new ArrayList<>();
    }
    
    mDisposables.addAll(Arrays.asList(
        mViewModel.onDisconnectError
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::disconnectError),

        mViewModel.onIsConnected
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::connectionChanged),

        RxView.clicks(mStartButton).subscribe(o -> {
          // Start/stop is blocked with a toast while no device is connected.
          if (!mTalk.isConnected()) {
            UI.toast(getActivity(), R.string.not_connected);
            return;
          }
          
          // The button's selected state tracks playing; a tap starts or stops and flips it, and
          // onIsPlaying can later set it from the view model.
          if (!mStartButton.isSelected()) {
            mViewModel.start();
            mStartButton.setSelected(true);
          } else {
            mViewModel.stop();
            mStartButton.setSelected(false);
          }
        }),
  
        // pop up event
        RxView.clicks(mDeviceImage)
            .subscribe(v -> {
              // Shows the device popup 15 below the device image; mPopup is non-null here because
              // this binding only happens after it is built.
              mPopup.showAlignBottom(mDeviceImage, 0, 15);
            }),
  
        RxView.clicks(mMoreImage)
            .subscribe(v -> {
              startActivity(new Intent(getActivity(), SettingsActivity.class));
            }),

        mViewModel.onLeftTime
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(s -> {
              mLeftTimeText.setText(s);
            }),
  
        RxPublisher.getInstance()
            .onMessage
            .filter(msg -> msg.getMessage().equals("SELECT_MODE"))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(msg -> {
              // The message content is the position published by ModeAdapter's click handler.
              int index = (int)msg.getContent();

              // The touch flag goes to the view model with the chosen mode, then the mode list
              // scrolls to put that item in the centre.
              mViewModel.setMode(index, isTouched());
              DLog.e(TAG, String.format("mode index: %d, scroll indx: %d", index, index > 0 ? index : 0));
              mModePicker.smoothScrollToPosition(index);
            }),
        
        mViewModel.onBatteryImage
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mBatteryImage::setImageBitmap)
        ,

        mViewModel.onDeviceImage
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mDeviceImage::setImageBitmap)
        ,

        mViewModel.onIsPlaying
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mStartButton::setSelected)
        ,

        RxView.clicks(mRefreshButton)
            .subscribe(v -> {
              if (!mTalk.isConnected()) {
                UI.toast(getActivity(), R.string.not_connected);
                return;
              }
              
              // The requested state is the inverse of the button's current state; the button only
              // changes once the view model's call succeeds, so a failed call leaves it unchanged.
              boolean refresh = !mRefreshButton.isSelected();

              mViewModel.setRefresh(refresh)
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(ok -> mRefreshButton.setSelected(refresh),
                      e -> DLog.e(TAG, String.format("set refresh error: %s", e.getMessage())));

            }),

        RxView.clicks(mLockButton)
            .subscribe(v -> {
              if (!mTalk.isConnected()) {
                UI.toast(getActivity(), R.string.not_connected);
                return;
              }
              
              // Lock or unlock is chosen from the button state and confirmed with a dialog whose
              // message depends on which way it goes.
              boolean lock = !mLockButton.isSelected();

              UI.alert(getActivity(), R.string.tip,
                  lock ? R.string.lock_warn_msg : R.string.unlock_warn_msg, dlg -> {
                    // After the lock change succeeds, the device is sent a shut-down command and,
                    // 1.5 seconds after that reply, the user is told to restart the device.
                    mViewModel.setLock(lock, true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ok -> {
                          DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", lock, ok));
                          
                          mTalk.shutDown()
                              .delay(1500, TimeUnit.MILLISECONDS)
                              .observeOn(AndroidSchedulers.mainThread())
                              .subscribe(x -> {
                                UI.alert(getActivity(), R.string.tip, R.string.restart_after_lock_msg);
                              }, e -> DLog.e(TAG, String.format("shut down error: %s", e.getMessage())));
                          
                        }, e -> {
                          DLog.e(TAG, String.format("set lock error: %s", e.getMessage()));
                        });
                  }, dlg -> {});
            }),
  
        mTalk.onLockChanged
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(locked -> {
              // While locked, the mask view is shown over the controls; it is removed when the
              // device reports unlocked.
              mLockButton.setSelected(locked);
              mLockMaskView.setVisibility(locked ? View.VISIBLE : View.GONE);
            }),
        
        mTalk.onRefreshChanged
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(b -> {
              mRefreshButton.setSelected(b);
            }),
        
        RxView.clicks(mBigLockButton)
            .subscribe(o -> {
              // The large button on the lock mask only unlocks; it asks for confirmation and does
              // not shut the device down afterwards.
              UI.alert(getActivity(), R.string.tip, R.string.unlock_warn_msg, dlg -> {
                mViewModel.setLock(false, true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ok -> {
                      DLog.e(TAG, String.format("set lock enabled: %b, ok: %b", false, ok));
                    }, e -> {
                      DLog.e(TAG, String.format("set lock error: %s", e.getMessage()));
                    });
              }, dlg -> {});
            }),
        
        mTalk.onRefreshChanged
            .filter(b -> b)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(b -> {
              // While refresh is on, the remaining-time text is replaced with a fixed refresh
              // message until the view model sends a new time.
              mLeftTimeText.setText(R.string.refresh_time_text);
            })
    ));

    // The reconnect listener is started last and kept apart from mDisposables, so the manual
    // reconnect and scan buttons can stop it separately.
    startListenDisconnection();
  }

  /**
   * Disposes any earlier reconnect subscription, then reconnects to the device carried by each
   * disconnect error one second later on the main thread.
   */
  private void startListenDisconnection() {
    stopAutoReconnect();

    mReconnectDisposable = BleDeviceManager.getInstance(getActivity())
          .onDisconnectError
          .delay(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
          .subscribe(this::autoReconnect, e -> {
            DLog.e(TAG, "reconnect error: " + e.getMessage());
          });
  }
  
  /**
   * Asks the device manager to connect to the given device again.
   */
  private void autoReconnect(BluetoothDevice device) {
    DLog.e(TAG, "开始重连");
    
    BleDeviceManager.getInstance(getActivity()).connect(device);
  }

  /**
   * Safe to call repeatedly; disposing an already disposed subscription has no effect.
   */
  private void stopAutoReconnect() {
    if (mReconnectDisposable != null) {
      mReconnectDisposable.dispose();
    }
  }

  /**
   * Disposes every long-lived subscription and the reconnect listener, then clears the list and
   * flag so a later bindOnCreate would start fresh.
   */
  protected void unbindOnCreate() {
    for (Disposable disposable : mDisposables) {
      disposable.dispose();
    }
    
    stopAutoReconnect();
    
    mDisposables = null;
    
    mBoundOnCreate = false;
  }

  /**
   * Builds the device popup under the device image with its arrow pointing at that image, and
   * wires the shutdown, scan, reconnect and mute buttons; it returns early if the popup already
   * exists or the image is too close to the left edge.
   */
  private void initPopup() {
    if(mPopup != null) {
      return;
    }
    
    // get phone display metrics
    DisplayMetrics metrics = new DisplayMetrics();
    // Screen width is converted from pixels to density units; for example 1080 pixels at density 3
    // gives 360.
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float width = metrics.widthPixels;
    float density = metrics.density;
    width /= density;
    
    // get right image location on screen
    int paddingLeft = mDeviceImage.getPaddingLeft();
    int[] location = new int[2];
    mDeviceImage.getLocationOnScreen(location);
    // Before the image is laid out its screen x is 0, which gives an arrow position near 0 and
    // makes the check below bail out until a later layout pass.
    float imageX = location[0] / density + paddingLeft;
    
    int popWidth = (int) width;
    // popWidth is the truncated width, so popWidth - width is zero or a small negative fraction;
    // the first branch is taken only when imageX is below that value.
    float offset = popWidth - imageX > width ? imageX : popWidth - width;
    
    // compute arrow position property
    float arrowPosition = (imageX - offset) / width;

    // Example: width 360 and imageX 300 give offset 0 and an arrow position of about 0.83, so the
    // popup is built; an imageX of 20 gives about 0.06 and no popup yet.
    if(arrowPosition < 0.1) {
      DLog.e(TAG, "arrowPosition < 0.1");
      return;
    }

    // The popup is tied to this fragment's lifecycle and is as wide as the screen in density
    // units.
    mPopup = new Balloon.Builder(getActivity())
        .setArrowOrientation(ArrowOrientation.TOP)
        .setLayout(R.layout.operation_pop)
        .setArrowVisible(true)
        .setArrowSize(20)
        .setBalloonAnimation(BalloonAnimation.ELASTIC)
        .setArrowPosition(arrowPosition)
        .setLifecycleOwner(this)
        .setBackgroundColor(getResources().getColor(R.color.popUpBgColor))
        .setHeight(160)
        .setWidth(popWidth)
        .build();

    // Touching outside the popup closes it.
    mPopup.setOnBalloonOutsideTouchListener((view, motionEvent) -> {
      mPopup.dismiss();
    });
    
    // Shutdown asks for confirmation and only does something while a device is connected.
    mPopup.getContentView().findViewById(R.id.shutdown_button).setOnClickListener(v -> {
      if(mTalk.isConnected()) {
        UI.alert(getActivity(), R.string.warning,
            R.string.shutdown_warn_msg,
            dlg -> {
              mViewModel.shutDown();
              mPopup.dismiss();
            },
            dlg -> {}
        );
      }
    });
    
    // Scan stops auto-reconnect so that closing the activity does not leave a pending reconnect,
    // then closes the popup and the activity.
    mPopup.getContentView().findViewById(R.id.scan_button).setOnClickListener(v -> {
      stopAutoReconnect();
    
      mPopup.dismiss();
      getActivity().finish();
    });
    
    // Reconnect runs the manual scan-and-connect flow in startReconnect.
    Button reconnectButton = mPopup.getContentView().findViewById(R.id.reconnect_button);
    reconnectButton.setOnClickListener(v -> {
      // reconnect
      startReconnect();
      mPopup.dismiss();
    });
    
    // Mute flips the stored sound setting and sends it to the device.
    Button muteButton = mPopup.getContentView().findViewById(R.id.mute_button);
    muteButton.setOnClickListener(v -> {
      // mute
      toggleMute();
      mPopup.dismiss();
    });
  }

  /**
   * 初始化界面的选择器
   */
  protected void initPickers() {
    // Called from onCreateView before the view model's values are read by the pickers, so onCreate
    // must already have run.
    initModeView();
    initTimePicker();
    initHeatPicker();
    initStrengthPicker();
  }
  
  /**
   * 初始化模式方式选择列表
   */
  protected void initModeView() {
    // Sets up the mode list with three offscreen items, scaling side items down to 85 percent, and
    // redraws item 5 whenever the device's student-mode flag changes.
    DLog.e(TAG, "1 initModeView");
    mModePicker.setOffscreenItems(3);
    ModeAdapter adapter = new ModeAdapter(getActivity().getApplicationContext());

    mModePicker.setAdapter(adapter);
    mModePicker.setSlideOnFling(true);
    mModePicker.setItemTransformer(
        new ScaleTransformer.Builder()
            .setMaxScale(1.00f)
            .setMinScale(0.85f)
            .build());

    // This can run before bindOnCreate, so the list is created here if needed and bindOnCreate
    // adds to it.
    if (mDisposables == null) {
      mDisposables = new ArrayList<>();
    }

    // refresh the student mode item
    mDisposables.add(
        BleDeviceTalk.getInstance(getActivity())
            .onIsStudentMode
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(isStudent -> adapter.notifyItemChanged(5))
    );
  }

  /**
   * Called when the device reports a mode different from the view model's; it stores the mode
   * without the touch flag and moves the list highlight and scroll position to it.
   */
  protected void bindModeView(MassageMode mode) {
    DLog.e(TAG, "2 bindModeView");
    // The ordinal is clamped to a valid list index; with 6 modes an ordinal of 8 becomes 5 and a
    // negative value becomes 0.
    final int modeIndex = Math.max(Math.min(mode.ordinal(), OperationViewModel.getModeCount()-1), 0);

    mViewModel.setMode(modeIndex, false);

    // The adapter is the ModeAdapter set in initModeView, so the cast holds after onCreateView.
    final ModeAdapter adapter = (ModeAdapter)mModePicker.getAdapter();

    adapter.setCurrentIndex(modeIndex);
    
    adapter.notifyDataSetChanged();
  
    DLog.e(TAG, String.format("sync mode index: %d, count: %d", modeIndex, adapter.getItemCount()));

    // Exceptions from scrolling are logged rather than passed on, so a failed scroll does not
    // break the sync subscription.
    try {

      if (adapter.getItemCount() > 0) {
        mModePicker.smoothScrollToPosition(modeIndex);
      }

    } catch (Exception e) {
      DLog.e(TAG, String.format("bindModeView error: %s", e.getMessage()));
    }
  }

  /**
   * 初始化时间选择器
   */
  private void initTimePicker() {
    // Copies the view model's time options into the wheel and selects the view model's current
    // time index.
    List<Integer> timeOptions = new ArrayList<>();
    
    for (int i = 0; i < OperationViewModel.TIME_OPTIONS.size(); i++) {
      timeOptions.add(OperationViewModel.TIME_OPTIONS.get(i));
    }
    mTimePicker.setData(timeOptions);
    customPicker(mTimePicker);

    // The wheel position is the time index; device reports use 1-based times and syncDevice
    // subtracts one to get this index.
    mTimePicker.setSelectedItemPosition(mViewModel.getTimeIndex());
    mTimePicker.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<Integer>() {
      @Override
      public void onItemSelected(WheelView<Integer> picker, Integer data, int position) {
        // Each user selection sends the new index along with the current touch flag.
        mViewModel.setTime(position, isTouched());
      }
    });
  }

  /**
   * 初始化温度选择器
   */
  private void initHeatPicker() {
    // The heat wheel shows string labels from resources; its item index is the heat index sent to
    // the view model.
    String[] values = getResources().getStringArray(R.array.heat_options);
    
    ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(getActivity(), values);
    adapter.setItemResource(R.layout.heat_picker_center);
    adapter.setItemTextResource(R.id.heat_item_text);
    mHeatPicker.setViewAdapter(adapter);

    mHeatPicker.addScrollingListener(new OnWheelScrollListener() {
      @Override
      public void onScrollingStarted(AbstractWheel wheel) {

      }

      @Override
      public void onScrollingFinished(AbstractWheel wheel) {
        // The heat is only sent once scrolling finishes, so intermediate items passed while
        // scrolling are not sent.
        DLog.e(TAG, "select heat index: " + wheel.getCurrentItem());
        mViewModel.setHeat(wheel.getCurrentItem(), isTouched());
      }
    });
  }

  /**
   * 初始化强度选择器
   */
  protected void initStrengthPicker() {
    // Copies the view model's strength options into the wheel and starts at the view model's
    // strength index.
    List<Integer> strengthOptions = new ArrayList<>();
    for (int i = 0; i < OperationViewModel.STRENGTH_OPTIONS.size(); i++) {
      strengthOptions.add(OperationViewModel.STRENGTH_OPTIONS.get(i));
    }

    mStrengthPicker.setData(strengthOptions);
    customPicker(mStrengthPicker);

    DLog.e(TAG, "strength start: " + mViewModel.getStrengthIndex());
    // The selection listener sends the final position to the view model, while the change listener
    // below only updates colours while the wheel moves.
    mStrengthPicker.setSelectedItemPosition(mViewModel.getStrengthIndex());
    mStrengthPicker.setOnItemSelectedListener((picker, data, position) -> {
      DLog.e(TAG, "onItemSelected select strength index: " + position + ", data: " + data);
      
      // The strength is sent with the touch flag, then the display is updated for the new
      // position.
      mViewModel.setStrength(position, isTouched());
      
      onStrengthUpdate(position);
    });

    // Only item changes are handled; the other callbacks are left empty.
    mStrengthPicker.setOnWheelChangedListener(new WheelView.OnWheelChangedListener() {
      @Override
      public void onWheelScrollStateChanged(int state) {

      }

      @Override
      public void onWheelScroll(int scrollOffsetY) {

      }

      @Override
      public void onWheelItemChanged(int oldPosition, int newPosition) {
       // Colours update on every item change during scrolling, before the final selection is made.
       updateStrengthDisplay(newPosition);
      }

      @Override
      public void onWheelSelected(int position) {

      }
    });
  }
  
  protected void onStrengthUpdate(int position) {
    updateStrengthDisplay(position);
  }
  
  /**
   * Turns the picker background red at positions from WARN_STRENGTH upward and sets the button and
   * selected-item text colours.
   */
  protected void updateStrengthDisplay(int position) {
    // With WARN_STRENGTH at 11, position 10 stays normal and positions 11 and above turn red.
    boolean warn = position >= WARN_STRENGTH;

    // A transparent filter removes the red tint when the position drops back below the limit.
    strengthPickerBgImg.setColorFilter(warn ? Color.RED : Color.TRANSPARENT);
    strengthAddButton.setTextColor(Color.WHITE);
    strengthMinusButton.setTextColor(Color.WHITE);
    mStrengthPicker.setSelectedItemTextColor(Color.WHITE);

  }
  
  /**
   * Applies the shared text size to a wheel picker.
   */
  private void customPicker(WheelView view) {
    view.setTextSize(24, true);
  }
  
  /**
   * Re-creates the device-sync subscriptions; it disposes any old ones first so repeated starts do
   * not stack duplicate listeners.
   */
  protected void bindOnStart() {
    unbindOnStart();

    if (mResetDisposables == null) {
      mResetDisposables = new ArrayList<>();
    }

    mResetDisposables.addAll(Arrays.asList(
    ));

    // The strength wheel is reset to the view model's index before device reports start moving it
    // again.
    mStrengthPicker.setSelectedItemPosition(mViewModel.getStrengthIndex());

    syncDevice();
  }
  
  /**
   * Disposes the sync subscriptions and clears the list; it does nothing if they were already
   * cleared.
   */
  protected void unbindOnStart() {
    if (mResetDisposables != null) {
      for (Disposable disposable : mResetDisposables) {
        disposable.dispose();
      }
      mResetDisposables = null;
    }
  }
  
  /**
   * Wires the four heat buttons as a single-choice group whose position is the heat index, with
   * the first button selected at start.
   */
  void initHeatButtons(View view) {

    List<View> buttons = Arrays.asList(
        view.findViewById(R.id.heat_btn_0),
        view.findViewById(R.id.heat_btn_1),
        view.findViewById(R.id.heat_btn_2),
        view.findViewById(R.id.heat_btn_3)
    );
    
    for(int i = 0; i < buttons.size(); ++i) {
      final View btn = buttons.get(i);
      int heatIndex = i;
      
      btn.setOnClickListener(v -> {

        // Taps are ignored while the device reports no skin contact, leaving the selection
        // unchanged.
        if(!isTouched()) {
          return;
        }

        // The tapped button is selected and every other button cleared, so exactly one stays
        // selected.
        btn.setSelected(true);
        
        for(View b : buttons) {
          if(b != btn) {
            b.setSelected(false);
          }
        }
        
        mViewModel.setHeat(heatIndex);
      });
    }

    // The first button starts selected until a device report moves it in syncHeatButton.
    buttons.get(0).setSelected(true);
  }
  
  /**
   * Selects the heat button whose position equals the reported heat index and clears the others;
   * the buttons are looked up through the activity.
   */
  void syncHeatButton(int heatIndex) {

    List<View> buttons = Arrays.asList(
        getActivity().findViewById(R.id.heat_btn_0),
        getActivity().findViewById(R.id.heat_btn_1),
        getActivity().findViewById(R.id.heat_btn_2),
        getActivity().findViewById(R.id.heat_btn_3)
    );
    
    DLog.e(TAG, "heat: " + heatIndex);

    for(int i = 0; i < buttons.size(); ++i) {
      final View btn = buttons.get(i);

      btn.setSelected(heatIndex == i);
    }
  }
  
  /**
   * Subscribes to the device's info reports and pushes each changed field into the controls and
   * view model; all subscriptions go into mResetDisposables, so bindOnStart must create that list
   * first.
   */
  private void syncDevice() {
    // device info
    final Observable<DeviceInfo> device = mTalk.onDeviceInfo
        .filter(Optional::isNonempty)
        .map(Optional::get);

    // Each field is skipped when the view model already has that value or while a change of that
    // field started from this app is still in progress, so a report that arrives mid-change does
    // not move the control back.
    mResetDisposables.addAll(Arrays.asList(
        // heat
        device
            .map(DeviceInfo::getHeat)

            .filter(heat -> mViewModel.getHeat() != heat && !mViewModel.onSettingHeat.getValue())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(heat -> {
              DLog.e(TAG, String.format("sync heat: %d", heat.ordinal()));

              // Both the heat wheel and the heat buttons are moved, so both controls show the
              // reported heat.
              mHeatPicker.setCurrentItem(heat.ordinal());
              mViewModel.setHeat(heat, false);
              
              syncHeatButton(heat.ordinal());
            }),

        // mode
        device
            .map(DeviceInfo::getMode)
            .filter(mode -> mViewModel.getMode() != mode
                && !mViewModel.onSettingMode.getValue()
                && mode != MassageMode.STOP
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::bindModeView),

        // start and stop
        device
            .filter(DeviceInfo::hasRunningStatus)
            .map(DeviceInfo::isRunning)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(startState -> {
              // The start button only follows reports that include a running status; reports
              // without one leave it unchanged.
              mStartButton.setSelected(startState);
            }),

        // strength

        device
            .map(DeviceInfo::getStrength)
            .filter(strength -> mViewModel.getStrength() != strength
                && !mViewModel.onSettingStrength.getValue())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(strength -> {
              // The device strength is used as the wheel position directly.
              DLog.e(TAG, String.format("sync strength: %d", strength));

              // The wheel is moved first, then the view model is updated without the touch flag.
              mStrengthPicker.setSelectedItemPosition(strength, true, false);
              mViewModel.setStrength(strength, false);
            }),

        // lock toggle
        device
            .map(DeviceInfo::isLockMode)
            .filter(isLock -> (mViewModel.isLock() != isLock) && !mTalk.onSettingLock.getValue())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(isLock -> {
              // The view model is told to match the device's lock state; the lock mask itself
              // follows the device link's onLockChanged stream.
              mViewModel.setLock(isLock, false)
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(ok -> DLog.e(TAG, String.format("sync lock: %b", isLock)),
                      e -> DLog.e(TAG, String.format("sync lock error: %s", e.getMessage())));
            }),

        // time
        device
            .map(DeviceInfo::getTime)
            .filter(time -> (mViewModel.getTimeIndex() + 1) != time
              && !mTalk.onSettingTime.getValue())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(time -> {
              // Device time is 1-based and the wheel index 0-based: a reported time of 3 selects
              // position 2, and the filter compares time with index plus one.
              DLog.e(TAG, String.format("sync time: %d", time));
              
              mTimePicker.setSelectedItemPosition(time - 1, true, false);
              mViewModel.setTime(time - 1, false);
            }),

        device
            .map(DeviceInfo::isOnTouch)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(isOnTouch -> {
              // A toast shows only on the change to touched, and a snack that stays until hidden
              // shows only on the change to untouched; repeated reports with the same state show
              // nothing.
              if(isOnTouch && !mIsTouched) {
                UI.hideSnack();
                UI.toast(getActivity(), R.string.touch_msg);
              } else if(!isOnTouch && mIsTouched) {
                // Integer.MAX_VALUE keeps the snack up until hideSnack is called on the next touch
                // or on disconnect.
                UI.snack(getActivity().findViewById(R.id.root), R.string.untouch_msg,
                    Integer.MAX_VALUE);
              }
              
              mIsTouched = isOnTouch;
            })

    ));
  }

  /**
   * Shows the disconnect error in the popup's bottom text in the error colour; mPopup is non-null
   * because this is only subscribed in bindOnCreate.
   */
  private void disconnectError(BluetoothDevice device) {
    TextView bottom = mPopup.getContentView().findViewById(R.id.pop_bottom_text);

    bottom.setText(R.string.disconnect_error_msg);
    bottom.setTextColor(getResources().getColor(R.color.popupBottomTextError));
  }

  /**
   * Updates the popup's status text; on connect it sends the stored mute setting and then the
   * phone's language, and on disconnect it hides any untouched snack.
   */
  private void connectionChanged(boolean isConnected) {
    TextView bottom = mPopup.getContentView().findViewById(R.id.pop_bottom_text);
    
    bottom.setText(isConnected ? R.string.already_connected : R.string.disconnect_msg);
    bottom.setTextColor(getResources().getColor(R.color.popupBottomTextNormal));

    if(isConnected) {

      // Mute is sent first and the language only after it succeeds; errors from either are
      // ignored.
      mViewModel.setMute(AppUtil.getMute(getActivity()))
          .flatMap(b -> {
              Locale locale= getResources().getConfiguration().locale;
              String language = locale.getLanguage();
              // A locale whose language code starts with "zh" sends 0; any other language sends 1.
              boolean isChinese = language.toUpperCase().startsWith("zh".toUpperCase());

              return mTalk.syncLanguage(isChinese ? 0 : 1);
          })
          .subscribe(b -> {
          }, e -> {
          });
      
    } else {
      UI.hideSnack();
    }
  }

  /**
   * Manual reconnect: it needs location to be enabled, pauses auto-reconnect while it runs, shows
   * progress, and resumes auto-reconnect on success, failure or error.
   */
  private void startReconnect() {
    // Without the location conditions it shows an alert and does not start scanning.
    if(!Features.isLocationSatisfied(getActivity())) {
      UI.alert(getActivity(), R.string.need_location_title, R.string.need_location_msg);
      return;
    }
    
    stopAutoReconnect();
    
    showHud(R.string.scanning_device);
    
    // The first found-device event only changes the progress label; this subscription is disposed
    // once the reconnect finishes.
    Disposable disposable = mViewModel.onFoundDevice
        .take(1)
        .subscribe(found -> {
          showHud(R.string.found_device_and_connect);
        });
    
    // Only the first reconnect result is used; an empty result means no device was connected.
    mViewModel.reconnect()
        .take(1)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ok -> {
          disposable.dispose();
          hideHud();
    
          // Both branches restart the disconnect listener, so auto-reconnect resumes whatever the
          // outcome.
          if(ok.isEmpty()) {
            UI.toast(getActivity(), R.string.fail_to_connect);
            
            startListenDisconnection();
          } else {
            UI.toast(getActivity(), R.string.already_connected);
    
            startListenDisconnection();
          }
        }, e -> {
          disposable.dispose();
          hideHud();
      
          UI.toast(getActivity(), R.string.fail_to_connect);
          
          startListenDisconnection();
        });
  }
  
  /**
   * The mute button's selected state holds the mute flag; it flips it, changes the label, saves it
   * through AppUtil and sends it to the device, logging any send error.
   */
  private void toggleMute() {
    Button muteButton = mPopup.getContentView().findViewById(R.id.mute_button);
    boolean mute = !muteButton.isSelected();

    muteButton.setSelected(mute);

    muteButton.setText(mute ? R.string.mute : R.string.sound);

    // The setting is saved before sending, so connectionChanged sends the new value again on the
    // next connection even if this send fails.
    AppUtil.setMute(getActivity(), mute);
    
    mViewModel.setMute(mute)
        .subscribe(ok -> {}, e -> DLog.e(TAG, String.format("set mute error: %s", e.getMessage())));
  }
  
  /**
   * Reuses a visible progress dialog by changing its label, and creates one only when none is
   * shown.
   */
  private void showHud(int resId) {
    if(mHud == null) {
      mHud = UI.showProgressHud(getActivity(), resId);
    } else {
      mHud.setLabel(getResources().getString(resId));
    }
  }
  
  /**
   * Clearing the field after dismissing makes the next showHud create a new dialog.
   */
  private void hideHud() {
    if(mHud != null) {
      mHud.dismiss();
      mHud = null;
    }
  }

  /**
   * Device-sync subscriptions exist only while the fragment is started.
   */
  @Override
  public void onStart() {
    super.onStart();
    bindOnStart();
  }

  /**
   * Sync stops here so that device reports are not applied to the screen while it is hidden.
   */
  @Override
  public void onStop() {
    super.onStop();

    unbindOnStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * Disposes the long-lived subscriptions and the reconnect listener.
   */
  @Override
  public void onDestroy() {
    DLog.e(TAG, "operation destroyed");
    super.onDestroy();

    unbindOnCreate();
  }

  /**
   * Subclasses can return a different layout, which must contain every view bound in this class.
   */
  protected int getLayoutResId() {
    return R.layout.fragment_operation;
  }

  /**
   * One item in the mode list; its image shows the on or off artwork for its mode.
   */
  class ModeHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "ModeHolder";
    @BindView(R.id.mode_image)
    ImageView mModeImage;

    private int mIndex;
    private Context mContext;
    private boolean mSelected = false;
    
    public ModeHolder(LayoutInflater inflater, ViewGroup parent) {
      super(inflater.inflate(R.layout.list_item_mode, parent, false));
      ButterKnife.bind(this, itemView);

      mContext = inflater.getContext();
    }
    
    public void setIndex(int index, boolean selected) {
      mIndex = index;

      setSelected(selected);
    }

    public boolean isSelected() {
      return mSelected;
    }

    /**
     * Chooses the image from the adapter position and selected state; at index 5 it uses the
     * student artwork instead when the device reports student mode.
     */
    public void setSelected(boolean selected) {
      mSelected = selected;

      // getAdapterPosition picks the normal mode image, while the student check below uses the
      // index set by setIndex.
      int image = OperationViewModel.getModeImage(mContext, selected, getAdapterPosition());
    
      // index 5 is the student mode
      if(mIndex == 5 && BleDeviceTalk.getInstance(mContext).onIsStudentMode.getValue()) {
        // This check is why initModeView redraws item 5 when the student flag changes.
        image = mSelected ? R.drawable.mode_student_on : R.drawable.mode_student_off;
      }

      mModeImage.setImageBitmap(UI.readBitmap(mContext, image));
    }

  }

  /**
   * Supplies the mode list and tracks which index is highlighted; one index is highlighted at a
   * time, starting at 0.
   */
  class ModeAdapter extends RecyclerView.Adapter<ModeHolder> {
    public static final String TAG = "ModeAdapter";

    private Context mContext;
    private int mCurrentIndex = 0;
    
    public ModeAdapter(Context context) {
      mContext = context;
    }
    
    /**
     * All items share one layout, inflated with the context given to the adapter.
     */
    @Override
    public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ModeHolder(LayoutInflater.from(mContext), parent);
    }

    @Override
    public void onBindViewHolder(ModeHolder holder, int position) {
      // The item whose position matches mCurrentIndex is drawn selected and all others unselected.
      holder.setIndex(position, position == mCurrentIndex);
      // A tap highlights the item, redraws the list and publishes the position as "SELECT_MODE";
      // the fragment's subscriber then sends the mode and scrolls to it.
      holder.itemView.setOnClickListener(v -> {
        setCurrentIndex(position);
        notifyDataSetChanged();
        RxPublisher.getInstance().publish("SELECT_MODE", position);
      });
    }

    /**
     * Item count is the number of mode options in OperationViewModel.
     */
    @Override
    public int getItemCount() {
      return OperationViewModel.MODE_OPTIONS.size();
    }

    public int getCurrentIndex() {
      return mCurrentIndex;
    }

    /**
     * Only stores the index; callers must notify the adapter to redraw the highlight.
     */
    public void setCurrentIndex(int currentIndex) {
      mCurrentIndex = currentIndex;
    }
  }
}
