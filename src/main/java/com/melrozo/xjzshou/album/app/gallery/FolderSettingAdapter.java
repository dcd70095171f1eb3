/*
 * Backs the list of sampling choices shown by FolderSetting. The constructor turns the frame count
 * into rows, each pairing a step with the number of frames that step would show.
 * onCreateViewHolder inflates a row and hands it the current listeners. onBindViewHolder writes
 * the row text and ticks the row matching the current step, while ViewHolder forwards taps and
 * long presses to the listeners.
 */
package com.melrozo.xjzshou.album.app.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.album.impl.OnCheckedClickListener;
import com.melrozo.xjzshou.album.impl.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FolderSettingAdapter extends RecyclerView.Adapter<FolderSettingAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Rows in ascending step order. FolderSetting relies on this order to turn a tapped position
     * back into a step.
     */
    private List<NumsInfo> NumsInfos;
    private OnItemClickListener mItemClickListener;
    private OnCheckedClickListener mCheckedClickListener;
    private View.OnLongClickListener mLongClickListener;
    private Context othis;


    class NumsInfo{
        NumsInfo(int folderShowItems,int showNums){
            this.folderShowItems=folderShowItems;
            this.showNums=showNums;
        }
        int folderShowItems;
        int showNums;
    }
    //是否显示标识
    private boolean showId = true;
    //一列标识
    private boolean oneLine = false;
    /**
     * Current step, passed in by FolderSetting; the row with this step gets the tick.
     */
    int folderShowItems;
    int max;
    public FolderSettingAdapter(Context context, int folderShowItems, int max)
    {
        L.v("folderShowItems:"+folderShowItems+" "+max);
        this.folderShowItems =folderShowItems;
        this.max=max;
        mInflater = LayoutInflater.from(context);
        this.othis=context;
        NumsInfos = new ArrayList<NumsInfo>();
        // Each step is offered only once max reaches its threshold, and the thresholds rise with
        // the step, so the rows always form a prefix of 1, 2, 5, 10, 25, 100, 200. A max below 1
        // gives no rows at all.
        if(max>=1)
            NumsInfos.add(new NumsInfo(1,max));
        // showNums is the ceiling of max divided by step, which matches how many indices Folder
        // keeps. Max 120 gives 60, 24, 12 and 5 for steps 2, 5, 10 and 25, and stops there because
        // 120 is under 200.
        if(max>=4)
            NumsInfos.add(new NumsInfo(2,max/2+((max%2==0)?0:1) ));
        if(max>=10)
            NumsInfos.add(new NumsInfo(5,max/5 +((max%5==0)?0:1)  ));
        if(max>=20)
            NumsInfos.add(new NumsInfo(10,max/10 +((max%10==0)?0:1) ));
        if(max>=50)
            NumsInfos.add(new NumsInfo(25,max/25 +((max%25==0)?0:1)   ));
        if(max>=200)
            NumsInfos.add(new NumsInfo(100,max/100 +((max%100==0)?0:1)   ));
        if(max>=400)
            NumsInfos.add(new NumsInfo(200,max/200 +((max%200==0)?0:1)   ));


    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {

        /**
         * Listeners are copied at construction, so a setter called after holders exist does not
         * reach those holders.
         */
        private final OnItemClickListener mItemClickListener;
        private final OnCheckedClickListener mCheckedClickListener;
        private final View.OnLongClickListener mLongClickListener;
        TextView folderShowItems;
        TextView showNums;
        ImageView tick;

        int initPosition;

        public ViewHolder(View itemView,OnItemClickListener itemClickListener,OnCheckedClickListener checkedClickListener,View.OnLongClickListener longClickListener) {
            super(itemView);
            itemView.setOnLongClickListener(this  ); //长按
            itemView.setOnClickListener(this);       //单击
            mItemClickListener=itemClickListener;
            mCheckedClickListener=checkedClickListener;
            mLongClickListener=longClickListener;
        }
        public void setMTxt(){

        }

        @Override
        public boolean onLongClick(View v) {//长按
            // The listener's answer decides whether the long press is handled, so a handled one
            // is followed by no click.
            return mLongClickListener.onLongClick(v);
        }

        @Override
        public void onClick(View v) {//单击

            L.v("点击了图片");
            // getAdapterPosition gives the row's current position, which FolderSetting maps to a
            // step.
            mItemClickListener.onItemClick( v,    getAdapterPosition());

        }
    }

    /**
     * 设置item点击监听事件
     *
     * @param itemClickListener item点击事件监听器
     */
    public void setItemClickListener(OnItemClickListener itemClickListener)
    {

        this.mItemClickListener = itemClickListener;
    }

    public View.OnLongClickListener getLongClickListener() {
        return mLongClickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
    }

    public void setCheckedClickListener(OnCheckedClickListener checkedListener) {
        this.mCheckedClickListener = checkedListener;
    }

    @Override
    public int getItemCount()
    {

        return  NumsInfos.size();
    }

    /**
     * 更新 item 显示内容
     *
     * @param holder   视图持有者
     * @param position 索引
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        L.v("设置："+position);
        //最新的位置
        int pos = position;
        NumsInfo numsInfo  = NumsInfos.get(pos);

        // Step 1 is labelled as selecting all frames, and every other step reads as one in every
        // N.
        if(numsInfo.folderShowItems==1){
            holder.folderShowItems.setText( othis.getString(R.string.SelectAll));
        }else {
            holder.folderShowItems.setText(othis.getString(R.string.FolderShowSelect)+"1/"+numsInfo.folderShowItems   + othis.getString(R.string.FolderShowSelectRight) );
        }
        holder.showNums.setText(othis.getString(R.string.CanShow)+numsInfo.showNums+othis.getString(R.string.Photos));
        L.v("folderShowItems:"+numsInfo.folderShowItems+"="+ folderShowItems);
        // INVISIBLE keeps the tick's space so rows stay aligned. If the current step matches no
        // row, for example 0, no row is ticked.
        if(numsInfo.folderShowItems==folderShowItems){
            holder.tick.setVisibility(View.VISIBLE);
        }else{
            holder.tick.setVisibility(View.INVISIBLE);
        }



    }

    /**
     * 创建视图持有者
     *
     * @param viewGroup 父容器
     * @param type      类型
     * @return 视图持有者
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
    {
        View view = mInflater.inflate(  R.layout.item_folder_setting, viewGroup, false);
        // Each holder takes the listeners held by the adapter at this moment.
        ViewHolder holder=new ViewHolder(view,mItemClickListener,mCheckedClickListener,mLongClickListener);
        holder.showNums=(TextView) view.findViewById(R.id.showNums);
        holder.folderShowItems=(TextView) view.findViewById(R.id.folderShowItems);
        holder.tick=(ImageView) view.findViewById(R.id.tick);

        return holder;
    }
}
