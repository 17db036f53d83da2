/*
 * Drives the login screen: a password tab and a verification-code tab share one phone field, and
 * text watchers copy each field's trimmed text into fields that decide the login button's look and
 * whether a code may be requested. onCreate wires the views through init, prefetches the privacy
 * and user-agreement texts into AgreementDetails for PrivacyActivity, and restores the agreement
 * checkbox from the "agreementDialog" cache entry, showing the consent dialog unless that entry
 * reads "agree". Click handlers switch tabs, toggle password visibility and request a code, and
 * onLogin validates input, sends the login request and opens MainActivity on success.
 */
package com.taldetor.paotui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.taldetor.utils.AgreementDetails;
import com.taldetor.utils.CommonDialog;
import com.taldetor.utils.OkHttpUtils;
import com.taldetor.utils.ToolsUtil;

import java.util.Map;
import java.util.Objects;

import okhttp3.Call;

public class LoginActivity extends BaseActivity {

    private TextView pwdTab;
    private TextView verifyTab;
    private TextView getVerifyBtn;
    private View hidePwd;
    private View pwdBlock;
    private View verifyBlock;
    private View agreeBtn;
    private View loginBtn;
    private EditText pwdEdit;

    /**
     * True shows the password as plain text; initPwdLogin resets it to false on each switch to the
     * password tab.
     */
    private Boolean showPwd = false;
    /**
     * Captured in initPwdLogin and reused by onHidePwd, so initPwdLogin must run before the first
     * toggle; init guarantees this because loginWay starts at 1.
     */
    private ViewGroup.LayoutParams hidePwdParams;

    private Integer loginWay = 1; // 1:pwd  2:verify

    /**
     * Starts true and is cleared only while the code tab is active and the phone passes
     * ToolsUtil.checkPhoneNum; while true, getVerifyCode does nothing.
     */
    private Boolean disableGetVerifyCode = true;
    /**
     * Mirrors the agreement checkbox; while false, onLogin sends no request and shows the consent
     * dialog again.
     */
    private Boolean agreement = false;
    /**
     * Recomputed by changeLoginBtnStatus, which uses it to pick the login button's background.
     */
    private Boolean disableLogin = true;
    /**
     * These trimmed copies of the input fields are kept current by the watchers; they start empty
     * so the comparisons with "" hold before any typing.
     */
    private String mobile = "";
    private String password = "";
    private String verifyCode = "";

    private CommonDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        init();

        // Both texts are fetched asynchronously on every launch; PrivacyActivity shows whatever
        // has arrived by the time it opens.
        getAgreement("privacy");
        getAgreement("agreement");

        String agreementDialog = mCache.getAsString("agreementDialog");

        LogUtils.e(agreementDialog);


        // Objects.equals treats a missing (null) cache entry as not agreed, so a first launch
        // shows the dialog.
        if (!Objects.equals(agreementDialog, "agree")){
            agreeBtn.setBackground(getResources().getDrawable(R.drawable.unselect));
            agreement = false;
            showAgreementDialog();
        }else {
            agreeBtn.setBackground(getResources().getDrawable(R.drawable.selected));
            agreement = true;
        }
    }

    private void init(){
        pwdTab = findViewById(R.id.pwdLogin);
        verifyTab = findViewById(R.id.verifyLogin);

        hidePwd = findViewById(R.id.hidePwd);

        pwdBlock = findViewById(R.id.pwdBlock);
        verifyBlock = findViewById(R.id.verifyBlock);

        pwdEdit = findViewById(R.id.pwdEdit);
        getVerifyBtn = findViewById(R.id.getVerifyBtn);
        EditText mobileEdit = findViewById(R.id.mobileEdit);
        EditText verifyEdit = findViewById(R.id.verifyEdit);
        agreeBtn = findViewById(R.id.agreeBtn);
        loginBtn = findViewById(R.id.loginBtn);

        disableLogin = true;

        // On a fresh instance loginWay is still 1, so the password tab is the one set up, which
        // also captures hidePwdParams.
        if (loginWay == 1){
            initPwdLogin();
        }else {
            initVerifyLogin();
        }

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = editable.toString().trim();
                mobile = trim;

                // The code button unlocks only on the code tab; a valid number typed on the
                // password tab keeps disableGetVerifyCode true until initVerifyLogin checks the
                // number again.
                if (loginWay == 2 && !trim.equals("") && ToolsUtil.checkPhoneNum(trim)){
                    disableGetVerifyCode = false;
                    getVerifyBtn.setTextAppearance(LoginActivity.this, R.style.getVerifyCodeInter);
                }else {
                    disableGetVerifyCode = true;
                    getVerifyBtn.setTextAppearance(LoginActivity.this, R.style.getVerifyCode);
                }

                // The phone is part of both tabs' login conditions, so every change refreshes the
                // login button.
                changeLoginBtnStatus();
            }
        });

        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                password = editable.toString().trim();
                changeLoginBtnStatus();
            }
        });

        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                verifyCode = editable.toString().trim();
                changeLoginBtnStatus();
            }
        });

    }

    /**
     * Builds a new CommonDialog on each call and keeps it in dialog so the callbacks can dismiss
     * it; either answer is written to the cache, so the next launch knows whether to ask again.
     */
    private void showAgreementDialog(){
        this.dialog = new CommonDialog(this);
        dialog.setShowPrivacy(true)
                .setPositive("同意")
                .setNegative("不同意")
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        agreement = true;
                        mCache.put("agreementDialog", "agree");
                        agreeBtn.setBackground(getResources().getDrawable(agreement ? R.drawable.selected : R.drawable.unselect));

                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                        agreement = false;
                        mCache.put("agreementDialog", "disagree");
                        agreeBtn.setBackground(getResources().getDrawable(agreement ? R.drawable.selected : R.drawable.unselect));

                    }
                }).show();
    }

    /**
     * The enabled look needs a non-empty phone plus the active tab's second field: the code on tab
     * 2, the password otherwise. Example: phone filled and password "" on tab 1 gives disableLogin
     * true and the disabled background.
     */
    private void changeLoginBtnStatus(){
        if (loginWay == 2){
            disableLogin = Objects.equals(mobile, "") || Objects.equals(verifyCode, "");
        }else {
            disableLogin = Objects.equals(mobile, "") || Objects.equals(password, "");
        }

        loginBtn.setBackground(getResources().getDrawable(disableLogin ? R.drawable.login_btn_disable_bg : R.drawable.login_btn_bg));
    }

    /**
     * Each switch to the password tab masks the password again and sets the eye icon to its hidden
     * drawable at 10dp; the icon grows to 14dp while the password is visible.
     */
    private void initPwdLogin(){
        loginWay = 1;
        showPwd = false;
        pwdTab.setTextAppearance(this, R.style.loginTabSelectedStyle);
        verifyTab.setTextAppearance(this, R.style.loginTabUnSelectStyle);
        pwdBlock.setVisibility(View.VISIBLE);
        verifyBlock.setVisibility(View.GONE);

        hidePwd.setBackground(getResources().getDrawable(!showPwd ? R.drawable.hide_pwd : R.drawable.show_pwd));
        pwdEdit.setTransformationMethod(!showPwd ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());

        hidePwdParams = hidePwd.getLayoutParams();
        // applyDimension converts dp to pixels using the screen density: at density 2.0, 10dp
        // becomes 20px.
        hidePwdParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, !showPwd ? 10 : 14, getResources().getDisplayMetrics());
        hidePwd.setLayoutParams(hidePwdParams);

        changeLoginBtnStatus();
    }

    private void initVerifyLogin(){
        loginWay = 2;
        pwdTab.setTextAppearance(this, R.style.loginTabUnSelectStyle);
        verifyTab.setTextAppearance(this, R.style.loginTabSelectedStyle);

        // The number may have been typed on the password tab, where the watcher keeps the code
        // button locked, so it is checked again here.
        if (!mobile.equals("") && ToolsUtil.checkPhoneNum(mobile)){
            disableGetVerifyCode = false;
            getVerifyBtn.setTextAppearance(LoginActivity.this, R.style.getVerifyCodeInter);
        }else {
            disableGetVerifyCode = true;
            getVerifyBtn.setTextAppearance(this, R.style.getVerifyCode);
        }

        pwdBlock.setVisibility(View.GONE);
        verifyBlock.setVisibility(View.VISIBLE);

        changeLoginBtnStatus();
    }

    /**
     * Flips visibility and applies the same icon, height and transformation choices as
     * initPwdLogin, reusing the layout params captured there.
     */
    public void onHidePwd(View view) {
        showPwd = !showPwd;
        hidePwd.setBackground(getResources().getDrawable(!showPwd ? R.drawable.hide_pwd : R.drawable.show_pwd));

        hidePwdParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, !showPwd ? 10 : 14, getResources().getDisplayMetrics());
        hidePwd.setLayoutParams(hidePwdParams);

        pwdEdit.setTransformationMethod(!showPwd ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());

    }



    public void loginWithPwd(View view) {

        initPwdLogin();
    }

    public void loginWithVerify(View view) {
        initVerifyLogin();
    }

    /**
     * Ignored until a valid phone is entered on the code tab; ToolsUtil.getVerifyCode receives
     * both the number and the button.
     */
    public void getVerifyCode(View view) {
        if (disableGetVerifyCode){
            return;
        }
        ToolsUtil.getVerifyCode(this, mobile, getVerifyBtn);
    }

    /**
     * Each tap stores the new state under the same cache key the consent dialog writes, so both
     * controls stay in agreement across launches.
     */
    public void agreementClick(View view) {
        agreement = !agreement;

        mCache.put("agreementDialog", agreement ? "agree" : "disagree");

        agreeBtn.setBackground(getResources().getDrawable(agreement ? R.drawable.selected : R.drawable.unselect));
    }

    public void showPrivacy(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("agreementType", "privacy");
        startActivity(intent);
    }

    public void showAgreement(View view) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("agreementType", "agreement");
        startActivity(intent);
    }

    /**
     * Only "agreement" maps to request type 4; any other value, here "privacy", uses type 2. On
     * code 1 the data's content string is stored in AgreementDetails under the matching key;
     * otherwise only the server's msg is logged, and the failure callback does nothing.
     */
    private void getAgreement(String agreementType){
        String type = "2";

        if (Objects.equals(agreementType, "agreement")){
            type = "4";
        }
        OkHttpUtils.builder(this)
                .customBaseUrl(false)
                .addParam("type", type)
                .url("/addons/sd_135K/core/api.php?s=article/details")
                .get().async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String responseBody) {
                        Map<String, Object> responseMap = JSON.parseObject(responseBody);

                        Integer code = (Integer) responseMap.get("code");
                        if (code != null && code == 1){
                            JSONObject responseData = (JSONObject) responseMap.get("data");
                            String content = responseData.getString("content");
                            LogUtils.i(content);

                            if (Objects.equals(agreementType, "agreement")){
                                AgreementDetails.setDetail("agreement", content);
                            }else {
                                AgreementDetails.setDetail("privacy", content);
                            }

                        }else {
                            String msg = (String) responseMap.get("msg");
                            LogUtils.i(msg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {

                    }
                });
    }

    /**
     * Checks run in order and later ones overwrite errorMsg, so only the last failing one is
     * shown: with an empty phone and an empty password on tab 1, the toast asks for the password.
     */
    public void onLogin(View view) {
        if (!agreement){
            showAgreementDialog();
            return;
        }
        String errorMsg = "";

        if (Objects.equals(mobile, "")){
            errorMsg = "请输入手机号";
        }else if (!ToolsUtil.checkPhoneNum(mobile)){
            errorMsg = "手机号格式错误";
        }

        if (loginWay == 1 && Objects.equals(password, "")){
            errorMsg = "请输入密码";
        }

        if (loginWay == 2 && Objects.equals(verifyCode, "")){
            errorMsg = "请输入验证码";
        }

        if (!errorMsg.equals("")){
            toast.setText(errorMsg);
            toast.show();
            return;
        }

        // Tab 1 sends the request to the password-login endpoint and tab 2 to the code-login
        // endpoint; both carry the phone.
        OkHttpUtils okHttpUtils = OkHttpUtils.builder(this).customBaseUrl(false)
                .addParam("phone", mobile)
                .url(loginWay == 1 ? "/addons/sd_135K/core/api.php?s=user/app_login_pass" : "/addons/sd_135K/core/api.php?s=user/app_login");

        // Code login uses the code-login endpoint and sends an empty pass next to the code.
        if (loginWay == 1){
            okHttpUtils.addParam("pass", password);
        }else {
            okHttpUtils.addParam("code", verifyCode);
            okHttpUtils.addParam("pass", "");
        }

        // The result comes back as a string and is parsed at once; code 1 means success, as in
        // getAgreement.
        String responseStr = okHttpUtils.get().async();

        Map<String, Object> responseMap = JSON.parseObject(responseStr);

        Integer responseCode = (Integer) responseMap.get("code");

        String msg = (String) responseMap.get("msg");

        // On success the data object is cached as JSON under "loginData" before MainActivity
        // starts and this screen finishes.
        if (responseCode != null && responseCode == 1){
            JSONObject responseData = (JSONObject) responseMap.get("data");
            mCache.put("loginData", JSON.toJSONString(responseData));

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        LogUtils.e(responseStr);
        // The server's msg is shown for both outcomes, success included.
        toast.setText(msg);
        toast.show();

    }

    /**
     * Passes the phone typed so far, which may be empty, so PwdActivity can prefill its field.
     */
    public void forgetPwd(View view) {
        Intent intent = new Intent(this, PwdActivity.class);
        intent.putExtra("mobile", mobile);

        startActivity(intent);
    }

}
