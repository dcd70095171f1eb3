/*
 * Shows the "usage" section of a JSON course list from external storage as a tappable list, where
 * a tap opens HelpActivity with that entry's article as the "url" extra. onCreateView only builds
 * the view, sets the click listener and asks for storage permission. The data load waits for
 * onPermissionGranted, which parses the file, keeps entries whose display is not "no" in mDatas
 * and attaches the adapter. When permission is denied, an alert with a storage image is shown
 * instead.
 */
package com.melrozo.xjzshou.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valterix.bean.ExampleBean;
import com.valterix.log.L;
import com.valterix.utils.FileUtils;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.HelpActivity;
import com.melrozo.xjzshou.adapter.ListViewAdapterWithViewHolder_course;

import java.io.File;
import java.util.ArrayList;

public class CourseListFragment1 extends BaseFragment{

    /**
     * Request code sent with the storage permission request made in onCreateView.
     */
    private static final int CODE_PERMISSION_STORAGE = 1;



    private ListView listView;
    private ListViewAdapterWithViewHolder_course listViewAdapterWithViewHolder;
    /**
     * Only the visible entries, in file order; stays null until onPermissionGranted reads a
     * non-empty file.
     */
    private ArrayList<ExampleBean> mDatas;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_list, container, false);
         listView = (ListView) view.findViewById(R.id.swipe_menu_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mDatas, the filtered list handed to the adapter, so hidden
                // entries do not shift the positions.
                Intent intent = new Intent(oThis,HelpActivity.class);
                intent.putExtra("url",mDatas.get(i).getArticle());
                startActivity(intent);
            }
        });
        requestPermission(PERMISSION_STORAGE, CODE_PERMISSION_STORAGE);
        return view;
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // Reads html/list.json under a folder named after the package at the external storage
        // root; if the text is empty, mDatas stays unset and no adapter is attached.
        String jsonPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName()+"/html/list.json";
        String json = FileUtils.readTextFile(new File(jsonPath));
        L.v("json="+json);
        if (!TextUtils.isEmpty(json)) {
            JsonParser parser = new JsonParser();
            // Each array element wraps its item under the section name plus its index: element 0
            // holds "usage0" and element 1 holds "usage1", so keys must follow array positions.
            JsonArray jsonArray = parser.parse(json).getAsJsonObject().getAsJsonArray("usage");
            mDatas = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                JsonObject item = jsonObject.getAsJsonObject("usage" + i);
                ExampleBean exampleBean = new Gson().fromJson(item, ExampleBean.class);
                L.v("图片"+exampleBean.getBackground());
                if (exampleBean.getDisplay()!=null&&exampleBean.getDisplay().equals("no")) {
                    // 隐藏的条目不显示
                } else {
                    mDatas.add(exampleBean);
                }
            }
            // A new adapter is built on every call, replacing any earlier one on the list view.
            listViewAdapterWithViewHolder = new ListViewAdapterWithViewHolder_course(getContext(), mDatas);
            listView.setAdapter(listViewAdapterWithViewHolder);
        }

    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        permissionsAlertView(R.drawable.img_storage, (new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
            }
        }));
    }

}
