/*
 * Shows the "shootcase" section of the same external-storage course list as a tappable list, where
 * a tap opens HelpActivity with the entry's article as the "url" extra. Unlike the usage page, it
 * asks for no permission and reads and parses the file directly while the view is created. Entries
 * whose display is "no" are left out of mDatas, and the adapter shows that filtered list.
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
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.HelpActivity;
import com.melrozo.xjzshou.adapter.ListViewAdapterWithViewHolder_course;

import java.io.File;
import java.util.ArrayList;

public class CourseListFragment2 extends BaseFragment {

    private ListView listView;
    private ListViewAdapterWithViewHolder_course listViewAdapterWithViewHolder;
    private ArrayList<ExampleBean> mDatas;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_list, container, false);
        listView = (ListView) view.findViewById(R.id.swipe_menu_listview);
        // The file is read on each view creation; if it is missing or empty, the list gets no
        // adapter and mDatas stays null.
        String jsonPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName()+"/html/list.json";
        String json = FileUtils.readTextFile(new File(jsonPath));
        L.v("json="+json);
        if (!TextUtils.isEmpty(json)) {
            JsonParser parser = new JsonParser();
            // Array elements wrap items under indexed keys: element 0 holds "shootcase0" and
            // element 1 holds "shootcase1", so keys must match array positions.
            JsonArray jsonArray = parser.parse(json).getAsJsonObject().getAsJsonArray("shootcase");
            mDatas = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                JsonObject item = jsonObject.getAsJsonObject("shootcase" + i);
                // Display compares case-sensitively with "no"; a null or any other value keeps the
                // entry.
                ExampleBean exampleBean = new Gson().fromJson(item, ExampleBean.class);
                L.v("图片"+exampleBean.getBackground());
                if (exampleBean.getDisplay()!=null&&exampleBean.getDisplay().equals("no")) {
                    // 隐藏的条目不显示
                } else {
                    mDatas.add(exampleBean);
                }
            }
            listViewAdapterWithViewHolder = new ListViewAdapterWithViewHolder_course(getContext(), mDatas);
            listView.setAdapter(listViewAdapterWithViewHolder);
        }
        // Tap positions index the filtered mDatas, the same list given to the adapter above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(oThis,HelpActivity.class);
                intent.putExtra("url",mDatas.get(i).getArticle());
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }
}
