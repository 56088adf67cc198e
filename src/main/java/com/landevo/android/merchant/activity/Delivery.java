/*
 * Runs the merchant's main screen: a three-page ViewPager of order fragments under a tab row, a
 * side drawer of account links, and an auto-order switch with a pending-count badge. Work that may
 * block runs on new threads, which call MainApplication's controllers and send result Messages to
 * fragmentActivityHandler; handle switches on msg.what to update views or pass the message to a
 * fragment in mFragments. onStart loads merchantId and accessToken from the local database and
 * fetches the merchant profile into MainApplication's static fields. The 340235 reply then sets
 * the login flag, the status text and the auto-order state, while onResume rechecks profile
 * completeness and today's cancelled orders each time the screen returns.
 */
package com.landevo.android.merchant.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.order.AutoOrderReminder;
import com.landevo.android.merchant.activity.personal.Bill;
import com.landevo.android.merchant.activity.personal.HistoryOrder;
import com.landevo.android.merchant.activity.personal.PersonalAccount;
import com.landevo.android.merchant.activity.personal.PersonalInfo;
import com.landevo.android.merchant.activity.personal.Setting;
import com.landevo.android.merchant.activity.registration.CompleteInfo;
import com.landevo.android.merchant.adapter.FragmentAdapter;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.data.constant.ResultValue;
import com.landevo.android.merchant.dialog.CompleteInfoDialog;
import com.landevo.android.merchant.dialog.ResubmitOrderReminder;
import com.landevo.android.merchant.fragments.DeliveryFragment;
import com.landevo.android.merchant.fragments.DistributionFragment;
import com.landevo.android.merchant.fragments.FinishedFragment;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.database.Sqlite;
import com.landevo.android.merchant.tool.handler.FragmentActivityHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Merchant接单发单界面
 * 
 */
public class Delivery extends AbstractFragmentActivity implements
		View.OnClickListener, DistributionFragment.OnFragmentInteractionListener,
		DeliveryFragment.OnFragmentInteractionListener,
		FinishedFragment.OnFragmentInteractionListener {

	// 提示补全资料的对话框
	CompleteInfoDialog confirmDialog;

	// 底部导航栏占位
	View botoomView;

	/**
	 * Set to true in onResume and false in onPause; being static, it can be read without a
	 * reference to the activity.
	 */
	public static boolean isForeground = false;

	/**
	 * Opening the drawer makes the tabs and the menu button unclickable through setMyClickable,
	 * and any click handled by onClick closes it.
	 */
	DrawerLayout drawerLayout;

	/**
	 * Shown when the auto-order box is toggled and hidden again by either the success or the
	 * failure reply in handle.
	 */
	GifImageView indicatorView;

	FragmentManager fragmentManager;

	// 本地数据库（保存商户登录信息）
	private Sqlite dbHelper = new Sqlite(this);

	// 消息处理器
	public FragmentActivityHandler fragmentActivityHandler = new FragmentActivityHandler(
			this);

	// 三个页面切换所需的fragment
	private FragmentAdapter mFragmentAdapter;

	/**
	 * Index 0 holds DistributionFragment, 1 DeliveryFragment and 2 FinishedFragment. handle and
	 * onActivityResult cast by index, and onClick and changeTextColor use the same indexes as page
	 * positions, so all of these must keep this order.
	 */
	private Fragment[] mFragments;

	// 双击退出程序的变量
	private long exitTime = 0;

	/**
	 * Set from wetherCompleteInfo when the 340235 message arrives, and reset by clearInfo.
	 */
	TextView status;

	TextView name;

	// title（fragment切换的显示）
	View distribution, deliveryOrder, finishedOrder;

	/**
	 * changeTextColor keeps exactly one of these underlines visible, the one under the selected
	 * page.
	 */
	View distributionLine, deliveryOrderLine, finishedOrderLine;

	/**
	 * The selected page's label is drawn at 16sp and the other two at 14sp.
	 */
	TextView distributionWord, deliveryOrderWord, finishedOrderWord;

	// 左侧滑出页面
	View slidingProfile;

	View setting;

	// 左上角的菜单条
	View menu;

	/**
	 * Assigned in onCreate, so getInstance returns null until the first onCreate and afterwards
	 * the most recently created instance.
	 */
	private static Delivery mInstance = null;

	public static Delivery getInstance() {
		return mInstance;
	}

	/**
	 * Finds every view and wires its listener before the pager and the auto-order box are set up;
	 * changeStatusOfAutoOrder runs last and finds its own views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages' fragments are made anew below, so saved ones are not restored beside them.
		super.onCreate(null);
		setContentView(R.layout.activity_delivery);
		showStatusBar();
		// The header is sized to the status bar height; the cast assumes the header's parent is a
		// LinearLayout.
		RelativeLayout head_layout = (RelativeLayout) findViewById(R.id.head_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head_layout
				.getLayoutParams();
		params.height = getStatusBarHeight();
		head_layout.setLayoutParams(params);
		mInstance = this;

		// 设置信息
		status = (TextView) findViewById(R.id.status);
		indicatorView = (GifImageView) findViewById(R.id.indicator);

		autoOrder = findViewById(R.id.autoOrder);

		autoOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Delivery.this, AutoOrderReminder.class);
				startActivity(intent);
				// AutoOrderReminder is always started, and when wetherCompleteInfo is 5 or 1 (the
				// codes onStart sets for RJCT and REGD) CompleteInfo is started after it and so
				// opens on top.
				if(MainApplication.wetherCompleteInfo == 5 || MainApplication.wetherCompleteInfo == 1) {
					intent = new Intent(Delivery.this, CompleteInfo.class);
					startActivity(intent);
				}
			}

		});
		
		botoomView = findViewById(R.id.bottomView);
		redCircle = findViewById(R.id.redCircle);
		numOfAutoOrder = (TextView) findViewById(R.id.numOfAutoOrder);
		numOfAutoOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Delivery.this,
						AutoOrderReminder.class);
				// With CLEAR_TOP, if AutoOrderReminder is already in the task, the activities
				// above it are cleared instead of another copy being stacked.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		});
		// The bottom spacer is shown only when a navigation bar is showing and the device has no
		// physical keys; in every other case it is GONE.
		if(!isNavigationBarShow()) {
			botoomView.setVisibility(View.GONE);
		} else {
			if(checkDeviceHasPhysicKey(this)) {
				botoomView.setVisibility(View.GONE);
			} else {
				botoomView.setVisibility(View.VISIBLE);
			}
		}

		name = (TextView) findViewById(R.id.name);

		// The dialog gets the handler, and a fresh LayoutParams replaces its window attributes,
		// placing it at x 0 and 487dp down, converted to pixels by Tools.dp2px.
		confirmDialog = new CompleteInfoDialog(Delivery.this, "", fragmentActivityHandler);
		Window window = confirmDialog.getWindow();
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.x = 0;// 新位置X坐标
		lp.y = Tools.dp2px(this, 487); // 新位置Y坐标
		window.setAttributes(lp);
		setting = findViewById(R.id.setting);
		setting.setOnClickListener(Delivery.this);

		// fragment的title
		distribution = findViewById(R.id.distribution);
		distributionLine = findViewById(R.id.distributionLine);
		distributionWord = (TextView) findViewById(R.id.distributionWord);

		deliveryOrder = findViewById(R.id.deliveryOrder);
		deliveryOrderLine = findViewById(R.id.deliveryOrderLine);
		deliveryOrderWord = (TextView) findViewById(R.id.deliveryOrderWord);

		finishedOrder = findViewById(R.id.finishedOrder);
		finishedOrderLine = findViewById(R.id.finishedOrderLine);
		finishedOrderWord = (TextView) findViewById(R.id.finishedOrderWord);

		distribution.setOnClickListener(Delivery.this);
		deliveryOrder.setOnClickListener(Delivery.this);
		finishedOrder.setOnClickListener(Delivery.this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.postInvalidate();
		// While the drawer is open, the tabs and the menu beneath it ignore taps; they are
		// re-enabled when it closes.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				setMyClickable(false);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				setMyClickable(true);
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});

		menu = findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});

		// fragments初始化
		mFragments = new Fragment[3];
		fragmentManager = getSupportFragmentManager();

		mFragments[0] = new DistributionFragment();
		mFragments[1] = new DeliveryFragment();
		mFragments[2] = new FinishedFragment();

		vp = (ViewPager) findViewById(R.id.mainViewPager);

		// 初始化Adapter
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragments);

		// 保存view的数量
		vp.setOffscreenPageLimit(3);
		// With an offscreen limit of 3 and only three pages, every fragment stays alive, so handle
		// can call into a page that is not on screen.
		vp.setAdapter(mFragmentAdapter);

		// 初始化
		vp.setCurrentItem(0);

		// Both swipes and tab taps reach onPageSelected. The setCurrentItem(0) call above runs
		// before this listener is attached, so the first page's tab style comes from the layout.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				changeTextColor(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		slidingProfile = findViewById(R.id.profile);
		// Opens PersonalInfo when logged in and Login otherwise, the same as the personalAccount
		// entry below.
		slidingProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查是否登录
				if (MainApplication.wetherLogin) {
					Intent intent = new Intent(Delivery.this, PersonalInfo.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Delivery.this, Login.class);
					startActivity(intent);
				}
			}
		});

		personalAccount = findViewById(R.id.personalAccount);
		personalAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查是否登录
				if (MainApplication.wetherLogin) {
					Intent intent = new Intent(Delivery.this, PersonalInfo.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Delivery.this, Login.class);
					startActivity(intent);
				}
			}
		});

		myAccount = findViewById(R.id.myAccount);
		myAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainApplication.wetherLogin) {
					Intent intent = new Intent(Delivery.this, PersonalAccount.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Delivery.this, Login.class);
					startActivity(intent);
				}
			}
		});

		myBill = findViewById(R.id.myBill);
		// Unlike the other drawer entries, the bill screen opens without a login check.
		myBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Delivery.this, Bill.class);
				startActivity(intent);
			}
		});

		historyOrder = findViewById(R.id.historyOrder);
		historyOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainApplication.wetherLogin) {
					Intent intent = new Intent(Delivery.this, HistoryOrder.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Delivery.this, Login.class);
					startActivity(intent);
				}
			}
		});

		// Runs last because it reads autoOrderEnabled and attaches the box's listener once the
		// other views are ready.
		changeStatusOfAutoOrder();

	}

	// 清空原先的信息
	private void clearInfo() {
		// Called on the 340234 message, when no merchant is logged in.
		name.setText("");
		status.setText("已退出");
	}

	/**
	 * Covers the three tabs and the menu button, but not the drawer's own entries.
	 */
	private void setMyClickable(boolean bool) {
		distribution.setClickable(bool);
		deliveryOrder.setClickable(bool);
		finishedOrder.setClickable(bool);
		menu.setClickable(bool);
	}

	// title和viewpager
	private ViewPager vp;

	View personalAccount;

	View myAccount;

	View myBill;

	View historyOrder;

	View autoOrder;

	TextView autoOrderEnableText;

	CheckBox autoOrderEnable;

	/**
	 * The global flag is written together with the label, so getNumberOfAutoOrder and later
	 * screens see the same state the label shows.
	 */
	private void setAutoOrderEnableText(boolean b) {
		MainApplication.autoOrderEnabled = b;
		if (b) {
			autoOrderEnableText.setText("自动发单(已开启)");
		} else {
			autoOrderEnableText.setText("自动发单(已关闭)");
		}
	}

	/**
	 * The success reply carries the requested value and the failure reply carries its negation, so
	 * this either confirms the change or restores the old state.
	 */
	private void setAutoOrderEnable(Message msg) {
		boolean b = msg.getData().getBoolean("status");
		setAutoOrderEnableText(b);
	}

	/**
	 * The box is checked before its listener is attached, so filling it in sends no server call.
	 * Callers that run this again remove the listener first, because setChecked with the old
	 * listener still attached would fire it.
	 */
	private void changeStatusOfAutoOrder() {
		autoOrderEnableText = (TextView) findViewById(R.id.autoOrderEnableText);
		autoOrderEnable = (CheckBox) findViewById(R.id.autoOrderEnable);
		autoOrderEnable.setChecked(MainApplication.autoOrderEnabled);
		setAutoOrderEnableText(MainApplication.autoOrderEnabled);
		autoOrderEnable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					final boolean b) {
				// The indicator stays visible until the change result message arrives from the background
				// call.
				indicatorView.setVisibility(View.VISIBLE);
				// The server call runs off the main thread, and its outcome comes back to handle
				// as a message.
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean result = MainApplication.infoController
								.changeStatueOfAutoOrder(b);
						if (!result) {
							// 修改失败，恢复原来的状态
							Message message = new Message();
							message.what = MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_FAILED;
							Bundle bundle = new Bundle();
							// Sends the opposite of the requested value so that handle puts the
							// label and flag back to what they were.
							bundle.putBoolean("status", !b);
							message.setData(bundle);
							fragmentActivityHandler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_SUCCEED;
							Bundle bundle = new Bundle();
							bundle.putBoolean("status", b);
							message.setData(bundle);
							fragmentActivityHandler.sendMessage(message);
						}

					}

				}).start();
			}

		});
	}

	// refund处理订单的小红点提示
	View redCircle;

	/**
	 * Asks for orders in the two cancelled statuses with today's date as both start and end. A
	 * null result is treated like an empty one and hides the red dot.
	 */
	private void checkProblemOrder() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] orderStatus = { "CXCL", "CXCL_BY_SYSTEM" };
				JSONArray cancelledOrders = MainApplication.orderController.getList(
						MainApplication.merchantId,
						MainApplication.accessToken, 0, orderStatus,
						Tools.getToday("yyyyMMdd"), Tools.getToday("yyyyMMdd"),
						2);
				// 今天有被取消的订单时显示小红点
				if (cancelledOrders != null && cancelledOrders.length() > 0) {
					// 向handler发送Message
					Message msg = new Message();
					msg.what = MessageWhat.CANCELED_ORDER_BIAGGER_THAN_ZERO;
					fragmentActivityHandler.sendMessage(msg);
				} else {
					// 向handler发送Message
					Message msg = new Message();
					msg.what = MessageWhat.CANCELED_ORDER_EQUAL_TO_ZERO;
					fragmentActivityHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	// 设置title的颜色
	private void changeTextColor(int position) {
		// When not logged in, Login is opened and the tab styling is left unchanged. Example:
		// position 1 shows deliveryOrderLine, sets deliveryOrderWord to 16sp, and hides the other
		// two lines with their labels at 14sp.
		if (!MainApplication.wetherLogin) {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
		} else {
			switch (position) {
			case 0:
				distributionLine.setVisibility(View.VISIBLE);
				deliveryOrderLine.setVisibility(View.INVISIBLE);
				finishedOrderLine.setVisibility(View.INVISIBLE);
				distributionWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				deliveryOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				finishedOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				break;
			case 1:
				deliveryOrderLine.setVisibility(View.VISIBLE);
				distributionLine.setVisibility(View.INVISIBLE);
				finishedOrderLine.setVisibility(View.INVISIBLE);
				deliveryOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				distributionWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				finishedOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				break;
			case 2:
				finishedOrderLine.setVisibility(View.VISIBLE);
				deliveryOrderLine.setVisibility(View.INVISIBLE);
				distributionLine.setVisibility(View.INVISIBLE);
				finishedOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				deliveryOrderWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				distributionWord.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				break;
			default:
				break;
			}
		}
	}

	 TextView numOfAutoOrder;
	
	/**
	 * Does nothing while auto-order is off. A null query result sends no message, so the badge
	 * keeps whatever it showed before.
	 */
	private void getNumberOfAutoOrder() {
		if (MainApplication.autoOrderEnabled) {
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					JSONArray data = MainApplication.orderController.pendingAutoOrderQuery(MainApplication.merchantId);               
					if (data != null) {
	
						// The badge count is the number of entries in the returned array.
						int size = data.length();               
						// 向handler發消息
						Message msg = new Message();
						msg.what = MessageWhat.AUTO_ORDER_NUMBER;
						Bundle bundle = new Bundle();
						bundle.putInt("num", size);
						msg.setData(bundle);
						fragmentActivityHandler.sendMessage(msg);
					}
				}
				
			}).start();
		}
		
	}
	
	/**
	 * Closes the drawer for any click first. Tab clicks scroll the pager with animation, and the
	 * page listener then restyles the tabs.
	 */
	@Override
	public void onClick(View view) {
		drawerLayout.closeDrawer(Gravity.START);
		switch (view.getId()) {
		case R.id.distribution:
			vp.setCurrentItem(0, true);
			break;
		case R.id.deliveryOrder:
			vp.setCurrentItem(1, true);
			break;
		case R.id.finishedOrder:
			vp.setCurrentItem(2, true);
			break;
		case R.id.setting:
			if (!MainApplication.wetherLogin) {
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, Setting.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
		// The uri is ignored; only a fixed toast is shown.
		Toast.makeText(this, "交流,角楼", Toast.LENGTH_LONG).show();
	}

	/**
	 * 从数据库读取登录信息并获取商户资料
	 */
	@Override
	public void onStart() {
		super.onStart();

		// 从数据库取出merchantId和accessToken
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The loop keeps the last row's values. With no rows, merchantId and accessToken keep
		// whatever MainApplication already held.
		String sql = "select userId,accessToken from merchant";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			MainApplication.merchantId = cursor.getString(0);
			MainApplication.accessToken = cursor.getString(1);
		}
		cursor.close();
		// The database is closed before the thread starts; the thread uses only the static fields
		// filled in here.
		db.close();
		// Without a merchantId no request is made, and 340234 is sent straight away so that handle
		// marks the merchant as logged out.
		if (MainApplication.merchantId != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					JSONObject jsonObject = MainApplication.infoController
							.getMerchantInfo(MainApplication.merchantId,
									MainApplication.accessToken);
					// A null profile is treated the same as having no merchantId.
					if (jsonObject == null) {
						// 向handler发送消息
						Message msg = new Message();
						msg.what = 340234;
						fragmentActivityHandler.sendMessage(msg);
					} else {
						try {

							String checkStatus = jsonObject
									.getString("checkStatus");
							// TBAP maps to 2, REGD to 1, ACTV to 3, RSTD to 4 and RJCT to 5; any
							// other status leaves wetherCompleteInfo unchanged.
							switch (checkStatus) {
							case "TBAP":
								MainApplication.wetherCompleteInfo = 2;
								break;
							case "REGD":
								MainApplication.wetherCompleteInfo = 1;
								break;
							case "ACTV":
								MainApplication.wetherCompleteInfo = 3;
								break;
							case "RSTD":
								MainApplication.wetherCompleteInfo = 4;
								break;
							case "RJCT":
								MainApplication.wetherCompleteInfo = 5;
								break;
							}
							// Keys checked with has are optional. shopName, latitude, longitude
							// and mobile are read without a check, so if one is missing the
							// JSONException skips the fields after it, but 340235 is still sent.
							if (jsonObject.has("autoOrderEnabled")) {
								MainApplication.autoOrderEnabled = jsonObject
										.getBoolean("autoOrderEnabled");
							}

							MainApplication.merchantName = jsonObject
									.getString("shopName");
							if (jsonObject.has("cityCode")) {
								MainApplication.cityCode = jsonObject
										.getString("cityCode");
							}
							if (jsonObject.has("regionCode")) {
								MainApplication.bizRegionCode = jsonObject
										.getString("regionCode");
							}
							if (jsonObject.has("provinceCode")) {
								MainApplication.provinceCode = jsonObject
										.getString("provinceCode");
							}
							if (jsonObject.has("address")) {
								MainApplication.address = jsonObject
										.getString("address");
							}
							if (jsonObject.has("contact")) {
								MainApplication.contact = jsonObject
										.getString("contact");
							}
							if (jsonObject.has("contactNo")) {
								MainApplication.contactNo = jsonObject
										.getString("contactNo");
							}

							MainApplication.latitude = jsonObject
									.getDouble("latitude");
							MainApplication.longitude = jsonObject
									.getDouble("longitude");
							MainApplication.mobile = jsonObject
									.getString("mobile");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// 向handler发消息
						Message msg = new Message();
						msg.what = 340235;
						fragmentActivityHandler.sendMessage(msg);
					}
				}

			}).start();
		} else {
			// 向handler发消息
			Message msg = new Message();
			msg.what = 340234;
			fragmentActivityHandler.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
		// Both checks run on every return to the screen. On first launch wetherLogin may still be
		// false here, which is why the 340235 handler calls checkWhetherCompleteInfo again.
		checkWhetherCompleteInfo();
		checkProblemOrder();
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	}

	
	private void checkWhetherCompleteInfo() {
		// 进入程序去检查是否补充资料和是否已登录
		if(MainApplication.wetherLogin && 1 == MainApplication.wetherCompleteInfo) {
			confirmDialog.setCancelable(false);
			confirmDialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is handled only by the superclass.
		switch (requestCode) {
		// Only the destination result is passed on, and only to the first page.
		case ResultValue.CHOOSE_DESTINATION:
			mFragments[0].onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}

	}

	/**
	 * Runs the replies from background threads. Some codes update this screen and others are
	 * passed on by index to the fragment that owns the data.
	 */
	@Override
	public void handle(Message msg) {

		switch (msg.what) {
		case MessageWhat.SHOW_API_MSG:
			// This message must carry a "msg" entry in its data.
			Toast.makeText(this, msg.getData().get("msg").toString(), Toast.LENGTH_SHORT).show();
			break;
		case MessageWhat.AUTO_ORDER_NUMBER:
			// Example: a num of 3 shows "3" on the badge, while 0 hides the badge entirely.
			int size = msg.getData().getInt("num");
			if(size > 0) {                
				numOfAutoOrder.setText("" + size);
				numOfAutoOrder.setVisibility(View.VISIBLE);
			} else {
				numOfAutoOrder.setVisibility(View.GONE);
			}
			break;
			
		// 当前没有订单
		case MessageWhat.CANCELED_ORDER_EQUAL_TO_ZERO:
			// 取消小红点
			redCircle.setVisibility(View.GONE);
			break;

			// 有订单
		case MessageWhat.CANCELED_ORDER_BIAGGER_THAN_ZERO:
			redCircle.setVisibility(View.VISIBLE);
			break;

		// 提示补全资料
		case 893506:
			confirmDialog.show();
			break;
		// 商户退出
		case 340234:
			// Clears the login flag first, so later tab changes and drawer entries send the
			// merchant to Login.
			MainApplication.wetherLogin = false;
			clearInfo();
			break;
		case 298345:
			Bundle bundle = msg.getData();
			// A new reminder is built for each message and is given the handler, so its results
			// come back here.
			ResubmitOrderReminder resubmitOrderReminder = new ResubmitOrderReminder(
					this, fragmentActivityHandler);
			resubmitOrderReminder.show(bundle.getString("order"));
			break;
		// 商户登陆
		case 340235:
			// Follows the codes set in onStart; a code outside 1 to 5 leaves the status text as it
			// was.
			switch (MainApplication.wetherCompleteInfo) {
			case 1:
				status.setText("未完善信息");
				break;
			case 2:
				status.setText("审核中");
				break;
			case 3:
				status.setText("审核通过");
				break;
			case 4:
				status.setText("账户被禁");
				break;
			case 5:
				status.setText("审核拒绝");
				break;
			}
			if (MainApplication.wetherCompleteInfo == 1
					&& MainApplication.mobile != null) {
				// Shows the first two characters of the mobile number followed by a mask, so
				// "15012345678" becomes "15xxxxxxxx"; substring needs at least two characters.
				name.setText(MainApplication.mobile.substring(0, 2) + "xxxxxxxx");
			} else if (MainApplication.merchantName != null) {
				name.setText(MainApplication.merchantName);
			}
			MainApplication.wetherLogin = true;
			// The switch and the badge follow the autoOrderEnabled just fetched; the listener is
			// removed first so that restoring the box sends no server call.
			autoOrderEnable.setOnCheckedChangeListener(null);
			changeStatusOfAutoOrder();
			// Runs after changeStatusOfAutoOrder because it reads the autoOrderEnabled value just
			// fetched.
			getNumberOfAutoOrder();
			// Repeats the completeness check now that wetherLogin is true.
			checkWhetherCompleteInfo();
			break;
		case 289438:
		case 439982:
		case 439983:
			((DistributionFragment) mFragments[0]).handle(msg);
			break;
		case 230456:
			// 发单成功
			 LinkedList<Integer> ls = new LinkedList<Integer>();
			 // The first page gets the list [2, -1] and has its price cleared before the toast.
			 ls.add(2);
			 ls.add(-1);
			 ((DistributionFragment)
			 mFragments[0]).setData(ls);
			((DistributionFragment) mFragments[0]).clearPrice();
			Toast.makeText(this, "发单成功！", Toast.LENGTH_SHORT).show();
			break;
		case 230457: {
			String failedMsg = msg.getData().getString("msg");
			// A null, empty or literal "null" message falls back to a fixed toast; any other text
			// is shown as it is.
			if (failedMsg == null || failedMsg.equals("")
					|| failedMsg.equals("null")) {
				Toast.makeText(this, "发布失败，请重新发单！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, failedMsg, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case 230459:
			Toast.makeText(this, "感谢费修改失败，请重试！", Toast.LENGTH_SHORT).show();
			break;
		case 230458:
			((FinishedFragment) mFragments[2]).handle(msg);
			((DeliveryFragment) mFragments[1]).handle(msg);
			Toast.makeText(this, "感谢费修改成功，已发新单！", Toast.LENGTH_SHORT).show();
			break;
		case MessageWhat.PROBLEM_ORDER_RESEND_SUCCEED:
		case MessageWhat.PROBLEM_ORDER_RESEND_FAILED:
		case MessageWhat.PROBLEM_ORDER_CANCEL_SUCCEED:
		case MessageWhat.PROBLEM_ORDER_CANCEL_FAILED:
		case MessageWhat.GIVE_UP_CANCEL_SUCCEED:
		case MessageWhat.GIVE_UP_CANCEL_FAIL:
		case 238493:
		case 238494:
		case 289323:
		case 289324:
			((DeliveryFragment) mFragments[1]).handle(msg);
			break;
		case 238495:
			((FinishedFragment) mFragments[2]).handle(msg);
			break;
		case 238496:
			((FinishedFragment) mFragments[2]).handle(msg);
			break;
		case 238942:
			Toast.makeText(this, "有订单未结算", Toast.LENGTH_SHORT).show();
			break;
		case 238943:
			Toast.makeText(this, "当前无未结算订单", Toast.LENGTH_SHORT).show();
			break;
		case 546852:
			((DeliveryFragment) mFragments[1]).notifyDataSetChanged();
			break;
		case 546853:
			((FinishedFragment) mFragments[2]).notifyDataSetChanged();
			break;
			
			//自动发单返回处理
        case MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_SUCCEED:
            // On success the box already shows the new value, so only the indicator, flag and
            // label change.
            indicatorView.setVisibility(View.GONE);
            setAutoOrderEnable(msg);
            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
            break;
            // 失败处理
        case MessageWhat.AUTO_ORDER_ENABLE_STATUS_CHANGE_FAILED:
            indicatorView.setVisibility(View.GONE);
            // The message carries the old value, so the flag and label revert before the box
            // itself is reset.
            setAutoOrderEnable(msg);
            // The box goes back too; the listener is removed first so this sends no server call.
            autoOrderEnable.setOnCheckedChangeListener(null);
            changeStatusOfAutoOrder();
            Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按两下返回键退出
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the toast. Example: a press at
			// 10000 ms stores 10000; a press at 11500 gives 1500, at most 2000, so the activity
			// finishes; a press at 12500 instead gives 2500, shows the toast again and stores the
			// new time.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// The back press is consumed in both cases; other keys go to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
