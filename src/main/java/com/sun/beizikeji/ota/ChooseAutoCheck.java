/*
 * Settings screen that loads update, download and notification preferences from AppConfig into two
 * spinners and several switches, and writes each change back as soon as the user makes it. A popup
 * menu offers reboot targets. In system mode (OTAConfig ODM info equal to "systemApp"), normal and
 * recovery reboots go through PowerManager.reboot; otherwise shell commands run through RootTool
 * on a worker thread. Both paths show a progress dialog and wait 1300 ms on the shared handler
 * before acting. Worker results come back as handler messages that dismiss the dialog and show a
 * tip or toast, and onDestroy drops pending handler work before the screen goes away.
 */
package com.sun.beizikeji.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lanlera.liulei.util.MyTool;
import com.lanlera.liulei.util.RootTool;
import com.lanlera.liulei.util.Sd;
import com.jaydenxiao.guider.HighLightGuideView;
import com.leon.filepicker.activity.Consant;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.suke.widget.SwitchButton;
import com.sun.ota.configs.AppConfig;
import com.sun.ota.configs.OTAConfig;

import java.util.List;

/**
 * One activity serves as the listener for every control on the screen, and each callback
 * dispatches on the id of the view that fired it.
 */
public class ChooseAutoCheck extends Activity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener,
		SwitchButton.OnCheckedChangeListener, View.OnLongClickListener {

	private LinearLayout mback;
	private Spinner mUpdateInterval, download_thread_count_spinner;
	/**
	 * Shared by every progress path: created in showSweetAlertDialog, recoloured by colorTimer,
	 * and dismissed by the handler, showTipDialog, the reboot failure path and onDestroy.
	 */
	private SweetAlertDialog pDialog;
	private CountDownTimer colorTimer;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs there even when the message comes from execCommandThread. Message codes:
	 * 1 means RootTool reported 1 (no root), 2 means any failure, and 3 means the command returned
	 * 0.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				showTipDialog(getString(R.string.no_root));
				break;
			case 2:
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				showTipDialog(getString(R.string.do_fail));
				break;
			// Unlike codes 1 and 2, the success path is wrapped in try so that a dismiss or toast
			// on a closing screen only logs the error.
			case 3:
				try {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					MyTool.ToastTip(ChooseAutoCheck.this, R.string.do_ok);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	private ImageView sun_reboot_more_img;
	private PopupMenu popupMenu;
	/**
	 * Set once at the end of onCreate, and read by the popup menu to choose between PowerManager
	 * and shell reboots.
	 */
	private boolean isSystemMode;

	/**
	 * The interval spinner stores the integer parsed from the interval_values string at the
	 * selected position (for example, an entry "12" at position 2 stores 12), not the position
	 * itself.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		int parentId = parent.getId();
		if (parentId == R.id.update_interval) {
			AppConfig.persistUpdateIntervalIndex(
					Integer.valueOf(getResources().getStringArray(
							R.array.interval_values)[position]), this);
		} else if (parentId == R.id.download_thread_count_title) {
			// The stored thread count is the array value. On load, indexOf maps it back to its
			// position.
			AppConfig.persistDownloadThreadCount(getResources().getIntArray(
					R.array.download_thread_count_values)[position], this);
		}

	}

	/**
	 * With nothing selected, nothing is stored and the previous value stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private SwitchButton auto_download, auto_install, show_nofi_pro,
			play_nof_sound, auto_login, is_open_official_upgrade,
			is_smart_set_sizp_permiss;

	/**
	 * Views must be found before updateIntervalSummary, which reads them. The listeners are
	 * attached afterwards, so the initial setChecked and setSelection calls happen while none of
	 * this activity's listeners is registered on those controls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_auto_check);
		mback = (LinearLayout) findViewById(R.id.auto_set_bank);
		mback.setOnClickListener(this);

		mUpdateInterval = (Spinner) findViewById(R.id.update_interval);
		auto_download = (SwitchButton) findViewById(R.id.auto_download);
		auto_install = (SwitchButton) findViewById(R.id.auto_install);
		show_nofi_pro = (SwitchButton) findViewById(R.id.show_nofi_pro);
		play_nof_sound = (SwitchButton) findViewById(R.id.play_nof_sound);
		auto_login = (SwitchButton) findViewById(R.id.auto_login);
		is_open_official_upgrade = (SwitchButton) findViewById(R.id.is_open_official_upgrade);
		is_open_official_upgrade_text = (TextView) findViewById(R.id.is_open_official_upgrade_text);
		download_thread_count_spinner = (Spinner) findViewById(R.id.download_thread_count_title);
		is_smart_set_sizp_permiss = (SwitchButton) findViewById(R.id.is_smart_set_sizp_permiss);
		updateIntervalSummary();
		if (mUpdateInterval != null) {
			mUpdateInterval.setOnItemSelectedListener(this);
		}
		auto_download.setOnCheckedChangeListener(this);
		auto_install.setOnCheckedChangeListener(this);
		show_nofi_pro.setOnCheckedChangeListener(this);
		play_nof_sound.setOnCheckedChangeListener(this);
		auto_login.setOnCheckedChangeListener(this);
		is_open_official_upgrade.setOnCheckedChangeListener(this);
		is_open_official_upgrade_text.setOnLongClickListener(this);
		download_thread_count_spinner.setOnItemSelectedListener(this);
		is_smart_set_sizp_permiss.setOnCheckedChangeListener(this);

		// Any ODM info other than exactly "systemApp", including null, leaves the screen in
		// shell-command mode.
		isSystemMode = "systemApp".equals(OTAConfig.getInstance(this)
				.getOtaOdmInfo());
	}

	/**
	 * The back layout closes the screen, and the more icon opens the popup anchored to the
	 * surrounding layout rather than to the icon.
	 */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_set_bank:
                finish();
                break;
            case R.id.sun_reboot_more_img:
                showPopupMenu(findViewById(R.id.sun_reboot_more_layout));
                break;
            default:
                break;
        }
	}

	/**
	 * Fills every control from AppConfig and also wires the more icon's click. The thread count is
	 * stored as a value, so it is mapped back to a spinner position through indexOf, and a value
	 * missing from the array selects position 0.
	 */
	private void updateIntervalSummary() {

		sun_reboot_more_img = (ImageView) findViewById(R.id.sun_reboot_more_img);
		sun_reboot_more_img.setOnClickListener(this);
		if (mUpdateInterval != null) {
			mUpdateInterval.setSelection(AppConfig.getUpdateIntervalIndex(this));
		}
		auto_download.setChecked(AppConfig.getIsOpenAutoDownload(this));
		auto_install.setChecked(AppConfig.getIsOpenAutoInstall(this));
		show_nofi_pro.setChecked(AppConfig.getIsShowNofPro(this));
		play_nof_sound.setChecked(AppConfig.getIsNofSound(this));
		auto_login.setChecked(AppConfig.getIsAutoLogin(this));
		is_open_official_upgrade.setChecked(AppConfig.getIsOpenOfficialUpgrade(this));
		int[] threadValueArray = getResources().getIntArray(
				R.array.download_thread_count_values);
		download_thread_count_spinner.setSelection(indexOf(threadValueArray,
				AppConfig.getDownloadThreadCount(this)));
		is_smart_set_sizp_permiss.setChecked(AppConfig.getIsSmartSetSzip(this));
	}

	// Index of target in numbers, or 0 when it is not present.
	public int indexOf(int[] numbers, int target) {
		int index = 0;

		// Linear scan that returns the first match. For example, with numbers {1, 2, 4}, a target
		// of 4 gives 2, while a target of 3 falls through and gives 0.
		for (int i = 0; i < numbers.length; i++) {
			if (target == numbers[i]) {
				index = i;
				return index;
			}
		}
		return index;
	}

	/**
	 * Each call builds a new dialog and a new timer and overwrites both fields. The dialog is
	 * cancelable, so the user can close it while the command is still pending.
	 */
	public void showSweetAlertDialog() {
		try {
			pDialog = new SweetAlertDialog(this,
					SweetAlertDialog.PROGRESS_TYPE).setTitleText(getString(R.string.doing));

			pDialog.setCancelable(true);
			pDialog.show();
			// For 286 s the progress bar color changes once per second. The timer keeps running
			// after the dialog is dismissed and is cancelled when the screen is destroyed.
			colorTimer = new CountDownTimer(286000, 1000) {
				// The tick reads the pDialog field at the time it fires, so it colours whichever
				// dialog the field currently holds.
				public void onTick(long millisUntilFinished) {
					pDialog.getProgressHelper().setBarColor(
							Sd.randomColor.randomColor());
				}

				public void onFinish() {
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses any running progress dialog before showing the message through
	 * MyTool.showAltDialog, and logs any failure instead of throwing.
	 */
	public void showTipDialog(String str) {
		try {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			MyTool.showAltDialog(this, 2, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one root command off the main thread and reports the result as a message. A return of 1
	 * becomes code 1, 0 becomes code 3, any other value becomes code 2, and an exception also
	 * becomes code 2.
	 */
	private final class execCommandThread extends Thread {
		/**
		 * Assigned by doAdbCommand after construction and before start, and read only inside run.
		 */
		private String command;
		// Taken when the thread is made, since onDestroy sets the screen's handler to null while
		// the command may still be running; a result arriving after that finds the screen finishing.
		private final Handler handler = ChooseAutoCheck.this.handler;

		@Override
		public void run() {
			try {
				int rootEnd = RootTool.rootCommand(command);
				if (1 == rootEnd) {
					android.os.Message msg = new android.os.Message();
					msg.what = 1;
                    handler.sendMessage(msg);
                } else if (rootEnd == 0) {
                    android.os.Message msg = new android.os.Message();
					msg.what = 3;
                    handler.sendMessage(msg);
                } else {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * A null command does nothing. The thread is started from a runnable posted on the handler
     * after 1300 ms, so the progress dialog appears first, and closing the screen within that
     * delay removes the runnable in onDestroy before any command runs.
     */
    public synchronized void doAdbCommand(final String command) {
        if (command != null) {
            try {
                showSweetAlertDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        execCommandThread execCommandThread = new execCommandThread();
                        execCommandThread.command = command;
						execCommandThread.start();
					}
				}, 1300);

            } catch (Exception e) {
                e.printStackTrace();
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Unlike doAdbCommand, the reboot call itself runs on the handler's thread after the 1300 ms
     * delay. An empty string requests a normal reboot and "recovery" requests recovery. If the
     * call throws, the dialog is dismissed and code 2 reports the failure.
     */
    public synchronized void doSystemRebootCommand(final String command) {
        if (command != null) {
            try {
                showSweetAlertDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            pm.reboot(command);
                        } catch (Exception e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            android.os.Message msg = new android.os.Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                    }
                }, 1300);

            } catch (Exception e) {
                e.printStackTrace();
                android.os.Message msg = new android.os.Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The menu and its click listener are built on first use and then reused, so later calls only
     * show the existing menu. Any error during building or showing ends in a program_error toast.
     */
    private void showPopupMenu(View view) {
		try {
			if (null == popupMenu) {
				// The local variable shadows the field and is copied into it at once, so the null
				// check above is skipped on later calls.
				PopupMenu popupMenu = new PopupMenu(this, view);
				this.popupMenu = popupMenu;
				popupMenu.getMenuInflater().inflate(R.menu.about_more_menu,
						popupMenu.getMenu());
				popupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {

									// In system mode a normal reboot passes an empty reason to
									// PowerManager; otherwise it runs the "reboot" shell command.
									case R.id.action_reboot:
										if (isSystemMode) {
											doSystemRebootCommand("");
										} else {
											doAdbCommand("reboot");
										}
										break;
									// Opens a single-choice picker limited to .img files. Its
									// result comes back through onActivityResult under the same
									// request code.
									case R.id.action_brush_recovery:
										new LFilePicker()
												.withActivity(ChooseAutoCheck.this)
												.withRequestCode(
														Consant.REQUESTCODE_FROM_ACTIVITY)
												.withTitle(
														String.format(
																getString(R.string.choose_file),
																".img"))
												.withMutilyMode(false)
												.withFileFilter(
														new String[] { ".img" })
												.withIconStyle(1)
												.start();
										break;
									case R.id.action_reboot_recovery:
										if (isSystemMode) {
											doSystemRebootCommand("recovery");
										} else {
											doAdbCommand("reboot recovery");
										}
										break;
									// Bootloader and edl reboots always use the root shell,
									// whatever isSystemMode says.
									case R.id.action_reboot_bootloader:
										doAdbCommand("reboot bootloader");
										break;
									case R.id.action_reboot_9008:
										doAdbCommand("reboot edl");
										break;
								}
								return true;
							}
						});
			}
			if (popupMenu != null) {
				popupMenu.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyTool.ToastTip(this, R.string.program_error);
		}
	}

    /**
     * Acts only on RESULT_OK with the picker's request code. When the returned list is non-empty,
     * it shows the number of chosen files in a toast 260 ms later through the handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == Consant.REQUESTCODE_FROM_ACTIVITY) {
			List<String> list = data.getStringArrayListExtra(Sd.CHOOSE_FILE_RESULT_INFO);
			if (null != list && list.size() > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MyTool.ToastTip(ChooseAutoCheck.this, String.valueOf(list.size()));
					}
				}, 260);

			}
		}
	}

	private TextView is_open_official_upgrade_text;

	/**
	 * Each switch writes its own AppConfig key straight away, except the official-upgrade switch,
	 * whose "on" state is stored only after confirmation.
	 */
	@Override
	public void onCheckedChanged(SwitchButton view, boolean isChecked) {

		switch (view.getId()) {
		case R.id.auto_download:
			AppConfig.persistAutoDownload(isChecked, this);
			break;
		case R.id.auto_install:
			AppConfig.persistAutoInstall(isChecked, this);
			break;
		case R.id.show_nofi_pro:
			AppConfig.persistShowNofPro(isChecked, this);
			if (isChecked) {
				// Turning this on shows a toast from the set_need_reboot_app string, and turning
				// it off only stores the value.
				MyTool.ToastTip(this, R.string.set_need_reboot_app);
			}
			break;
		case R.id.play_nof_sound:
			AppConfig.persistNofSound(isChecked, this);
			break;
		case R.id.auto_login:
			AppConfig.persAutoLogin(isChecked, this);
			break;
		// Turning the switch on stores nothing at once; true is written only from the positive
		// button. Cancel only moves the switch back to off and writes nothing itself.
		case R.id.is_open_official_upgrade:
			if (isChecked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.tip);
				builder.setMessage(R.string.open_official_upgrade_tip);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppConfig.persistIsOpenOfficialUpgrade(true,
										ChooseAutoCheck.this);
								// After confirmation, a guide highlights the label whose long
								// press opens the IMEI editor. Any error while building or showing
								// the guide is only logged.
								try {
									HighLightGuideView guide = HighLightGuideView
											.builder(ChooseAutoCheck.this)
											.addHighLightGuidView(
													is_open_official_upgrade_text,
													R.drawable.cus_imei_tip)
											.setHighLightStyle(2);
									guide.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								is_open_official_upgrade.setChecked(false);
							}
						});
				builder.create().show();

            } else {
                AppConfig.persistIsOpenOfficialUpgrade(isChecked, this);
            }

            break;
        case R.id.is_smart_set_sizp_permiss:
            AppConfig.persSmartSetSzip(isChecked, this);
            break;
        default:
            break;
        }

	}

	/**
	 * A long press on the official-upgrade label opens a numeric editor prefilled with the stored
	 * custom IMEI. OK stores the typed text, even when it is empty, and clears the static
	 * MyTool.QUERY_OFFICIAL_OTA_URL. Returning false reports the long click as not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == is_open_official_upgrade_text.getId()) {
			final EditText imeiInput = new EditText(ChooseAutoCheck.this);
			String customImei = AppConfig.getCustomizeIMEI(this);
			imeiInput.setText(customImei);
			imeiInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The cursor moves to the end of the prefilled text only when a stored value exists,
			// since the length needs a non-null string.
			if (customImei != null) {
				imeiInput.setSelection(customImei.length());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ChooseAutoCheck.this);
			builder.setTitle(R.string.input_imei).setIcon(R.drawable.ic_launcher)
					.setView(imeiInput).setMessage(R.string.input_imei_tip)
					.setNegativeButton(R.string.cacal, null);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppConfig.persistCustomizeIMEI(imeiInput
									.getText().toString(), ChooseAutoCheck.this);
							MyTool.QUERY_OFFICIAL_OTA_URL = null;
						}
					});

			builder.show();
		}
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		try {
			// Pending delayed commands and messages are dropped first, so a queued root command or
			// reboot does not run after the screen closes. The handler is then set to null, and the
			// progress dialog's color timer stops.
			handler.removeCallbacksAndMessages(null);
			handler = null;
			if (colorTimer != null) {
				colorTimer.cancel();
			}
			// The dialog reference is cleared only when the dialog was still showing.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
			// Swaps in an empty layout before the activity is torn down. releaseInstance exists
			// only from API 21, so it runs only on versions above KITKAT_WATCH.
			setContentView(R.layout.empty_view);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				releaseInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// super.onDestroy runs outside the try block, so it is still reached when any cleanup step
		// throws.
		super.onDestroy();
	}

}
