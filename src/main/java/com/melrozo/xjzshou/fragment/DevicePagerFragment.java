/*
 * Draws the camera list from mDatas, which DeviceFragment_Base keeps, showing each row's SSID and
 * online text. Every resume reloads and redraws the list. While the shared XwebView from
 * MyApplication exists, the fragment installs a listener on it whose events run isDeviceOnline on
 * the UI thread, and onDestroy removes that listener if it is still this fragment's. Item taps go
 * to startDevicePage, and the add button opens PromptActivity1_2 with REQUEST_CONFIRM.
 */
package com.melrozo.xjzshou.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.DeviceListActivity;
import com.melrozo.xjzshou.activity.PromptActivity1_2;
import com.melrozo.xjzshou.view.XwebView;

/**
 * The camera tab, also shown by DeviceListActivity: the saved cameras with their SSID and online
 * state. A tap opens the camera (startDevicePage), + starts adding one through the guide pages,
 * and every return to the list reloads it and looks for the cameras on the network.
 */
public class DevicePagerFragment extends DeviceFragment_Base {
    private ListView listView;
    private DeviceAdapter adapter;
    /**
     * The listener last installed on the shared XwebView, kept so that onDestroy can tell whether
     * it is still this fragment's.
     */
    private XwebView.OnWebViewMinListener minListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_pager, container, false);
        listView = (ListView) view.findViewById(R.id.device_list);
        // The ListView shows this view whenever the adapter reports zero rows, including while
        // mDatas is null.
        listView.setEmptyView(view.findViewById(R.id.device_list_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mDatas directly, since getItemId returns the position.
                startDevicePage(position);
            }
        });
        view.findViewById(R.id.device_list_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PromptActivity1_2 passes 555 back, and the base then opens the scanner.
                startActivityForResult(new Intent(oThis, PromptActivity1_2.class), REQUEST_CONFIRM);
            }
        });
        // Only DeviceListActivity needs a way back; in the main screen this is a tab.
        if (oThis instanceof DeviceListActivity) {
            View back = view.findViewById(R.id.device_list_back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    oThis.finish();
                }
            });
        }
        // Must follow the findViewById above, because initAdapter sets the adapter on listView.
        initAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mDatas is reloaded before the redraw so the rows match the stored list.
        loadData();
        notifyDataSetChanged();
        // While a connection is being made, its own discovery decides the online state.
        if (!isConnectionWifi) {
            isDeviceOnline();
        }
        // The camera page keeps running minimized behind this list; when it has lost its camera
        // ("LostConn") or asks for a discovery, the list looks for the cameras again.
        if (app.getXwebView() != null) {
            // Each resume creates a new listener and stores it in minListener before handing it
            // over.
            app.getXwebView().setOnWebVieMinListener(minListener = new XwebView.OnWebViewMinListener() {
                @Override
                public void onDiscovery() {
                    // A discovery takes the same path as a notify; the argument is ignored.
                    onNotify("Discovery");
                }

                @Override
                public void onNotify(String arg) {
                    // isDeviceOnline always runs through runOnUiThread, whichever thread the event
                    // arrived on.
                    oThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isDeviceOnline();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page outlives this list (DeviceListActivity closes before it): take the listener off.
        if (app.getXwebView() != null && app.getXwebView().getOnWebVieMinListener() == minListener) {
            app.getXwebView().setOnWebVieMinListener(null);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The adapter is null until onCreateView has run, so a call before that does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initAdapter() {
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
    }

    class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null mDatas counts as no rows, so getItem and getView are never asked for one.
            return mDatas == null ? 0 : mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled: a convertView is reused, and both texts are set again on
                // every call.
                convertView = LayoutInflater.from(oThis).inflate(R.layout.item_device_pager, parent, false);
            }
            DeviceBean deviceBean = mDatas.get(position);
            ((TextView) convertView.findViewById(R.id.device_item_ssid)).setText(deviceBean.getWifiSsid());
            ((TextView) convertView.findViewById(R.id.device_item_state)).setText(
                    deviceBean.isOnline() ? R.string.device_list_online : R.string.device_list_offline);
            return convertView;
        }
    }
}
