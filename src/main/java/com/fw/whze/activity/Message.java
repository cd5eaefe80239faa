/*
 * Shows warning messages fetched page by page from the web service and lets a long press delete
 * one after confirmation. loadWarnList posts a page request with request id 0, and onResult parses
 * the reply into WarnMessage objects appended to items, which the adapter renders. A confirmed
 * delete posts with request id 1, and onResult then removes the matching row. The scroll listener
 * and onResult share pageNo, pageCount, loading and lastVisibleEnd to decide when the next page is
 * due. The Back key asks before stopping the Alert service and ending the process.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.WarnMessage;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.WebServiceClient;
import com.fw.whze.R;
import com.fw.whze.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: Message
 * @Package com.fw.whze.activity
 */
public class Message extends Activity implements WebServiceClient.ResultListener {

    private ListView listView;
    private WarnListAdapter adapter;//消息列表适配器
    /**
     * Rows shared by the adapter, which reads them by position, and onResult, which appends pages
     * and removes deleted rows; each change here needs a notifyDataSetChanged before the list
     * shows it.
     */
    private List<WarnMessage> items;//消息对象

    /**
     * 1-based number of the page to request; reset to 1 by refresh and raised by one when the list
     * is scrolled to its end.
     */
    private int pageNo = 1;//页数
    /**
     * Set from each page reply's resSize; it stays 0 until the first reply arrives, so no further
     * page can load before then.
     */
    private int pageCount;//表示所有页数
    private int selectedPosition = -1;
    /**
     * Id of the message whose delete request was last posted, read back in onResult to find the
     * row.
     */
    private int deletingId;
    /**
     * True from each page request until its reply, so stopping at the end again does not request
     * the same page twice.
     */
    private boolean loading = false;
    /**
     * One past the last visible row, updated on every scroll; it equals the row count when the
     * last row is on screen.
     */
    private int lastVisibleEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);

        // Created before the adapter is attached, because setAdapter makes the list call getCount,
        // which reads items.
        items = new LinkedList<WarnMessage>();//实例化消息对象集合
        listView = (ListView) findViewById(R.id.listView);
        adapter = new WarnListAdapter(this);
        listView.setAdapter(adapter);
        // A hint of 0 (transparent) lets the row background show while scrolling.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 滚动到底部时加载下一页
                    if (lastVisibleEnd == adapter.getCount() && pageNo < pageCount && !loading) {
                        pageNo += 1;
                        loadWarnList();
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleEnd = firstVisibleItem + visibleItemCount;
            }
        });

        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are cleared and shown empty before the request, and pageNo goes back to 1,
                // so the reply starts a fresh list instead of extending the old one.
                items.clear();
                adapter.notifyDataSetChanged();
                pageNo = 1;
                loadWarnList();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field for the confirm handler; the delete reply looks the row up again
                // by its id.
                selectedPosition = position;
                // The dialog only asks; the delete is posted from the confirm button set below.
                AlertDialog.Builder builder = new AlertDialog.Builder(Message.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dlg = builder.create();

                dlg.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request id 1 marks a delete so onResult removes a row instead of parsing
                        // a page; an account sign-in sends the user id, a plate sign-in the
                        // device id.
                        WebServiceClient client = new WebServiceClient(Message.this, 1, true, "ClearExceptionMessageByID");
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        if (AppSettings.getInstance(Message.this).getLoginType() == 0) {
                            params.put("ID", AppSettings.getInstance(Message.this).getUserId());
                        } else {
                            params.put("ID", AppSettings.getInstance(Message.this).getDeviceId());
                        }
                        params.put("TypeID", AppSettings.getInstance(Message.this).getLoginType());
                        // The row is read at confirm time from the position saved on the long
                        // press.
                        deletingId = items.get(selectedPosition).id;
                        params.put("ExceptionID", deletingId);
                        client.addListener(Message.this);
                        client.post(params);
                        dialog.dismiss();
                    }
                });

                dlg.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dlg.show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        // First page load; later pages come only from the scroll listener or the refresh button.
        loadWarnList();
    }

    //消息列表适配器
    private class WarnListAdapter extends BaseAdapter {

        //上下文对象
        private Context context;

        public WarnListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the message; the long-press handler reads items by
            // position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only a null convertView inflates a new row. Text and colours are set on every call
            // because a reused row still shows the previous message.
            RelativeLayout layout = (RelativeLayout) convertView;
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
            }
            TextView textViewName = (TextView) layout.findViewById(R.id.list_item_textView_Name);
            textViewName.setText(items.get(position).name);
            // Read messages are grey (0x606060) and unread ones black; the same rule is repeated
            // for all three text fields.
            if (items.get(position).read) {
                textViewName.setTextColor(Color.rgb(0x60, 0x60, 0x60));
            } else {
                textViewName.setTextColor(Color.rgb(0x00, 0x00, 0x00));
            }
            TextView textViewStatus = (TextView) layout.findViewById(R.id.list_item_textView_Status);
            textViewStatus.setText(items.get(position).warn);
            if (items.get(position).read) {
                textViewStatus.setTextColor(Color.rgb(0x60, 0x60, 0x60));
            } else {
                textViewStatus.setTextColor(Color.rgb(0x00, 0x00, 0x00));
            }
            TextView textViewSendTime = (TextView) layout.findViewById(R.id.list_item_textView_SendTime);
            textViewSendTime.setText(items.get(position).createDate);
            if (items.get(position).read) {
                textViewSendTime.setTextColor(Color.rgb(0x60, 0x60, 0x60));
            } else {
                textViewSendTime.setTextColor(Color.rgb(0x00, 0x00, 0x00));
            }
            return layout;
        }
    }

    //获取消息列表数据
    private void loadWarnList() {
        // Set before posting and cleared in onResult when the request id 0 reply arrives.
        loading = true;
        // Request id 0 marks a page load for onResult.
        WebServiceClient client = new WebServiceClient(this, 0, true, "GetWarnList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ID", AppSettings.getInstance(this).getUserId());
        params.put("PageNo", pageNo);
        // Page size 30; onResult divides resSize by the same 30 to get pageCount.
        params.put("PageCount", 30);
        // Unlike delete, this always sends the user id with TypeID 0, whatever the login type.
        params.put("TypeID", 0);
        params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        // Two-letter language code of the current locale, for example en.
        params.put("Language", getResources().getConfiguration().locale.getLanguage());
        client.addListener(this);
        client.post(params);
    }

    @Override
    public void onResult(String methodName, int requestId, String result) {
        if (requestId == 0) {
            // Cleared for every page reply, including failures, so scrolling can retry.
            loading = false;
            try {
                JSONObject obj = new JSONObject(result);
                int state = obj.getInt("state");
                if (state == 0) {
                    JSONArray data = obj.getJSONArray("arr");
                    // Rounds up: resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0 gives 0,
                    // which stops any further page load.
                    pageCount = (obj.getInt("resSize") + 29) / 30;
                    for (int i = 0, len = data.length(); i < len; i++) {
                        JSONObject warn = data.getJSONObject(i);
                        WarnMessage item = new WarnMessage();
                        item.id = warn.getInt("id");
                        item.createDate = warn.getString("createDate");
                        item.deviceDate = warn.getString("deviceDate");
                        item.name = warn.getString("name");
                        item.warn = warn.getString("warn");
                        // Appended, so each later page extends the list below the earlier ones.
                        items.add(item);
                    }
                    adapter.notifyDataSetChanged();
                } else if (state == 2002) {
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only logged; the list keeps its rows and loading is already
                // cleared.
                e.printStackTrace();
            }
        } else {
            // Any reply other than id 0 is a delete; the row goes only when the server answers 1,
            // found by the id that was sent.
            if ("1".equals(result)) {
                for (WarnMessage item : items) {
                    if (item.id == deletingId) {
                        items.remove(item);
                        // Leaving the loop right after remove stops the for-each from going on
                        // over a list just changed, which would throw
                        // ConcurrentModificationException. If no row has the id, nothing is
                        // removed.
                        break;
                    }
                }
            } else {
                Toast.makeText(this, R.string.deleteFailed, 3000).show();
            }
            // Reset on both outcomes, and the list is redrawn either way.
            selectedPosition = -1;
            adapter.notifyDataSetChanged();
        }

    }

    //监听返回按钮，显示是否退出对话框
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 shows the dialog only once while Back is held down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }
        // Back is always consumed, so it never closes this screen directly; other keys go on to the
        // default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    //是否确定退出dialog
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stops the Alert service before the process ends.
                Intent intent = new Intent(Message.this, Alert.class);
                stopService(intent);
                // Ends this app's whole process, not just this screen.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
