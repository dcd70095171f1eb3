/*
 * Lets the user pick the sampling step for Folder's frame grid and returns it as the activity
 * result code. onCreate reads the current step and the frame count from the intent and lists the
 * available steps through FolderSettingAdapter. A tapped row is mapped to its step. The row tap,
 * the back button and the system back key all end in myFinish, so the caller gets a step on each
 * of these paths.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.BaseActivity;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;

/**
 * 时间切片文件夹显示间隔设置界面
 */
public class FolderSetting extends BaseActivity {
    private RecyclerView mRecyclerView;
    private FolderSettingAdapter mAdapter;
    private int folderShowItems;
    private  int max;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Folder sends the step as a long, so it is read as a long and narrowed to int, with 1 as
        // the default when it is absent.
        folderShowItems = (int)intent.getLongExtra("folderShowItems",1);
        max = intent.getIntExtra("max",1);
        setContentView(R.layout.activity_folder_setting);
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        L.v("folderShowItems:"+folderShowItems+" "+max);
        mAdapter = new FolderSettingAdapter(this,folderShowItems, max);
        mAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The shown rows are always a prefix of 1, 2, 5, 10, 25, 100, 200, because the
                // adapter adds them in that order under rising thresholds. Position k therefore
                // maps to the k-th step even when fewer rows are shown.
                switch(position){
                    case 0:
                        folderShowItems =1;
                        break;
                    case 1:
                        folderShowItems =2;
                        break;
                    case 2:
                        folderShowItems =5;
                        break;
                    case 3:
                        folderShowItems =10;
                        break;
                    case 4:
                        folderShowItems =25;
                        break;
                    case 5:
                        folderShowItems =100;
                        break;
                    case 6:
                        folderShowItems =200;
                        break;
                    default:
                        folderShowItems =1;
                        break;
                }


                myFinish();
            }
        });
        mAdapter.setCheckedClickListener(new OnCheckedClickListener() {
            @Override
            public void onCheckedClick(CompoundButton v, int position) {
                L.v("check点击了文件夹内的："+position);
                //选中或者取消选中的操作
            }
        });
        mAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                L.v("长按了文件夹内的：");
                return true;
            }
        });
        // Listeners are set before setAdapter because each view holder copies them when it is
        // created.
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        //点击返回主界面
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myFinish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The system back key returns the current step too: a cancelled result would read as
        // step 0.
        myFinish();
    }
    CountDownTimer countDownTimerup = new CountDownTimer(100, 100) {
        @Override
        public void onTick(long l) {
            myFinish();
        }
        @Override
        public void onFinish() {
        }
    };
    /**
     * The step travels as the result code with an empty intent, and Folder's onActivityResult
     * reads resultCode, not the data.
     */
    private void myFinish(){
        Intent i = new Intent();
        this.setResult(folderShowItems,i);
        FolderSetting.this.finish();
    }
}
