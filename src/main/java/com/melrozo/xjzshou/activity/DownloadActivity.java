/*
 * Shows a list of downloads and lets the user start, pause or cancel each one through a bound
 * DownloadService. onCreate reads the list from the launching intent, starts the service and binds
 * to it. Everything that needs the service is set up only in onServiceConnected, which builds the
 * adapter and links its item callbacks to the binder. Progress pushed by the service reaches the
 * adapter through a data callback. onDestroy unbinds, and stops the service only when it has no
 * tasks left.
 */
package com.melrozo.xjzshou.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.TextView;

import com.valterix.download.DownloadBean;
import com.valterix.download.DownloadService;
import com.valterix.log.L;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.adapter.LimitDownloadAdapter;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

    private LimitDownloadAdapter mAdapter;

    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Overwritten in onCreate by the intent extra, so it is null when the launcher passed no
     * "download_list"; onServiceConnected uses that null to choose where the rows come from.
     */
    private ArrayList<DownloadBean> mData=new ArrayList<>();
    private RecyclerView recycler_view;
    private static final int CODE_PERMISSION_FOREGROUND_SERVICE = 0X001;//前台服务权限
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this callback runs, downloadBinder and mAdapter are both null, so nothing that
            // touches them may run earlier.
            downloadBinder = (DownloadService.DownloadBinder) service;
            downloadBinder.getService().setDataCallback(new DownloadService.DataCallback() {
                @Override
                public void dataChanged(DownloadBean bean) {
                    //更新进度
                    if(bean != null){
                        mAdapter.updateProgress(bean);
                    }
                }
            });
            L.v("DownloadActivity我绑定了哦");
            //准备数据
            if(mData == null){//让service预先加载的数据处理
                // With no list from the intent, the rows are a copy of the list the service
                // already holds.
                mData = new ArrayList<>(downloadBinder.getService().getmData());
                L.v("DownloadActivity  绑定数据="+mData.size());

            }else{//没有预先加载
                // With a list from the intent, each bean is handed to the service in list order.
                for (int i = 0; i < mData.size(); i++) {//让service加载
                    downloadBinder.startDownload(mData.get(i));
                }
            }

            //创建适配器
            mAdapter = new LimitDownloadAdapter(oThis, mData);
            mAdapter.setOnDownloadItemClickListener(new LimitDownloadAdapter.OnDownloadItemClickListener() {
                @Override
                public void startDownload(DownloadBean bean) {
                    downloadBinder.startDownload(bean);
                }

                // Status 1 becomes 2 and any other value becomes 1 (2 gives 1, 0 gives 1); the
                // flag changes before the binder call, so the service sees the new status.
                @Override
                public void pauseDownload(DownloadBean bean) {
                    //如果此刻 正在下载的 切换状态
                    if(bean.getStatus()==1){
                        bean.setStatus(2);
                    }else{
                        bean.setStatus(1);
                    }
                    downloadBinder.pauseDownload(bean);

                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void cancelDownload(DownloadBean bean) {
                    // The bean leaves the activity's list before the service cancels it, and then
                    // the whole list is redrawn.
                    mData.remove(bean);
                    downloadBinder.cancelDownload(bean);
                    mAdapter.notifyDataSetChanged();
                }
            });

            // The list shows nothing until the binding completes, because the adapter is attached
            // only here.
            recycler_view.setAdapter(mAdapter);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs the file name and line number read from a frame of the current stack trace, as an
        // entry marker for this page.
        L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        //set  监听器
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title_text = (TextView) findViewById(R.id.title_text);

        mData = getIntent().getParcelableArrayListExtra("download_list");//数据给我了
        //设置recyclerview初始化
       recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        // Together with the next line, this lays rows out vertically and turns off change
        // animations, so frequent progress updates redraw rows without animating each change.
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator)recycler_view.getItemAnimator()).setSupportsChangeAnimations(false);
        ///绑定服务 创建服务再绑定服务
        Intent service = new Intent(oThis, DownloadService.class);
        // From API 26 a started service must be started with startForegroundService. Starting it
        // before binding keeps it running after unbind until stopService. The bind call passes the
        // constant's value 1 as its flags, the same value as Context.BIND_AUTO_CREATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oThis.startForegroundService(service);
        } else {
            oThis.startService(service);
        }
        //绑定
        oThis.bindService(service, connection, CODE_PERMISSION_FOREGROUND_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPermissionGranted(int code) {

    }

    @Override
    protected void onPermissionDenied(int code) {
        L.v("权限="+code);

        // Both choices in the dialog finish the activity, so a denied permission always closes
        // this page.
        permissionsAlertView(R.drawable.img_notify, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    //拒绝
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //解绑
        oThis.unbindService(connection);
        // The service is stopped only when a binding completed and its task list is empty, so
        // unfinished downloads keep running after the page closes.
        if(downloadBinder != null && downloadBinder.getService().getDownloadTasksList().size()==0){
            Intent service = new Intent(this, DownloadService.class);
            stopService(service);
        }
    }
}
