/*
 * Hosts a four-tab bottom navigation screen built from TabDb's parallel arrays, and runs a
 * periodic keepalive that sends a request to each saved device marked online. onCreate sets up the
 * FragmentTabHost and picks the starting tab from the "tab" intent extra. onNewIntent does the
 * same for an instance that is reused, and raises the toOnlineAlbum flag when tab 1 is asked for.
 * onResume starts the heartbeat on mHandler, and onStop or onDestroy cancels it. Fragments read
 * the selected device and the flag through the AlbumTabFragment.ActivityCallback methods, and key
 * presses reach the current fragment before the activity handles them.
 */
package com.melrozo.xjzshou.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;
import com.valterix.net.RequestBean;
import com.valterix.utils.ListDataSave;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.app.MyApplication;
import com.melrozo.xjzshou.fragment.AlbumTabFragment;
import com.melrozo.xjzshou.fragment.BaseFragment;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, AlbumTabFragment.ActivityCallback {

    /**
     * Hosts the tab fragments in R.id.contentLayout; each tab's tag is the text of its label
     * string, which onKeyDown and onTabChanged use to look up the fragment.
     */
    private FragmentTabHost tabHost;
	/**
	 * Fragment of the most recently selected tab, kept so onTabChanged can tell it which tab was
	 * chosen next.
	 */
	BaseFragment lastFragment;
	int tabIndex;
	int color;
	/**
	 * Created on the main thread, so the keepalive runnable posted here runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * keepalive builds and posts a new runnable only when this is null, so repeated onResume calls
	 * never start a second loop; onStop nulls it when it cancels the loop.
	 */
	private Runnable keepaliveRunnable;
	/**
	 * Set by onNewIntent when tab 1 is requested and stays true until resetToOnlineAlbum is
	 * called.
	 */
	boolean toOnlineAlbum = false;

    /**
     * Raw list of DeviceBean objects, refilled by loadData on every heartbeat tick.
     */
    ArrayList mDatas = null;
	private DeviceBean currentDeviceBean;
	/**
	 * Created by the first keepaliveCall and reused for every later request.
	 */
	DeviceHTTPUtil deviceHTTPUtil;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The default locale is applied to the base context's resources before initTab, so the tab
		// labels fetched with getString use it.
		Configuration config = getResources().getConfiguration();
		// 更改默认语言
		config.locale = Locale.getDefault();
		getBaseContext().getResources().updateConfiguration(config, null);
		L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+Thread.currentThread().getStackTrace()[2].getLineNumber()+"]"+"locale:" + config.locale + " " + config.locale.getLanguage() + " " + config.locale.getCountry());
		// Highlight color for the selected tab's label, shared by getTabView and updateTab.
		color = ContextCompat.getColor(this, R.color.t_mian_color);
		tabHost = (FragmentTabHost) super.findViewById(android.R.id.tabhost);
		// setup must run before any addTab, which is why initTab comes after it.
		tabHost.setup(MainActivity.this, getSupportFragmentManager(), R.id.contentLayout);
		tabHost.getTabWidget().setDividerDrawable(null);// 去掉分隔线
		tabHost.setOnTabChangedListener(this);
		initTab();
		// A missing extra falls back to 0, the first tab.
		tabIndex = getIntent().getIntExtra("tab", 0);// 新建后从哪个tab进入的
		tabHost.setCurrentTab(tabIndex);
		L.v("Main_onCreate, set tab:" + tabIndex);
	}

	/**
	 * 销毁前释放WebView资源，防止资源泄露
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.v("Main_onDestroy");
		mHandler.removeCallbacks(keepaliveRunnable);// the heartbeat goes with this screen
		MyApplication myApplication = (MyApplication) getApplication();
		if (myApplication.getXwebView() != null) {
			myApplication.getXwebView().onDestroy();
		}
		myApplication.setXwebView(null);
	}

	/**
	 * 回到前台时启动心跳
	 */
	@Override
	protected void onResume() {
		super.onResume();
		L.v("Main_Resume");
		keepalive();
	}

	/**
	 * 根据intent中的tab切换到对应的Tab
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);// else getIntent() is still the original who create activity
		if (intent != null) {
			tabIndex = intent.getIntExtra("tab", 0);// 0: camera, 1: album, 2: tutorial, 3: about
			L.v("onNewIntent startCountTime:" + tabIndex);
            // Only tab 1 raises the flag; other tabs leave an earlier true value in place, so it
            // is cleared only through resetToOnlineAlbum.
            if (tabIndex == 1) {
                toOnlineAlbum = true;
            }
            L.v("toOnlineAlbum:" + toOnlineAlbum);
            tabHost.setCurrentTab(tabIndex);
		}
	}


	/*
	*不可见后stop
	* */
	@Override
	protected void onStop() {
		super.onStop();
		L.v("Main_onStop");
		// This check only logs; whether the heartbeat stops depends on isAppOnForeground below.
		if(!this.isRunningForeground(this)){
			L.v("Main_onStop2");
		}
			// If the app still counts as foreground, the loop keeps running and keepaliveRunnable
			// stays set, so the next onResume adds no duplicate; otherwise the loop is cancelled
			// and the field nulled, so onResume builds a fresh one.
			if (!isAppOnForeground()) {
				mHandler.removeCallbacks(keepaliveRunnable);
				keepaliveRunnable = null;
				L.v("Main_onStop3");
				L.v("心跳_onStop3");
			}
	}

    public void setCurrentDeviceBean(DeviceBean currentDeviceBean) {
        this.currentDeviceBean = currentDeviceBean;
    }

	public DeviceBean getCurrentDeviceBean() {
		return currentDeviceBean;
	}

	@Override
	public DeviceBean getCurrentDeviceBean(String tag) {//接口回调
        return currentDeviceBean;
    }

    @Override
    public boolean getToOnlineAlbum() {
        return toOnlineAlbum;
    }

    @Override
    public void resetToOnlineAlbum() {
        toOnlineAlbum = false;
    }

	/**
	 * Returns true only if a running process named exactly like the package reports
	 * IMPORTANCE_FOREGROUND; a null process list counts as background.
	 */
	public boolean isAppOnForeground() {

		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager =
				(ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses =
				activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance ==
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断程序是否在前台运行
	 * @param context
	 * @return
	 */
	private boolean isRunningForeground (Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the package of the top activity in the first task returned with this app's
		// package.
		ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())){
			return true;
		}
		return false;
	}

	/**
	 * The first tick runs 2 seconds after the call and later ticks every 15 seconds, so a loop
	 * started at t=0 runs at 2 s, 17 s, 32 s and so on; each tick reloads the saved devices and
	 * sends one keepalive per device whose isOnline() is true.
	 */
	public void keepalive() {
		if(keepaliveRunnable == null){
			keepaliveRunnable = new Runnable() {
			@Override
			public void run() {
				L.v("Main_计时器");
				loadData();
				if(mDatas != null) {
					for (int i = 0; i < mDatas.size(); i++) {
						if (((DeviceBean)mDatas.get(i)).isOnline()) {
							keepaliveCall((DeviceBean)mDatas.get(i));
						}
					}
				}
				// The runnable reposts itself, so the loop ends only through removeCallbacks in
				// onStop or onDestroy.
				mHandler.postDelayed(this, 15000);//15秒后执行
			}
		};
			mHandler.postDelayed(keepaliveRunnable, 2000);//2秒后执行
		}
	}

	/**
	 * Reads the list stored under "javaBean" in the "cameraList" store and copies it into mDatas,
	 * replacing the old contents in place instead of swapping the reference.
	 */
	public void loadData(){
		ListDataSave dataSave = new ListDataSave(this, "cameraList");
		ArrayList dataList = (ArrayList<DeviceBean>) dataSave.getObjectList("javaBean", DeviceBean.class);
		Log.v("initData", "广播"+dataList.size());
		if(mDatas == null){
			mDatas = new ArrayList<DeviceBean>();
		}else{
			mDatas.clear();
		}
		mDatas.addAll(dataList);
	}

	private void keepaliveCall(final DeviceBean deviceBean) {
		// The request goes to the device's presentation URL with "ka" appended; both callbacks
		// only log, so a failure or a 404 changes no state.
		L.v("心跳="+deviceBean.getPresentationURL() + "ka");
		if(deviceHTTPUtil == null){
			deviceHTTPUtil = new DeviceHTTPUtil();
		}
		//ka
		RequestBean loginBean = new RequestBean(deviceBean.getPresentationURL() + "ka", deviceBean, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				L.v("心跳 失败");
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException{
				// An OkHttp body can be consumed once; string() reads all of it.
				final String result = response.body().string();
				L.v(response.code() + "Main_心跳 =" + result);
				if(!TextUtils.isEmpty(result) && response.code() != 404){
					L.v("状态码" + response.code());
				}
			}
		});
		deviceHTTPUtil.Call(this, loginBean);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go first to the fragment of the current tab; the press-back-twice-to-exit logic
        // runs only when that fragment does not consume the key.
        String currentTag = tabHost.getCurrentTabTag();
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(currentTag);
        if (currentFragment.onKeyDownChild(keyCode, event)) {
			L.v("我开始收到了返回键");
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: after a toast sets exitTime to 10000, a press at 12000 gives 2000 < 3000
            // and finishes; a press at 14000 gives 4000, which shows the toast again and moves
            // exitTime to 14000.
            if ((System.currentTimeMillis() - exitTime) < 3000) {
                finish();
            } else {
                Toasty.info(getApplicationContext(), getString(R.string.press_again_to_exit_the_app), 3000).show();
                exitTime = System.currentTimeMillis();
            }
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Time of the last back press that showed the exit toast; its start value of 0 sends the first
	 * press into the toast branch.
	 */
	private long exitTime = 0;

	/**
	 * 初始化Tab，把image，text和Fragment匹配上
	 */
	private void initTab() {
		// Tab position i uses entry i of every TabDb array, so the text, icon and fragment arrays
		// must keep the same length and order.
		int tabTxts[] = TabDb.getTabsTxt();
		for (int index = 0; index < tabTxts.length; index++) {
			// 1.设置Tab，选项卡上边的内容、以及选项卡显示的内容
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(tabTxts[index])).setIndicator(getTabView(index));
			// 2.添加选项卡上边的内容与显示内容
			tabHost.addTab(tabSpec, TabDb.getFragments()[index], null);
			tabHost.setTag(index);
		}
	}

	/**
	 * 初始化底部Tab，Tab自定义view
	 * @param index Tab的索引位置
	 * @return Tab View
	 */
	private View getTabView(int index) {
		// 1.将footer_tab布局解析
		View view = LayoutInflater.from(this).inflate(R.layout.footer_tabs, null);

		// tab 文字
		TextView tvTab = view.findViewById(R.id.tvTab);
		// Only tab 0 gets the highlight color and selected icon here; updateTab restyles every tab
		// on each change.
		tvTab.setText(getString(TabDb.getTabsTxt()[index]));
		// 底部图标
		if(index==0) {
			((TextView)view.findViewById(R.id.tvTab)).setTextColor(color);
			((ImageView) view.findViewById(R.id.ivImg)).setImageResource(TabDb.getTabsImgLight()[index]);
		}else{
			((ImageView) view.findViewById(R.id.ivImg)).setImageResource(TabDb.getTabsImg()[index]);
		}

		return view;//解析之后的view返回
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 选项切换后获取 当前Tab
	 * 设置当前Tab颜色及Tab图标，对应的Tab子栏目选中状态
     * @param tabId
     */
	@Override
	public void onTabChanged(String tabId) {
		// lastFragment still points at the previous tab's fragment at this point, so it receives
		// the destination tag before it is replaced.
		String tag = tabHost.getCurrentTabTag();

		if (lastFragment != null) {
			lastFragment.setCurrentTabTag(tag);// 给上一个fragment设置去向的tabTag
		}

		lastFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);

		updateTab();
	}

	private void updateTab() {
		// The selected tab gets the highlight color and the selected icon, the others black text
		// and the normal icon, both taken at the same index from the TabDb arrays.
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View view = tabWidget.getChildAt(i);
			ImageView iv = (ImageView) view.findViewById(R.id.ivImg);
			if (i == tabHost.getCurrentTab()) {
				((TextView)view.findViewById(R.id.tvTab)).setTextColor(color);
				iv.setImageResource(TabDb.getTabsImgLight()[i]);
			} else {
				((TextView)view.findViewById(R.id.tvTab)).setTextColor(this.getResources().getColor(R.color.black));
				iv.setImageResource(TabDb.getTabsImg()[i]);
			}
		}
	}


}
