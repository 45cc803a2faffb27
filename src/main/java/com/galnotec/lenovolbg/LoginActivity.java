/*
 * Shows a login form that fills in saved credentials and tries a silent login when a token is
 * stored, or logs in from the typed fields when the button is pressed. Both paths run through
 * autoLogin, which checks connectivity and empty input, encrypts the password with a Blowfish key
 * derived from the username, and posts the form. sendPost's callback stores the returned login
 * data and replaces this screen with ManagerActivity. On first start the screen also asks once
 * whether to add a home-screen shortcut.
 */
package com.galnotec.lenovolbg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.galnotec.lenovolbg.cache.PrefManager;
import com.galnotec.lenovolbg.http.HttpUtils;
import com.galnotec.lenovolbg.http.IQueryCallback;
import com.galnotec.lenovolbg.util.BlowfishECB;
import com.galnotec.lenovolbg.util.EventEditText;
import com.galnotec.lenovolbg.util.LoginEntity;
import com.galnotec.lenovolbg.util.Preference;
import com.galnotec.lenovolbg.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Broadcast action that launchers listening for it handle by installing a shortcut;
     * addShortCut sends it.
     */
    private static final String CREATE_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

    private EventEditText mUserName;
    private EventEditText mPassWord;

    private TextView zipVersionTv;
    private ImageView loginAnim;
    private AnimationDrawable animDrawable;
    private Button mLogin;

    /**
     * Values of the latest login attempt, set by autoLogin and read later by buildECBPassword and
     * by the asynchronous callback, so a second attempt before the reply changes what the first
     * callback stores.
     */
    private String username;

    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_login);
        initUI();
        // Runs after initUI, so any silent login request has already been sent when the
        // first-start dialog appears.
        shortcut();
    }

    private void initUI() {
        PrefManager prefManager = new PrefManager(this, PrefManager.GIKOO_FLOW_PREFERENCE);
        // Falls back to 1f when nothing is stored, and apkVersion keeps "1.0" if the package
        // lookup fails, so the label then reads "V1.0-1.0".
        float zipVersion = prefManager.getPreference(PrefManager.ZIP_VERSION_KEY, 1f);

        String apkVersion = "1.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            apkVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mUserName = (EventEditText) findViewById(R.id.user_name);
        mPassWord = (EventEditText) findViewById(R.id.user_pwd);
        zipVersionTv = (TextView) findViewById(R.id.zip_version);
        loginAnim = (ImageView) findViewById(R.id.login_anim);
        // The cast requires the login_anim view's background to be an AnimationDrawable; it is
        // started in onWindowFocusChanged.
        animDrawable = (AnimationDrawable) loginAnim.getBackground();
        zipVersionTv.setText("V"+apkVersion+"-" + zipVersion);
        mUserName.setTypeface(Typeface.SANS_SERIF);
        mPassWord.setTypeface(Typeface.SANS_SERIF);

        mLogin = (Button) findViewById(R.id.login_btn);
        mLogin.setOnClickListener(this);
        // true makes autoLogin load saved credentials instead of reading the empty fields.
        autoLogin(true);
    }

    /**
     * 添加快捷方式
     */
    private void shortcut() {
        // The first-start flag is cleared right after the dialog is shown, not after the user
        // answers, so a dismissed dialog still counts and is not offered again.
        SharedPreferences setting = getSharedPreferences("silent.preferences",
                MODE_PRIVATE);
        boolean firstStart = setting.getBoolean("first_start", true);
        if (firstStart) {
            showAddDialog();
            setting.edit().putBoolean("first_start", false).commit();
        }
    }

    private void showAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.shortcut);
        builder.setTitle(R.string.alert_title1);
        builder.setNegativeButton(R.string.alert_no2,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.alert_yes2,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the positive button sends the shortcut broadcast.
                        addShortCut();
                    }
                });
        builder.create().show();
    }

    protected void addShortCut() {
        Intent shortcut = new Intent(CREATE_SHORTCUT_ACTION);
        // 快捷方式图标
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        // The shortcut targets the package's launcher entry, not this activity class directly.
        Intent intent = getPackageManager().getLaunchIntentForPackage(
                getPackageName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendBroadcast(shortcut);
    }

    /**
     * autoFlag true loads saved credentials into the fields and continues only if a saved token
     * exists; false takes the trimmed field text. Both then share the connectivity and empty
     * checks and the request.
     */
    private void autoLogin(boolean autoFlag){
        if(autoFlag){
            username = Preference.getUserInfo(this, "userName");
            password = Preference.getUserInfo(this, "password");
            mUserName.setText(username);
            mPassWord.setText(password);
        }else{
            username = mUserName.getText().toString().trim();
            password = mPassWord.getText().toString().trim();
        }
        //请求登录
        if(autoFlag){
            // A missing token ends the silent attempt without a toast, so a first launch simply
            // shows the form.
            String token = Preference.getUserInfo(this, "token");
            if(TextUtils.isEmpty(token)){
                return;
            }
        }
        // A -1 from Tools.getAPNType means no connection; this is checked before the empty-field
        // check, so offline users see only the not-connected toast.
        if(Tools.getAPNType(this)==-1){
            showToast(R.string.not_connect);
            return;
        }
        if(TextUtils.isEmpty(username)||TextUtils.isEmpty(password)){
            showToast(R.string.name_pwd_worn);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ApplicationGikoo.GENERAL_URL).append("user/login/");
        String url = sb.toString();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("email", username);
        // The server receives the Blowfish-encrypted form, not the typed password.
        paramMap.put("password", buildECBPassword());
        paramMap.put("domain", ApplicationGikoo.DOMAIN);
        paramMap.put("auth", "token");
        paramMap.put("platform", "mlp");
        Log.e("mzw", "登录传递数据："+url);
        sendPost(url, paramMap, autoFlag);
    }

    private void sendPost(String url, Map<String,?> paramMap, boolean autoFlag) {
        HttpUtils httpUtils=HttpUtils.getInstance();
       // A null object means failure: status code -101 shows login_fail1 and every other code
       // login_fail2. A non-null object is cast to LoginEntity, the class requested from
       // HttpUtils, and stored together with the field values rather than the encrypted password.
       httpUtils.post(this, url, paramMap, null, LoginEntity.class, new IQueryCallback() {
            @Override

            public void callback(String url, Object object, AjaxStatus status) {
                Log.e("tbp", "code=" + status.getCode() + "msg=" + status.getMessage());
                if(object==null){
                    switch(status.getCode()){
                        case -101:
                            showToast(R.string.login_fail1);
                            break;
                        default:
                            showToast(R.string.login_fail2);
                            break;
                    }
                }else{
                    LoginEntity mLoginInfo = (LoginEntity)object;
                    ApplicationGikoo.storeLoginParams(username, password, ApplicationGikoo.DOMAIN, mLoginInfo);
                    startActivity(new Intent(LoginActivity.this, ManagerActivity.class));
                    // Finishing removes the login screen, so pressing back in ManagerActivity does
                    // not return here.
                    LoginActivity.this.finish();
                }
            }
        });
    }

    private String buildECBPassword() {
        // The key is the username followed by a fixed suffix, so the same password encrypts
        // differently for each user, and changing the suffix changes every value sent.
        String keyString = username + "gikoo@2013";
        BlowfishECB crypt = new BlowfishECB(keyString);
        return crypt.encrypt(password);
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // login_btn is the only view registered with this listener.
        switch(id){
            case R.id.login_btn:
                autoLogin(false);
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Started here rather than in onCreate because a frame animation needs the window to be
        // attached before it can run.
        animDrawable.start();
    }

    @Override
    protected void onResume() {
        // The analytics agent tracks sessions from these paired onResume and onPause calls.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
        }
        super.onDestroy();
    }

}
