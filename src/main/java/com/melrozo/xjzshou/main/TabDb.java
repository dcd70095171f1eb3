/*
 * Supplies four parallel per-tab arrays (label strings, normal icons, selected icons and fragment
 * classes) indexed by tab position: 0 camera, 1 album, 2 tutorial, 3 about. Each call builds a new
 * array.
 */
package com.melrozo.xjzshou.main;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.fragment.About;
import com.melrozo.xjzshou.fragment.AlbumTabFragment;
import com.melrozo.xjzshou.fragment.CoursePagerFragment;
import com.melrozo.xjzshou.fragment.DevicePagerFragment;

public class TabDb {

	// 底部导航栏文字TXT

	public static int[] getTabsTxt() {
		return new int[]{R.string.camera, R.string.album, R.string.tutorial, R.string.about};
	}

	// 底部导航栏图标
	public static int[] getTabsImg() {
		return new int[]{R.drawable.a_nor, R.drawable.album_nor, R.drawable.b_nor, R.drawable.about_nor};
	}

	// 底部导航栏图标
	public static int[] getTabsImgLight() {
		return new int[]{R.drawable.a_sel, R.drawable.album_sel, R.drawable.c_sel, R.drawable.about_sel};
	}

	// 底部导航栏Fragment
	@SuppressWarnings("rawtypes")
	public static Class[] getFragments() {
		// MainActivity hands these classes to FragmentTabHost.addTab, which creates the fragment
		// for each tab.
		return new Class[]{DevicePagerFragment.class, AlbumTabFragment.class, CoursePagerFragment.class, About.class};
	}
}
