/*
 * Plays one video file full screen with the screen kept on, showing an animated placeholder until
 * the player is ready. The path comes from the "path" extra, and bindViews wires the VideoView,
 * its MediaController and the listeners. A tap on the video toggles the controller and top bar
 * together, and they hide again after five seconds. On screens that setScreenSize treats as
 * notched, margins keep the page clear of the navigation bar and are recomputed on each
 * configuration change.
 */
package com.melrozo.xjzshou.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valterix.log.L;
import com.valterix.utils.ScreenAdapterUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melrozo.xjzshou.R;

import es.dmoral.toasty.Toasty;

public class VideoActivity extends AppCompatActivity {
    private VideoView videoView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before the content view is set, which is why the window
        // is set up before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the SimpleDraweeView in this
        // layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_video);



        bindViews(getIntent().getStringExtra("path"));
    }

    private void bindViews(String backUrl) {
        videoView = (VideoView) findViewById(R.id.videoView);
        // The placeholder image is loaded through Fresco from a fixed resource URI and animated
        // automatically.
        Uri loadListIconUri = Uri.parse("res:// /2131231026");
        final SimpleDraweeView progressBar = (SimpleDraweeView) findViewById(R.id.progressBar);
        progressBar.setController(Fresco.newDraweeControllerBuilder()
                .setUri(loadListIconUri).setAutoPlayAnimations(true).build());

        L.v("now playVideo:"+backUrl);
        // A null path only shows a toast. The controller and listeners are still set up, but
        // onPrepared never runs, so the placeholder stays visible.
        if(backUrl!=null) {
            videoView.setVideoPath(backUrl);
        }else{
            Toasty.info(this, "no file!").show();
        }
        mediaController = new MediaController(this,true);//true说明有快进快退按钮
        videoView.setMediaController(mediaController);//绑定MediaController

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //组件创建完毕后执行此回调方法，该方法有一个代表底层MediaPlayer的MediaPlayer参数
                //通常在此方法中调用start()方法播放
                Log.i("tag","--------------视频准备完毕,可以进行播放.......");
                progressBar.setVisibility(View.GONE);
                // Playback starts only here, once the player is prepared, at the same moment the
                // placeholder is hidden.
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                //视频播放完成后回调此方法
                Log.i("tag","------------------视频播放完毕..........");
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //视频出现错误时执行此回调方法

                Toasty.info(getApplicationContext(), "Play Error!").show();
                Log.i("tag","---------------------视频播放失败...........");
                // Returning false reports the error as unhandled, which under MediaPlayer's rules
                // leads on to the completion listener.
                return false;
            }

        });
        final View mTop = findViewById(R.id.layout_top);
        final Runnable mFadeOut = new Runnable() {

            @Override
            public void run() {
                mediaController.hide();
                mTop.setVisibility(View.GONE);
            }

        };
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                L.v("触摸了屏幕！控制栏");
                // Only the finger-up event toggles the bar; down and move events are consumed
                // without effect, so one tap toggles once.
                if(motionEvent.getAction()!=MotionEvent.ACTION_UP)
                    return true;
                if(mediaController.isShowing()){
                    L.v("控制栏隐藏");
                    mediaController.removeCallbacks(mFadeOut);
                    mediaController.hide();
                    mTop.setVisibility(View.GONE);
                }else{
                    L.v("控制栏显示");
                    // show(0) keeps the controller up with no timeout of its own, so mFadeOut is
                    // the only timer. Removing it first means each tap restarts the five-second
                    // count.
                    mediaController.show(0);
                    mediaController.removeCallbacks(mFadeOut);
                    mediaController.postDelayed(mFadeOut, 5000);
                    mTop.setVisibility(View.VISIBLE);

                }
                return true;

            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoActivity.this.finish();
            }
        });



        // Called after mediaController is created, since the landscape branch of setScreenSize
        // pads it.
        setScreenSize();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            Log.i("tag","---------------------视频页面按下键...........");

            System.out.println("按下了back键   onBackPressed()");
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    /**
     * 当屏幕的朝向发生改变时调用此方法
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);//这里必须要调用父方法

        L.v("屏幕切换横竖了！！！");
        setScreenSize();
    }

    /**
     * 获取底部导航栏高度
     */
    public float getNavigationBarHeight(){
        Resources resources = this.getResources();

        // getIdentifier returns 0 when the system has no such dimension, and the method then
        // reports a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimension(resourceId);
        }
        return 0;
    }

    public void setScreenSize() {
        View mainView = findViewById(R.id.videoAllPage);
        // Only notched screens get margins; on others the layout keeps whatever margins it already
        // has.
        if (!ScreenAdapterUtil.hasNotchScreen(this)) {
            return;
        }
        float navigationBarHeight = getNavigationBarHeight();

        // Rounded to whole pixels, the unit of the margins set below.
        navigationBarHeight = (int) (navigationBarHeight + 0.5f);
        // The cast requires videoAllPage to sit inside a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();
        float topBarHeight = 0;
        // Orientation 1 is portrait, where the bar height becomes the bottom margin and the right
        // margin is 0. In any other orientation the bar is taken to be on the right, so a height
        // of 126 pixels becomes the right margin with no bottom margin.
        if (getResources().getConfiguration().orientation != 1)//横屏
        {

            // The controller padding uses the same pixel height, unrounded.
            mediaController.setPadding(0, 0, (int) getNavigationBarHeight(), 0);
            topBarHeight = navigationBarHeight;
            navigationBarHeight = 0;
        }

        layoutParams.bottomMargin = (int) navigationBarHeight;
        layoutParams.rightMargin = (int) topBarHeight;
        L.v("原来宽度："+layoutParams.width);
        L.v("现在宽度："+layoutParams.width);
        mainView.setLayoutParams(layoutParams);
    }
}
