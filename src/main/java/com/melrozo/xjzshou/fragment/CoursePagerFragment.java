/*
 * Hosts the two course lists as ViewPager pages, switched by two tabs with an underline each, and
 * has a hidden trigger that opens user settings. On view creation, it unpacks a bundled raw zip
 * into the app's external html folder when that folder is empty, so the list pages can read
 * list.json there. After the view state is restored, the host activity's "tab2" extra chooses the
 * starting page. onPageSelected keeps the two underlines in step with the current page.
 */
package com.melrozo.xjzshou.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valterix.log.L;
import com.valterix.utils.FileUtils;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.UserSetting;
import com.melrozo.xjzshou.adapter.CouresPagerAdapter;
import com.melrozo.xjzshou.adapter.ListViewAdapterWithViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CoursePagerFragment extends  BaseFragment implements  ViewPager.OnPageChangeListener{

    private View tab1;
    private View tab2;
    private View lineView1;
    private View lineView2;

    /**
     * The tab listeners read this field; it is set later in onCreateView, and clicks arrive only
     * after that method returns.
     */
    private ViewPager viewPager;

    /**
     * 管理Fragment
     */
    private List<Fragment> mFragments;
    private ListViewAdapterWithViewHolder listViewAdapterWithViewHolder;
    private CouresPagerAdapter couresPagerAdapter;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_pager, container, false);

        lineView1 = view.findViewById(R.id.line1);
        lineView2 = view.findViewById(R.id.line2);
        tab1 = view.findViewById(R.id.tab1);
        tab2 = view.findViewById(R.id.tab2);
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        view.findViewById(R.id.userSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUserSettingClick();
            }
        });
        // This is the folder the list pages read html/list.json from. It is filled only when
        // empty, so existing files are never overwritten, and an IOException is only printed,
        // leaving the lists with no file to load.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + oThis.getPackageName()+"/html";
        if(FileUtils.isDirectoryEmpty(path)){
            //目录为空，解压
            try {
                L.v("解压缩成功！");
                FileUtils.unZipRaw(oThis, R.raw.course_cn_v2,path);
                L.v("路径="+path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Page order matters: index 0 is the usage list and index 1 is the shootcase list,
        // matching tab1 and tab2 and the underline logic.
        mFragments = new ArrayList<>();
        Fragment fragment1 = new CourseListFragment1();
        Fragment fragment2 = new CourseListFragment2();



        mFragments.add(fragment1);
        mFragments.add(fragment2);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        couresPagerAdapter = new CouresPagerAdapter(getChildFragmentManager(), mFragments);
        viewPager.setAdapter(couresPagerAdapter);
        // A limit of 2 keeps both pages, and the lists they loaded, alive while switching.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The host activity's int extra "tab2" picks the page, over the one the ViewPager put back
        // when the tab is shown again; without it that page stays (0 at first).
        int tab = getActivity().getIntent().getIntExtra("tab2", viewPager.getCurrentItem());
        viewPager.setCurrentItem(tab);
    }



    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        L.v(i);
        // Any index other than 0 shows the second underline; with two pages, that means page 1.
        if (i==0){
            lineView1.setVisibility(View.VISIBLE);
            lineView2.setVisibility(View.GONE);
        }else{
            lineView1.setVisibility(View.GONE);
            lineView2.setVisibility(View.VISIBLE);
        }
        L.v("当前选择的是"+ i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    //快速连续点击5次进入用户设置
    private long lastClickTime = 0;
    private int clickCount = 0;

    private void onUserSettingClick() {
        // Example: clicks at 0, 300, 600, 900 and 1200 ms are each within 500 ms of the last, so
        // the count runs 1 to 5 and the fifth opens UserSetting; a 600 ms pause instead drops the
        // count back to 1.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            clickCount++;
        } else {
            clickCount = 1;
        }
        if (clickCount >= 5) {
            L.v("click 5!");
            // Zeroing the time makes the next click's gap huge, so counting restarts at 1 after
            // settings open.
            lastClickTime = 0;
            startActivity(new Intent(oThis, UserSetting.class));
        } else {
            lastClickTime = System.currentTimeMillis();
        }
    }
}
