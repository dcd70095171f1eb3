/*
 * Shows a horizontal RecyclerView of ten labelled items that snaps an item into place and, on each
 * scroll, rescales every visible item by how near it sits to the middle of the screen. MyAdapter
 * supplies the item views. mOnScrollListener recomputes scale and text colour from each child's
 * gaps to the left and right screen edges, and LinearSnapHelper settles a fling on one item.
 */
package com.melrozo.xjzshou.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.xxx.GalleryItemDecoration;

public class ScrollingActivity extends AppCompatActivity {

    private RecyclerView mRecycleView;
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private int mScreenWidth, mMinWidth, mMaxWidth;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 0.8f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        mRecycleView = (RecyclerView) findViewById(R.id.rv);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecycleView.setLayoutManager(mLinearLayoutManager);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        // On a 1080-pixel-wide screen, mMinWidth is (int)(1080 * 0.28) = 302 and mMaxWidth is 1080
        // - 2 * 302 = 476.
        mMinWidth = (int) (mScreenWidth * 0.28f);
        mMaxWidth = mScreenWidth - mMinWidth * 2;
        String[] data = new String[10];
        for (int i = 0; i < data.length; i++) {
            data[i] = "name -" + (i + 1);
        }
        mAdapter = new MyAdapter(data);
        mRecycleView.setAdapter(mAdapter);
        mRecycleView.scrollToPosition(50);
        mRecycleView.addOnScrollListener(mOnScrollListener);
        mRecycleView.addItemDecoration(new GalleryItemDecoration());
        LinearSnapHelper linearSnapHelper = new LinearSnapHelper();
        // Once attached, the snap helper stops a fling with the nearest item centred.
        linearSnapHelper.attachToRecyclerView(mRecycleView);
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        int viewHeight=0;
        int offsetY=0;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            L.v("onScrollStateChanged");
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            L.v("onScrolled");

            int childCount = rv.getChildCount();
            Log.e("tag",""+childCount);
            for (int i = 0; i < childCount; i++) {
                View childAt = rv.getChildAt(i);
                // Every child is cast to LinearLayout and its first child to TextView, so the
                // item_list layout must have that shape.
                LinearLayout parent = (LinearLayout) childAt;
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) parent.getLayoutParams();
                // Each scroll pass sets every visible item to 200 by 200 pixels, whatever size the
                // item layout asked for.
                lp.height = 200;
                lp.width = 200;
                int left = parent.getLeft();
                int right = mScreenWidth - parent.getRight();
                float percent;
                // An item partly off either edge gets percent 0 and so the smallest scale.
                // Otherwise percent is the smaller gap over the larger one, which is 1 when the
                // item is centred.
                if(left<0 || right<0){
                    percent=0;
                }else {
                    percent = Math.min(left, right) * 1.0f / Math.max(left, right);
                }
                Log.e("tag","percent = "+percent);
                // With left 200 and right 300, percent is 200/300 = 0.667 and the scale is 0.5 +
                // 0.3 * 0.667 = 0.7; a centred item reaches 0.8.
                float scaleX = MIN_SCALE + (MAX_SCALE - MIN_SCALE)*Math.abs(percent);
                parent.setLayoutParams(lp);
                parent.setScaleY(scaleX);
                parent.setScaleX(scaleX);

                // The threshold is one third as a float. Left 100 and right 300 give exactly
                // 0.33333334 and stay black, while any item nearer the centre turns blue.
                if(percent>0.33333334f){
                    TextView tv = (TextView) parent.getChildAt(0);
                    tv.setTextColor(Color.BLUE);
                }else{
                    TextView tv = (TextView) parent.getChildAt(0);
                    tv.setTextColor(Color.BLACK);
                }

            }

        }
    };


    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String[] mDatas;

        public MyAdapter(String[] mDatas) {
            this.mDatas = mDatas;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(ScrollingActivity.this)
                    .inflate(R.layout.item_list, null);

            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
            };

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Log.e("tuanhui", "bind view");
            ImageView iv_pic = (ImageView) holder.itemView.findViewById(R.id.iv_pic);
            TextView tv_title = (TextView) holder.itemView.findViewById(R.id.tv_title);
            iv_pic.setImageResource(R.mipmap.ic_launcher);
            tv_title.setText(mDatas[position]);

        }

        @Override
        public int getItemCount() {


            return mDatas.length;
        }
    }
}
