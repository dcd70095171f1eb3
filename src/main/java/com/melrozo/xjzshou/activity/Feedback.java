/*
 * Runs a feedback form that emails the user's name, address and description, plus device details
 * and the saved camera list, to a fixed support mailbox. Every text or focus change calls
 * check_input, which recolours the confirm button and sets input_ok. A tap on confirm works only
 * while input_ok is true. It sets isSending, re-checks so the button turns grey, and starts
 * SendTask. SendTask builds and sends the mail off the UI thread and reports through showResult.
 * showResult posts a dialog to the UI thread, clears isSending and re-checks, and closes the page
 * only when a successful send is confirmed.
 */
package com.melrozo.xjzshou.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.tools.APKVersionCodeUtils;
import com.valterix.tools.Mail;
import com.valterix.utils.ListDataSave;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.melrozo.xjzshou.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Feedback extends BaseActivity {
    private String fromAddress;
    private String password;
    private String mailServerHost;
    private String mailServerPort = "";
    private String toAddress;
    private boolean validate = true;
    private String userName;
    private String content2;
    private String subject;
    private String[] attachFileNames;

    private TextView chars_count;
    private EditText address;
    private EditText name;
    private EditText content;
    private View button_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        //键盘顶到输入控件
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //返回按钮
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //修改联系人名字
        name = (EditText) findViewById(R.id.name);
        // Every edit to the name re-runs check_input, so clearing the name disables submission at
        // once; the log line fires only for non-empty text.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()>0){
                    L.v("名字已经OK:"+s);
                }
                //检测是否允许提交
                check_input();
            }
        });
        //修改邮件地址
        address = (EditText) findViewById(R.id.address);
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The format error is hidden while typing and shown again only by the focus
                // listener below, so a half-typed address is never flagged mid-edit.
                findViewById(R.id.address_error).setVisibility(View.INVISIBLE);
                //检测是否允许提交
                check_input();
            }
        });

        address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!TextUtils.isEmpty(address.getText())){
                    if (Patterns.EMAIL_ADDRESS.matcher(address.getText()).matches()) {
                        findViewById(R.id.address_error).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.address_error).setVisibility(View.VISIBLE);
                    }
                }else{
                    findViewById(R.id.address_error).setVisibility(View.INVISIBLE);
                }
                //检测是否允许提交
                check_input();
            }
        });
        //修改文字内容
        chars_count = (TextView) findViewById(R.id.chars_count);
        content = (EditText) findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int temp = s.length();
                if(temp>0){
                    L.v("内容已经OK. 长度:"+temp+":"+s);
                }
                // The counter shows the current length against 3000, e.g. 12 characters display
                // "12/3000".
                chars_count.setText(""+temp+"/"+3000);
                //检测是否允许提交
                check_input();
            }
        });


        button_confirm = findViewById(R.id.button_confirm);
        //提交按钮
        button_confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // input_ok holds the result of the last check_input; setting isSending and
                // re-checking makes it false, so further taps do nothing until showResult clears
                // isSending.
                if(input_ok) {
                    //发送邮件
                    L.v("发送邮件");
                    isSending=true;
                    check_input();
                    new SendTask().execute();
                }
            }
        });
    }//结束onCreat

    /**
     * 检测输入是否合法,控制确定按钮颜色
     */
    boolean address_ok =false;
    /**
     * True only when check_input last found all fields valid and no send in progress; read by the
     * confirm button.
     */
    boolean input_ok =false;
    /**
     * Set before a send starts and cleared in showResult; while true check_input keeps submission
     * off regardless of the fields.
     */
    boolean isSending =false;
    /**
     * All four conditions must hold: a non-empty address matching Patterns.EMAIL_ADDRESS,
     * non-empty content and name, and no send in progress; otherwise the grey background is set
     * and input_ok is false.
     */
    private void check_input(){
        if(   !TextUtils.isEmpty(address.getText())
                && Patterns.EMAIL_ADDRESS.matcher(address.getText()).matches()
                && (content.length()>0)
                && (name.length()>0)
                && !isSending){
            button_confirm.setBackgroundResource(R.drawable.button_bg_blue);
            input_ok = true;
        }else{
            button_confirm.setBackgroundResource(R.drawable.button_feedback_bg);
            input_ok = false;
        }


    }


    AlertView alertView;
    /**
     * Called from SendTask's background thread, so all UI work is posted with runOnUiThread; on
     * success the fixed reply-time text replaces msg, on failure msg carries the reason shown to
     * the user.
     */
    public void showResult(final boolean successful,final String msg){

        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                alertView = new AlertView(getString(successful?R.string.SubmissionSuccessful:R.string.SubmissionFailed),
                        successful?getString(R.string.replyWithin24BusinessHours):
                        msg,
                        null,
                        new String[]{getString(R.string.confirm)},
                        null,
                        oThis,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // The dialog has a single confirm button, so position 0 is the only button
                        // click; successful sends close the page here.
                        if (position == 0) {
                            alertView.dismiss();
                            //如果提交成功则关闭本页面
                            if(successful){
                                finish();
                            }
                        }
                    }
                });
                alertView.show();
                alertView.setCancelable(false);
                // Clearing the flag and re-checking re-enables the button if the fields are still
                // valid, so a failed send can be retried.
                isSending=false;
                check_input();
            }
        });
    }


    AlertView alertViewError;
    /**
     * The dialog is built once on first call and the same instance is shown on later calls.
     */
    public void showDeviceError(){
        if(alertViewError==null){
            alertViewError = new AlertView(null,getString(R.string.Download_failed),
                    null, new String[]{getString(R.string.confirm)},
                    null, oThis, AlertView.Style.Alert,
                    new OnItemClickListener() {
                        public void onItemClick(Object o,int position){
                            if(position==0) {
                                alertViewError.dismiss();
                            }
                        }
                    });
        }
        alertViewError.show();
        alertViewError.setCancelable(true);
    }



    /**
     * Builds and sends the feedback mail on a background thread; the outcome reaches the user only
     * through showResult, not through the returned value.
     */
    class SendTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, giving immediate feedback for
            // the tap.
            Toast.makeText(getApplicationContext(),getString(R.string.Submitting)+"...",Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            //发送邮件
            Mail androidEmail = new Mail("sender@mail.example","YOUR_MAIL_PASSWORD");
            androidEmail.setTo(new String[]{"support@mail.example"});
            androidEmail.setFrom("sender@mail.example");
            // The subject joins the typed name, the typed address in "< >" and the phone's brand
            // and model, so each message identifies sender and device at a glance.
            androidEmail.setSubject("From \""+name.getText()+"< "+address.getText()+" >\" "+Build.BRAND+","+Build.MODEL);
            // Fills mDatas from the stored camera list before the loop below reads it.
            loadData();
            String device ="";
            // Each camera becomes "(ssid:version)" joined by commas, e.g. two cameras give
            // "(A:1.0),(B:2.1)"; an empty list leaves the Camera section blank.
            for (int i = 0; i < mDatas.size(); i++) {
                if(device!="")device+=",";
                device+="("+mDatas.get(i).getWifiSsid()+":"+mDatas.get(i).getVersion()+")";
            }

            androidEmail.setBody("Name: "+name.getText()+"\nEmail: "+address.getText()+
                    "\n\nDescription:\n"+content.getText()+
                    "\n\n\nDevice:\n"+Build.BRAND+","+Build.MODEL+";Android"+Build.VERSION.RELEASE+
                    "\n\nAppVersion:\n"+ APKVersionCodeUtils.getVerName(oThis)+
                    "\n\nCamera:\n"+ device);

            try {
                // Each branch and each caught exception ends in exactly one showResult call, so
                // isSending is always reset after a send attempt; exception text is passed as the
                // failure message.
                if (androidEmail.send()) {
                    System.out.println("Email was sent successfully.");
                    showResult(true,"");
                } else {
                    System.out.println("Email was not sent.");
                    showResult(false,"Email was not sent!");
                }
            } catch (AddressException e) {
                L.v("AddressException:"+e);
                showResult(false,""+e);
            } catch (MessagingException e) {
                L.v("MessagingException:"+e);
                showResult(false,""+e);
            } catch (Exception e) {
                Log.e("MailApp", "Could not send email", e);
                showResult(false,""+e);
            }
            // The result string is not read by onPostExecute.
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }



        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }



    //JavaMail API  发送邮箱
    public void sendTextMail() {
        // Builds a plain-text message on the default session with empty properties and sends it
        // via Transport; failures are only logged, not reported to the user.
        Properties props = new Properties();
        Session mailSession = Session.getDefaultInstance(props, null);
        try {
            Message message = new MimeMessage( mailSession );
            message.setFrom( new InternetAddress("admin@example.com") );
            message.addRecipient( Message.RecipientType.TO,new InternetAddress("user@example.com") );
            message.setSubject( "Your Example.com account has been activated" );
            message.setText( "..." );
            Transport.send(message);
        } catch (AddressException e) {
            L.v("AddressException");
        } catch (MessagingException e) {
            L.v("MessagingException");
        }
    }

    protected ListDataSave listDataSave;
    /**
     * Camera list filled by loadData and read by SendTask when building the mail body.
     */
    protected ArrayList<DeviceBean> mDatas;
    //读取保存的相机列表
    public void loadData() {
        // Reads the same "cameraList" store and "javaBean" key that IndexActivity logs at
        // start-up.
        listDataSave = new ListDataSave(this.getBaseContext(),"cameraList");
        Log.v("initData", "key=————————"+listDataSave.getDataList("javaBean").size());
        ArrayList<DeviceBean> list = (ArrayList<DeviceBean>) listDataSave.getObjectList("javaBean", DeviceBean.class);
        // The list is cleared and refilled rather than replaced, so the same ArrayList object is
        // kept across calls.
        if (mDatas == null) {
            mDatas = new ArrayList<DeviceBean>();
        }
        else mDatas.clear();
        mDatas.addAll(list);
    }


}//结束Feedback
