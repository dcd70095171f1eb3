/*
 * Runs file downloads as a bound service. A client binds, gets DownloadBinder, and calls
 * startDownload, pauseDownload or cancelDownload with a DownloadBean. Each start builds a
 * DownloadTask whose DownloadListener_s writes progress and a numeric status back to that bean,
 * refreshes a notification keyed by the bean id, and forwards the bean to the registered
 * DataCallback. mData and downloadTasksList are shared between the binder and the listeners, and
 * getDownload finds a bean's task by URL. When the last task succeeds, the bean list is cleared
 * and the service stops itself.
 */
package com.valterix.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DownloadActivity;
import com.melrozo.xjzshou.app.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadService extends Service {

    private static String loadUrlPath = "";
    private MyApplication app;
    private static final String UPLOAD_FILE = "com.nuoyuan.statistic.action.UPLOAD_FILE";
    /**
     * Beans passed to startDownload. An entry leaves only through cancelDownload when its task is
     * found, or when the final task succeeds and the list is cleared.
     */
    private ArrayList<DownloadBean> mData = new ArrayList<DownloadBean>();
    /**
     * One running task per started bean. The binder and the listeners add and remove entries, and
     * getDownload scans it by URL.
     */
    private ArrayList<DownloadTask> downloadTasksList = new ArrayList<DownloadTask>();
    private DownloadBinder mBinder = new DownloadBinder();

    /**
     * Used only for the foreground channel. Progress notifications go to the separate
     * "com.melrozo.xjzshou" channel built in getNotification.
     */
    public static final String CHANNEL_ID_STRING = "nyd001"; // 通知channelID
    public  ArrayList<DownloadBean> getmData() {
        return mData;
    }

    public  void setmData(ArrayList<DownloadBean> mData) {
        this.mData = mData;
    }


    public  ArrayList<DownloadTask> getDownloadTasksList() {
        return downloadTasksList;
    }

    public  void setDownloadTasksList(ArrayList<DownloadTask> downloadTasksList) {
        this.downloadTasksList = downloadTasksList;
    }

    public  interface DataCallback{
        void dataChanged(DownloadBean data);
    }

    public DataCallback getDataCallback() {
        return dataCallback;
    }

    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    /**
     * Null until a client registers one. Every listener callback checks for null before forwarding
     * the bean.
     */
    DataCallback dataCallback = null;

    /**
     * Ties one DownloadTask to its DownloadBean. The status values written here are 0 in
     * onProgress, 1 when paused, 3 when canceled, 4 on success and 5 on failure; startDownload
     * sets 2.
     */
    class DownloadListener_s implements DownloadListener {
        private DownloadBean downloadBean = null;

        public DownloadListener_s(DownloadBean downloadBean) {
            this.downloadBean = downloadBean;
        }

        public DownloadBean getDownloadBean() {
            return downloadBean;
        }

        public void setDownloadBean(DownloadBean downloadBean) {
            this.downloadBean = downloadBean;
        }

        @Override
        public void onProgress(int progress) {
            downloadBean.setProgress(progress);
            // The notification id is the bean id, so each progress call replaces the same
            // notification instead of adding one.
            getNotificationManager().notify(downloadBean.getId(), getNotification(downloadBean.getFileName()+getString(R.string.Downloading), progress));

            if (dataCallback != null) {
                // The status is reset to 0 only when a callback is registered.
                downloadBean.setStatus(0);
                dataCallback.dataChanged(downloadBean);
            }
            L.v("download_正在下载=" + downloadBean.getId());
        }


        @Override
        public void onSuccess(DownloadTask task) {
            if(downloadTasksList!=null){
                // The finished task is removed first so that the size check below can tell whether
                // anything is still running.
                downloadTasksList.remove(task);
            }
            L.v("download__还剩下"+downloadTasksList.size());
            // When the last task is done, the beans are cleared and the service is stopped; the
            // rest of this method still runs.
            if(downloadTasksList.size()==0){
                mData.clear();
                Intent intent = new Intent(DownloadService.this,DownloadService.class);
                stopService(intent);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(downloadBean.getId());
            }
            getNotificationManager().cancel(downloadBean.getId());
            // Progress -1 makes getNotification leave out the percent text and the bar.
            getNotificationManager().notify(downloadBean.getId(),getNotification(downloadBean.getFileName()+getString(R.string.DownloadCompleted),-1));
            L.v("成功！" + downloadBean.getId());

            String url = downloadBean.getUrl();
            // The name keeps its leading slash: a URL ending in /pics/a.jpg gives /a.jpg, which
            // File(parent, child) below places under genDir.
            String file_name = url.substring(url.lastIndexOf("/"));
            String genDir = "";
            try {
                // If the directory cannot be made, genDir stays empty.
                genDir = isExistDir("com.valterix.camera/photo/");
            } catch (IOException e) {
                L.v("创建文件夹失败" + file_name);
                e.printStackTrace();
            }

            File newFile = new File(genDir,file_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, the file is scanned directly and the resulting URI is broadcast
                // again. Older releases get a mounted broadcast for the parent directory instead.
                MediaScannerConnection.scanFile(DownloadService.this, new String[]{newFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        sendBroadcast(mediaScanIntent);
                    }
                });
            } else {
                String relationDir = newFile.getParent();
                File file = new File(relationDir);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
            }


            // Status 4 is published only after the notification and the media scan have been
            // started.
            downloadBean.setStatus(4);
            if (dataCallback != null) {
                dataCallback.dataChanged(downloadBean);
            }

        }

        @Override
        public void onFailed() {
            downloadBean.setStatus(5);
            if (dataCallback != null) {
                dataCallback.dataChanged(downloadBean);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(downloadBean.getId());
            }
            // The failure notification replaces the progress one under the same id and shows no
            // bar.
            getNotificationManager().notify(downloadBean.getId(),getNotification(downloadBean.getFileName()+getString(R.string.DownloadFailed),-1));
        }

        @Override
        public void onPaused() {
            // Pausing only updates the status; the notification keeps its last progress.
            downloadBean.setStatus(1);
            if (dataCallback != null) {
                dataCallback.dataChanged(downloadBean);
            }
        }

        @Override
        public void onCanceled() {
            // Canceling updates the status and leaves the foreground state on O and later, without
            // touching the notification here.
            downloadBean.setStatus(3);
            if (dataCallback != null) {
                dataCallback.dataChanged(downloadBean);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(downloadBean.getId());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // On O and later, the service enters the foreground at once with id 1000 and a blank
        // notification on CHANNEL_ID_STRING.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, "test", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            startForeground(1000, new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeats the foreground setup from onCreate on every start request, with a different
            // channel name. Creating a channel whose id already exists updates that channel
            // instead of adding a second one.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, "aTLi下载服务", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            startForeground(1000, new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }


    public class DownloadBinder extends Binder {

        /**
         * Hands clients the service itself, so they can reach getDownload, the lists and
         * setDataCallback.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }

        public void startDownload(DownloadBean downloadBean) {
            mData.add(downloadBean);
            if (downloadTasksList != null) {
                L.v("下载的地址："+downloadBean.getUrl());
                DownloadTask downloadTask = new DownloadTask(new DownloadListener_s(downloadBean));
                downloadTasksList.add(downloadTask);
                downloadTask.execute(downloadBean.getUrl()+"?access_token="+DeviceHTTPUtil.tokenBeanHashMap.get(downloadBean.getDeviceBean().getWifiSsid()).getAccess_token());
                // Promotes the service to the foreground under this bean's notification id, then
                // marks the bean with status 2.
                startForeground(downloadBean.getId(), getNotification(downloadBean.getFileName()+getString(R.string.Downloading), downloadBean.getProgress()));
                downloadBean.setStatus(2);
            }
        }

        public void pauseDownload(DownloadBean downloadBean) {
            if (downloadTasksList != null) {
                DownloadTask downloadTask = getDownload(downloadBean);
                if (downloadTask != null) {
                    L.v("download_停止=" + downloadBean.getId() + " status:" + downloadBean.getStatus());
                    // The action depends on the bean's current status. Status 1 pauses the running
                    // task. Status 2 drops the task and starts a fresh one for the same URL, with
                    // the token looked up again. Any other value does nothing.
                    if (downloadBean.getStatus() == 1) {
                        L.v("pauseDownload");
                        downloadTask.pauseDownload();
                    } else if (downloadBean.getStatus() == 2) {
                        L.v("restartDownload");

                        // The old task leaves the list before its replacement is added, so
                        // getDownload finds only the new one.
                        downloadTasksList.remove(downloadTask);
                        DownloadTask downloadTask_re = new DownloadTask(new DownloadListener_s(downloadBean));
                        downloadTasksList.add(downloadTask_re);
                        downloadTask_re.execute(downloadBean.getUrl()+"?access_token="+DeviceHTTPUtil.tokenBeanHashMap.get(downloadBean.getDeviceBean().getWifiSsid()).getAccess_token());
                    }
                }


            }
        }

        public void cancelDownload(DownloadBean downloadBean) {
            if (downloadTasksList != null) {
                DownloadTask downloadTask = getDownload(downloadBean);
                // A running task is canceled, and both the task and its bean are dropped from the
                // lists.
                if (downloadTask != null) {
                    L.v("download_取消=" + downloadBean.getId());
                    downloadTask.cancelDownload();
                    downloadTasksList.remove(downloadTask);
                    mData.remove(downloadBean);
                } else {
                    // When no task is found, any file of the same name in the public Downloads
                    // directory is deleted and the bean's notification is cleared. file_name
                    // starts with a slash, so plain concatenation forms the path.
                    if (downloadBean != null) {
                        String url = downloadBean.getUrl();
                        String file_name = url.substring(url.lastIndexOf("/"));
                        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                        File file = new File(directory + file_name);
                        if (file.exists()) {
                            file.delete();
                        }
                        getNotificationManager().cancel(downloadBean.getId());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            stopForeground(downloadBean.getId());
                        }
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    //根据DownloadBean 查找对应的downloadTask
    public DownloadTask getDownload(DownloadBean downloadBean) {

        DownloadTask resultTask = null;

        for (int i = 0; i < downloadTasksList.size(); i++) {
            DownloadTask task = downloadTasksList.get(i);

            // Matches on URL, and the first match wins. The cast holds because every task here is
            // built with a DownloadListener_s. The method returns null when nothing matches.
            if (TextUtils.equals(((DownloadListener_s) task.getListener()).getDownloadBean().getUrl(), downloadBean.getUrl())) {
                resultTask = task;
                break;
            }
        }

        return resultTask;
    }


    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    private Notification getNotification(String title, int progress) {
        if(!TextUtils.isEmpty(title)){
            // Keeps only the text after the last underscore, so cam_0007_a.jpg Downloading becomes
            // a.jpg Downloading. With no underscore, the index is -1 + 1 = 0 and the whole title
            // is kept.
            title = title.substring(title.lastIndexOf("_")+1);
        } else {
            title = "";
        }
        //8.0 create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.melrozo.xjzshou";
            String channelName = "Channel One";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // A silent channel, separate from CHANNEL_ID_STRING, with no lights, badge, vibration
            // or sound. It is created again on every call.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            //lockscreenVisibility
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager().createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, DownloadActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setChannelId("com.melrozo.xjzshou");
        // Only the first post under an id alerts the user; later progress updates are silent.
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setContentIntent(pi);
        builder.setContentTitle(title);
        // Progress 0 or -1 gives a notification with only a title. Values from 1 to 100 add
        // percent text and a bar with a maximum of 100.
        if (progress > 0) {
            builder.setContentText(progress + "%");
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }


    private String isExistDir(String saveDir) throws IOException {
        // 下载位置之SD卡
        File externalDir = Environment.getExternalStorageDirectory();
        File downloadFile = new File(externalDir, saveDir);
        // mkdirs returns false when the directory already exists as well as when it fails.
        // createNewFile is then tried and may throw IOException, which onSuccess catches.
        // Otherwise the absolute path is returned.
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }
}
