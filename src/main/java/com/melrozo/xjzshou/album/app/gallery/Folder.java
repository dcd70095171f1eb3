/*
 * Shows a time-lapse folder's frames as a three-column grid, keeping one frame in every N.
 * onCreate reads the device and folder from the intent, wires the back, sampling-setting and
 * time-slice buttons, then calls initDatas. initDatas picks the step, builds one AlbumFile per
 * kept frame with URLs built from the device's presentation URL, and writes the count text. The
 * sampling button opens FolderSetting for a result, and onActivityResult takes the returned result
 * code as the new step and rebuilds the list. Tapping a frame hands the whole list to
 * GalleryActivity through its static fields.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;
import com.valterix.utils.SNCheck;
import com.bigkoo.alertview.AlertView;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.BaseActivity;
import com.melrozo.xjzshou.activity.Timeslice;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.app.Contract;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;
import com.melrozo.xjzshou.album.impl.OnItemTouchListener;

import java.util.List;

/**
 * 时间切片文件夹内具体图片界面
 */
public class Folder extends BaseActivity {

    private RecyclerView mRecyclerView;
    private List<Integer> mDatas;
    private MyFolderAdapter mAdapter;
    private Widget mWidget;
    private View backButton;
    /**
     * Sampling step: one frame in every folderShowItems is kept. 0 means no step has been chosen
     * yet, so initDatas picks one from the frame count.
     */
    private long folderShowItems = 0;
    /**
     * Frame count, taken from the folder's time-lapse end index; frames are numbered 1 to max.
     */
    private  int max;
    private View btn_timeslice;
    private View btn_sample;
    private TextView num_text;
    private ImageView sampleIcon;
    private ImageView timesliceIcon;

    public Contract.AlbumView mView;
    //文件夹内瓜单个图片使用
    private AlbumFolder albumFolder;
    private DeviceBean deviceBean;
    AlbumFile folderFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        Intent intent = getIntent();
        deviceBean =   intent.getParcelableExtra("devicBean");
        folderFile =   intent.getParcelableExtra("folderFile");
        mWidget = Widget.newDarkBuilder(this).title("123").build();
        //若时中文增加替换图标
        if(getResources().getConfiguration().locale.getLanguage().equals("zh") ){
            sampleIcon = (ImageView)findViewById(R.id.sampleIcon);
            sampleIcon.setImageResource(R.drawable.sample_cn);//放图片
            timesliceIcon  = (ImageView)findViewById(R.id.timesliceIcon);
            timesliceIcon.setImageResource(R.drawable.timeslice_zh);
        }
        backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //点击结束当前视图
        //当显示帧数按钮按钮点击后，添加提示选择显示精度
        btn_sample =  findViewById(R.id.btn_sample);
        btn_sample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( getBaseContext(), FolderSetting.class);
                intent.putExtra("folderShowItems", folderShowItems);
                intent.putExtra("max", max);
                // Request code 1 is the one onActivityResult handles. FolderSetting answers with
                // the chosen step as the result code, not RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });
        //时间切片，需要判断能否进入时间切片
        btn_timeslice = findViewById(R.id.btn_timeslice);
        // The time-slice entry is offered only when SNCheck accepts the device's Wi-Fi SSID.
        // Otherwise the button is removed from the layout and gets no listener.
        if(!SNCheck.isShowTimeslice(deviceBean.getWifiSsid())){
            btn_timeslice.setVisibility(View.GONE);
        }else {
            btn_timeslice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //图片设置，要满足8张或更多
                    if(max<8){
                        showError();
                    }else{
                        Intent intent = new Intent( getBaseContext(), Timeslice.class);
                        intent.putExtra("devicBean", deviceBean);
                        intent.putExtra("folderFile", folderFile);
                        startActivity(intent);
                    }
                }
            });


        }


        // num_text and albumFolder must exist before initDatas runs, because it fills the folder
        // and writes the count text.
        num_text=((TextView) findViewById(R.id.num_text));
        albumFolder=new AlbumFolder();
        initDatas();
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        GridLayoutManager manager = new GridLayoutManager(this,3);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new MyFolderAdapter(this,albumFolder.getAlbumFiles());
        mAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                L.v("点击了文件夹内的："+position);
                //点击图片的操作
                AlbumFile albumFile= albumFolder.getAlbumFiles().get(position);
                //1.使用相册文件的集合来实例化图片列表
                GalleryActivity.sAlbumFiles=albumFolder.getAlbumFiles();
                //2.设置选中的图片数量为列表个数
                GalleryActivity.sCheckedCount=albumFolder.getAlbumFiles().size();
                //3.设置默认选中图片（点击的图片）
                GalleryActivity.sCurrentPosition=position;
                //4.启动图片预览页面
                Log.v("#","我跳了");
                // GalleryActivity receives the frames through the static fields assigned above, so
                // they are set before startActivity. The extras carry only the widget, the
                // function, the limit and the device.
                Intent g=new Intent(getBaseContext(), GalleryActivity.class);
                g.putExtra("KEY_INPUT_WIDGET",mWidget);
                g.putExtra("KEY_INPUT_FUNCTION", 0);
                g.putExtra("KEY_INPUT_LIMIT_COUNT", 6);
                //当前页一些操作需要设备信息
                g.putExtra("devicBean", deviceBean);
                startActivity(g);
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
                // Returning true consumes the long press, so no click follows it.
                return true;
            }


        });
        mAdapter.setTouchListener(new OnItemTouchListener() {

            @Override
            public boolean OnItemTouch(View view, MotionEvent event, int position) {
                //触主屏事件处理
                return false;
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化数据
     */
    private void initDatas()
    {
        max= (int) folderFile.getTimelapse_end_index();
        String domainURL=deviceBean.getPresentationURL();
        String tbPath=folderFile.getThumbPath();
        //缩略图
        String tbPre="";
        // Drops the last character of the presentation URL, and every path appended below begins
        // with "/media/".
        String presen=domainURL.substring(0,domainURL.length()-1)  ;
        //上面是通用的头
        if(folderShowItems==0) {
            // Reached only while the step is unset, which includes a result code of 0 from
            // FolderSetting. The step is chosen by frame-count band: for example, max 120 falls in
            // the 150 band and gets step 5.
            if (max <= 20) {
                folderShowItems = 1;
            } else if (max <= 50) {
                folderShowItems = 2;
            } else if (max <= 150) {
                folderShowItems = 5;
            } else if (max <= 350) {
                folderShowItems = 10;
            } else if (max <= 1000) {
                folderShowItems = 25;
            } else if (max <= 10000) {
                folderShowItems = 100;
            } else {
                folderShowItems = 200;
            }
        }

        // Keeps indices 1, 1+step, 1+2·step and so on. With max 120 and step 5 that is 1, 6, …,
        // 116, which is 24 frames, the ceiling of max divided by step.
        for (int index = 1; index <=max; index++)
        {

            /*以取余来作为图片的步进，每folderShowItems张取一张*/
            if ((index-1) % folderShowItems == 0) {
                // Frame names zero-pad the index to nine digits, so index 7 becomes
                // TLS_000000007.jpg under the folder's mID.
                AlbumFile albumFile=new AlbumFile();
                // Path and thumbnail carry the access token stored for this device's SSID in
                // DeviceHTTPUtil.tokenBeanHashMap.
                String tail =  "?access_token="+ DeviceHTTPUtil.tokenBeanHashMap.get(deviceBean.getWifiSsid()).getAccess_token();
                //设置原图云端地址,若缩略图为空则使用原图缩略图
                String EndPre="/media/"+folderFile.getmID()+"/TLS_"+String.format("%09d",index)+".jpg"+tail;
                tbPre=presen+EndPre;
                // By default the thumbnail is the full image URL. A non-empty folder thumb path
                // switches it to that directory, with the frame name appended directly after it.
                if(tbPath!=null&&!tbPath.isEmpty()){
                    tbPre=presen+"/media/"+folderFile.getThumbPath()+"TLS_"+String.format("%09d",index)+".jpg"+tail;
                }
                albumFile.setThumbPath(tbPre);
                albumFile.setPath(presen+EndPre);
                // mUrl is the same image path without the token query.
                String oriPre=presen+"/media/"+folderFile.getmID()+"/TLS_"+String.format("%09d",index)+".jpg";
                albumFile.setmUrl(oriPre);
                albumFile.setmID("TLS_"+String.format("%09d",index));
                albumFile.setMediaType(4);
                albumFolder.addAlbumFile(albumFile);
            }


        }
        // Shows the total frame count and how many frames the sampling kept.
        num_text.setText(getString(R.string.Total)+max+getString(R.string.TotalEnd)+", "+getString(R.string.SelectedForDisplaying)+albumFolder.getAlbumFiles().size()+getString(R.string.SelectedForDisplayingEnd));




    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("回调","回调回来哦！"+resultCode);
        // Only the FolderSetting request is handled, and its result code is read as the step
        // itself.
        if(requestCode==1){
            L.v("");
            //重新赋值
            folderShowItems= resultCode;
            // The list is emptied first so initDatas does not append to the old frames before the
            // adapter is told to redraw.
            albumFolder.getAlbumFiles().clear();
            initDatas();
            mAdapter.notifyDataSetChanged();

        }

    }
    AlertView alertView;
    private void showError() {
        // The dialog is built on the first failed attempt and reused on later ones.
        if (alertView == null)
            alertView = new AlertView(null, getString(R.string.less8), null, new String[]{getString(R.string.confirm)},
                    null, oThis,  AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    //如果位置为0，则意味着点击了OK
                    if (position == 0) {
                        alertView.dismiss();
                    }
                }
            });
        alertView.show();
        alertView.setCancelable(true);
    }
}
