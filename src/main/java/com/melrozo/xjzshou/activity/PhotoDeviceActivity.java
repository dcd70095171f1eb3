/*
 * Shows the online album for one device. onCreate reads the device from the launching Intent and
 * puts an AlbumTabFragment into the content area under the tag "fTag". Fragments reach the device,
 * and a one-way flag, through the AlbumTabFragment.ActivityCallback methods. The back key goes
 * first to whichever BaseFragment holds "fTag", so a fragment with its own inner page can step
 * back within itself before the activity closes.
 */
package com.melrozo.xjzshou.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.fragment.AlbumTabFragment;
import com.melrozo.xjzshou.fragment.BaseFragment;
import com.melrozo.xjzshou.fragment.PhotoDeviceFragment;
import com.melrozo.xjzshou.fragment.PhotoDeviceFragment_DateSort;

/**
 * 在线相册的主界面
 */
public class PhotoDeviceActivity extends BaseActivity implements  AlbumTabFragment.ActivityCallback {
    FragmentManager fragmentManager;
    FragmentTransaction transaction;
    AlbumTabFragment albumTabFragment;
    PhotoDeviceFragment photoDeviceFragment;
    PhotoDeviceFragment_DateSort photoDeviceFragment_dateSort;
    /**
     * Device whose album is shown. It is read once from the "devicBean" extra and is null if the
     * launcher did not supply it.
     */
    DeviceBean mDevicBean;



    private ArrayAdapter<String> adapter;
    private Spinner spinner_sort;
    /**
     * Labels for the sort spinner; index 0 and 1 match the positions handled in
     * SpinnerSelectedListener.
     */
    private static final String[] name = { "顺序排序", "拍摄时间排序" };

    /**
     * Starts true, and only resetToOnlineAlbum changes it, to false, so once cleared it stays
     * cleared for this activity instance.
     */
    boolean toOnlineAlbum = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("[inpage:" + Thread.currentThread().getStackTrace()[2].getFileName() + ","
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_photo);
        mDevicBean = getIntent().getParcelableExtra("devicBean");

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fragmentManager = getSupportFragmentManager();

        if (albumTabFragment == null)
            albumTabFragment = new AlbumTabFragment();

        transaction = fragmentManager.beginTransaction();
        // The tag "fTag" is how onKeyDown finds the fragment to offer the back key to, so a
        // fragment placed without that tag would not be found.
        transaction.replace(R.id.contentLayout, albumTabFragment, "fTag");
        transaction.commit();
    }

    public DeviceBean getCurrentDeviceBean(){
        return mDevicBean;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        L.v("" + keyCode);
        // The fragment under "fTag" is cast to BaseFragment, so it has to extend BaseFragment.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("fTag");
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {//是否触发按键为back键
            // Both branches return true, so the system never handles a back press here; the only
            // difference is whether the activity finishes.
            if (fragment.onKeyDownChild(keyCode,event)) {//判断Fragment是否要执行系统操作
                L.v("我开始收到了返回键");
                return true;//不执行activity的返回操作
            } else {
                this.finish();//Fragment 没带子页面，直接退出
                return true;//返回true，不执行系统的返回键操作
            }
        } else {//系统操作
            return super.onKeyDown(keyCode, event);
        }
    }

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 shows PhotoDeviceFragment_DateSort and position 1 shows
            // PhotoDeviceFragment. Each fragment is created on first selection and reused
            // afterwards, and any other position changes nothing.
            if (position == 0) {
                if (photoDeviceFragment_dateSort == null) {
                    photoDeviceFragment_dateSort = new PhotoDeviceFragment_DateSort();
                }
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.contentLayout, photoDeviceFragment_dateSort);
                transaction.commit();
            } else {
                if (position == 1) {
                    if (photoDeviceFragment == null)
                        photoDeviceFragment = new PhotoDeviceFragment();
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.contentLayout, photoDeviceFragment);
                    transaction.commit();
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    @Override
    public DeviceBean getCurrentDeviceBean(String model) {
        return getCurrentDeviceBean();
    }

    @Override
    public boolean getToOnlineAlbum(){
        return toOnlineAlbum;
    }

    @Override
    public void resetToOnlineAlbum(){
        toOnlineAlbum = false;
    }
}
