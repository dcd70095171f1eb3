/*
 * Fills the inherited date-sorted album from the camera's HTTP interface. initMediaRead requests
 * the media list through deviceHTTPUtil, parses it with Gson in the network callback and turns
 * each entry into an AlbumFile. Then, on the UI thread, it filters by mFunction, sorts with
 * sortFiles and passes the folder to showDeviceMedia. Deletion copies the checked files, asks for
 * confirmation and sends one request per file, reloading once the last one has answered. download
 * only builds DownloadBeans and starts DownloadActivity with them.
 */
package com.melrozo.xjzshou.fragment;

import android.content.Intent;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DownloadActivity;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.AlbumFolder;
import com.melrozo.xjzshou.album.app.album.AlbumFragment_DateSort;
import com.valterix.bean.DeviceBean;
import com.valterix.download.DownloadBean;
import com.valterix.log.L;
import com.valterix.net.DeviceHTTPUtil;
import com.valterix.net.RequestBean;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import es.dmoral.toasty.Toasty;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The camera's album, newest first under a header per day: lists the camera's files, deletes the
 * checked ones on the camera and hands the checked files to the downloads screen.
 *
 * Media endpoints of the camera (base = DeviceBean.getPresentationURL(), ending with "/"; every
 * request carries "?access_token=<token>", added by DeviceHTTPUtil):
 *   GET base + "medialist"  ->  {"files":[{"name":"IMG_0001.JPG","type":1,"date":"2024-05-01 10:20:30",
 *       "size":123456,"duration":0,"frames":0}, ...]}
 *       type 1 photo, 2 video, 3 time-lapse folder; date in the camera's local time; size in bytes;
 *       duration of a video in seconds; frames = frame count of a time-lapse folder.
 *   GET base + "media/" + name  ->  the file (Range requests answered); a time-lapse folder's frames
 *       are base + "media/" + folder + "/TLS_%09d.jpg", numbered from 1.
 *   GET base + "media/thumb/" + name  ->  a small JPEG (a photo scaled down, a video's first frame,
 *       a folder's first frame); a frame's: base + "media/thumb/" + folder + "/TLS_%09d.jpg".
 *   GET base + "delete/" + name  ->  200 when deleted (a folder with its frames), 404 when unknown.
 */
public class PhotoDeviceFragment_DateSort extends AlbumFragment_DateSort {

    /**
     * Every request of this fragment, the list and the deletes alike, goes through this one
     * instance.
     */
    private final DeviceHTTPUtil deviceHTTPUtil = new DeviceHTTPUtil();

    /**
     * One entry of the camera's media list.
     */
    static class MediaBean {
        /**
         * Gson fills these fields by name, so each must keep the spelling of its JSON key, or it
         * stays at its default.
         */
        String name;
        int type;
        String date;
        long size;
        long duration;
        long frames;
    }

    static class MediaListBean {
        /**
         * Null when the response has no "files" key; initMediaRead treats that as a failure.
         */
        List<MediaBean> files;
    }

    /**
     * A file deleted in the preview: the list is read again.
     */
    @Override
    public void onDeleteItem(String filePath) {
        initMediaRead();
    }

    /**
     * Asks the camera for its files and shows those of the chosen kind (mFunction: 0 photos,
     * 1 videos, 3 time-lapse folders, 2 all).
     */
    @Override
    protected void initMediaRead() {
        if (deviceBean == null) {
            // With no camera no request is made, and showDeviceMedia gets null, as it does on a
            // failure.
            showDeviceMedia(null);
            return;
        }
        final String base = deviceBean.getPresentationURL();
        deviceHTTPUtil.Call(oThis, new RequestBean(base + "medialist", deviceBean, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.v("medialist failed: " + e);
                showFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that a refused answer can be logged
                // with its text.
                String result = response.body().string();
                MediaListBean list = null;
                if (response.isSuccessful()) {
                    // Parsed only on a 2xx status; for an empty body Gson returns null, which
                    // falls into the failure branch below.
                    list = new Gson().fromJson(result, MediaListBean.class);
                }
                if (list == null || list.files == null) {
                    L.v("medialist " + response.code() + " " + result);
                    showFailure();
                    return;
                }
                final ArrayList<AlbumFile> files = new ArrayList<>();
                // One token per camera, looked up by SSID and appended to every file URL built
                // below.
                String token = DeviceHTTPUtil.tokenBeanHashMap.get(deviceBean.getWifiSsid()).getAccess_token();
                for (MediaBean media : list.files) {
                    files.add(toAlbumFile(media, base, "?access_token=" + token));
                }
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The answer can arrive after the fragment has left its activity; then
                        // nothing is shown.
                        if (!isAdded()) return;
                        AlbumFolder folder = new AlbumFolder();
                        for (AlbumFile file : files) {
                            if (isShownType(file.getMediaType())) folder.addAlbumFile(file);
                        }
                        // Sorting happens after filtering, so only the kind being shown is
                        // ordered; subclasses change the order by overriding sortFiles.
                        sortFiles(folder.getAlbumFiles());
                        showDeviceMedia(folder);
                    }
                });
            }
        }));
    }

    private void showFailure() {
        oThis.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                // Network errors, non-2xx statuses and unreadable lists all end here, with a toast
                // and then showDeviceMedia called with null.
                Toasty.info(oThis, getString(R.string.FailedToLoad)).show();
                showDeviceMedia(null);
            }
        });
    }

    private boolean isShownType(int mediaType) {
        // mFunction 0 keeps type 1, 1 keeps type 2 and 3 keeps type 3, while 2 and any other value
        // keep everything; so with mFunction 1 a file of type 1 is dropped.
        switch (mFunction) {
            case 0:
                return mediaType == 1;
            case 1:
                return mediaType == 2;
            case 3:
                return mediaType == 3;
            default:
                return true;
        }
    }

    /**
     * Newest first, so the files of one day stay together under their header.
     */
    protected void sortFiles(List<AlbumFile> files) {
        Collections.sort(files, new Comparator<AlbumFile>() {
            @Override
            public int compare(AlbumFile a, AlbumFile b) {
                // Comparing b before a gives descending order: a file dated 10:20 sorts ahead of
                // one from 09:00 on the same day.
                return Long.compare(b.getAddDate(), a.getAddDate());
            }
        });
    }

    /**
     * A camera file: path and thumbnail are URLs with the token, mUrl the file's URL without it.
     * A time-lapse folder's path is its cover and its thumbPath the part Folder puts between
     * "/media/" and a frame's name.
     */
    static AlbumFile toAlbumFile(MediaBean media, String base, String tail) {
        AlbumFile file = new AlbumFile();
        // The camera's file name serves as the id, and both delete and newDownloadBean use it.
        file.setmID(media.name);
        file.setMediaType(media.type);
        file.setSize(media.size);
        file.setDuration(media.duration);
        file.setTimelapse_end_index(media.frames);
        try {
            // SimpleDateFormat is not thread-safe, and this one is local to the call. It reads the
            // camera's local time in the phone's default time zone; an unparsable date is logged
            // and leaves addDate unset.
            file.setAddDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(media.date).getTime());
        } catch (ParseException e) {
            L.v("no date for " + media.name);
        }
        // mUrl carries no token, so it does not change when the token does; newDownloadBean
        // derives its id from it.
        file.setmUrl(base + "media/" + media.name);
        if (media.type == 3) {
            // For folder F, path is base + "media/thumb/F" + tail and thumbPath is "thumb/F/", a
            // relative piece with no base and no token.
            file.setPath(base + "media/thumb/" + media.name + tail);
            file.setThumbPath("thumb/" + media.name + "/");
        } else {
            file.setPath(base + "media/" + media.name + tail);
            // For IMG_1.JPG, path is base + "media/IMG_1.JPG" + tail and the thumbnail is base +
            // "media/thumb/IMG_1.JPG" + tail.
            file.setThumbPath(base + "media/thumb/" + media.name + tail);
        }
        return file;
    }

    /**
     * What the downloads screen needs for one camera file; the id is also its notification's.
     */
    public static DownloadBean newDownloadBean(AlbumFile file, DeviceBean deviceBean) {
        DownloadBean bean = new DownloadBean();
        // The same URL always yields the same id, and a hash of 0 is replaced by 1, so the id is
        // never 0.
        int id = file.getmUrl().hashCode();
        bean.setId(id == 0 ? 1 : id);
        bean.setFileName(file.getmID());
        bean.setUrl(file.getmUrl());
        bean.setDeviceBean(deviceBean);
        return bean;
    }

    /**
     * Time-lapse folders are no single file and are left out.
     */
    @Override
    public void download() {
        if (mCheckedList == null) return;
        ArrayList<DownloadBean> list = new ArrayList<>();
        for (AlbumFile file : mCheckedList) {
            if (file.getMediaType() != 3) {
                list.add(newDownloadBean(file, deviceBean));
            }
        }
        // If nothing was checked, or only time-lapse folders were, nothing starts and select mode
        // stays on.
        if (list.isEmpty()) return;
        Intent intent = new Intent(oThis, DownloadActivity.class);
        intent.putParcelableArrayListExtra("download_list", list);
        startActivity(intent);
        // Select mode ends only after DownloadActivity has been started.
        leaveSelectMode();
    }

    @Override
    public void delete() {
        if (mCheckedList == null || mCheckedList.isEmpty()) return;
        // A copy, so the files to delete stay fixed even if the selection changes before the user
        // confirms.
        final ArrayList<AlbumFile> files = new ArrayList<>(mCheckedList);
        AlertView alertView = new AlertView(null, getString(R.string.Confirm_to_delete), getString(R.string.cancel), null,
                new String[]{getString(R.string.delete_str)}, oThis, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    deleteOnCamera(files);
                }
            }
        });
        alertView.show();
        alertView.setCancelable(true);
    }

    /**
     * Deletes the files on the camera one request each; when all have answered the list is read
     * again.
     */
    private void deleteOnCamera(ArrayList<AlbumFile> files) {
        // left counts the answers still outstanding, and the callback that brings it to 0 runs the
        // final step exactly once; the counters are atomic because the callbacks may arrive on
        // different threads.
        final AtomicInteger left = new AtomicInteger(files.size());
        final AtomicInteger failed = new AtomicInteger();
        for (final AlbumFile file : files) {
            deviceHTTPUtil.Call(oThis, new RequestBean(deviceBean.getPresentationURL() + "delete/" + file.getmID(), deviceBean, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    L.v("delete failed " + file.getmID() + " " + e);
                    // A network error counts as a failure and also as an answer, so the reload is
                    // not held up.
                    failed.incrementAndGet();
                    done();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // 404 for an unknown file, and any other non-2xx status, counts as failed.
                    if (!response.isSuccessful()) {
                        L.v("delete refused " + file.getmID() + " " + response.code());
                        failed.incrementAndGet();
                    }
                    // The body is never read, so the response is closed here to release the
                    // connection.
                    response.close();
                    done();
                }

                private void done() {
                    if (left.decrementAndGet() > 0) return;
                    oThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // With three files and one refused, failed is 1 and left reaches 0 on
                            // the third answer, so one toast appears, select mode ends and the
                            // list is read again.
                            if (failed.get() > 0) {
                                Toasty.info(oThis, getString(R.string.album_delete_failed)).show();
                            }
                            leaveSelectMode();
                            initMediaRead();
                        }
                    });
                }
            }));
        }
    }

    private void leaveSelectMode() {
        empty();
        // initSelectButton runs only while check boxes are enabled, which depends on a static flag
        // that AlbumTabFragment sets.
        if (!AlbumFile.isDisabledChecked) {
            initSelectButton();
        }
    }
}
