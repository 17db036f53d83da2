/*
 * Runs a two-step password reset: the phone and a verification code first go to the code-login
 * endpoint, and a success switches the same screen to new-password fields, whose submission goes
 * to the edit-password endpoint and then to a success block. The showReset and resetSuc flags hold
 * the current step, changePage shows the matching blocks, and onBtnClick advances at most one step
 * per tap. Text watchers keep trimmed copies of the fields and restyle the confirm and code
 * buttons, and the phone can arrive prefilled from LoginActivity.
 */
package com.taldetor.paotui;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.alibaba.fastjson2.JSON;
import com.taldetor.utils.OkHttpUtils;
import com.taldetor.utils.ToolsUtil;

import java.util.Map;
import java.util.Objects;

public class PwdActivity extends BaseActivity {

    private LinearLayout resetBlock;
    private TextView resetTitle;
    private View resetVerifyBlock;
    private View resetPwdBlock;
    private View resetSucBlock;
    private EditText mobileEdit;
    private TextView getVerifyBtn;
    private TextView confirmBtn;

    private String mobile = "";
    private String pwd = "";
    private String rePwd = "";
    private String verifyCode = "";

    /**
     * Starts true; the prefill check in init and the phone watcher clear it only for a non-empty
     * number that passes ToolsUtil.checkPhoneNum.
     */
    private Boolean disableGetVerifyCode = true;

    /**
     * showReset false is step 1 (phone and code) and true is step 2 (new password); resetSuc true
     * means finished. The code only ever sets these flags to true.
     */
    private Boolean showReset = false;
    private Boolean resetSuc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setActionBar(toolBar);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        // The extra set by LoginActivity.forgetPwd: the phone typed there, possibly empty.
        mobile = getIntent().getStringExtra("mobile");


        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init(){
        resetBlock = findViewById(R.id.resetBlock);
        resetTitle = findViewById(R.id.resetTitle);
        resetVerifyBlock = findViewById(R.id.resetVerifyBlock);
        mobileEdit = findViewById(R.id.mobileEdit);
        EditText verifyEdit = findViewById(R.id.verifyEdit);
        getVerifyBtn = findViewById(R.id.getVerifyBtn);
        resetPwdBlock = findViewById(R.id.resetPwdBlock);
        EditText pwdEdit = findViewById(R.id.pwdEdit);
        EditText rePwdEdit = findViewById(R.id.rePwdEdit);
        confirmBtn = findViewById(R.id.confirmBtn);
        resetSucBlock = findViewById(R.id.resetSucBlock);

        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        rePwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // changePage runs before the watchers are attached, so its setText of the phone does not
        // fire the phone watcher; the check below styles the code button instead.
        changePage();

        // A prefilled number takes the same rule as the field's watcher: non-empty and valid.
        if (!Objects.equals(mobile, "") && ToolsUtil.checkPhoneNum(mobile)){
            disableGetVerifyCode = false;
            getVerifyBtn.setTextAppearance(this, R.style.getVerifyCodeInter);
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
                mobile = editable.toString().trim();

                if (!mobile.equals("") && ToolsUtil.checkPhoneNum(mobile)){
                    disableGetVerifyCode = false;
                    getVerifyBtn.setTextAppearance(PwdActivity.this, R.style.getVerifyCodeInter);
                }else {
                    disableGetVerifyCode = true;
                    getVerifyBtn.setTextAppearance(PwdActivity.this, R.style.getVerifyCode);
                }

                // In step 1 the confirm button needs the phone and the code, so the phone and code
                // watchers pass that pair.
                changeBtnStatus(mobile, verifyCode);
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
                pwd = editable.toString().trim();

                // In step 2 it needs both password fields, so these two watchers pass pwd and
                // rePwd.
                changeBtnStatus(pwd, rePwd);
            }
        });

        rePwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                rePwd = editable.toString().trim();

                changeBtnStatus(pwd, rePwd);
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
                changeBtnStatus(mobile, verifyCode);
            }
        });
    }

    /**
     * resetSuc wins over showReset, so once finished only the success block shows. Redrawing step
     * 1 after a failed verification writes mobile into the phone field again, which now fires the
     * watcher and reapplies its trim and button rules.
     */
    private void changePage(){
        if (!resetSuc){
            resetBlock.setVisibility(View.VISIBLE);
            resetSucBlock.setVisibility(View.GONE);

            if (!showReset){
                resetTitle.setText("用手机找回密码");
                resetVerifyBlock.setVisibility(View.VISIBLE);
                resetPwdBlock.setVisibility(View.GONE);

                mobileEdit.setText(mobile);
            }else {
                resetTitle.setText("重置密码");
                resetVerifyBlock.setVisibility(View.GONE);
                resetPwdBlock.setVisibility(View.VISIBLE);
            }
        }else {
            resetSucBlock.setVisibility(View.VISIBLE);
            resetBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both steps: any empty value gives the disabled background. It only styles the
     * button and does not stop onBtnClick.
     */
    private void changeBtnStatus(String value1, String value2){
        if (Objects.equals(value1, "") || Objects.equals(value2, "")){
            confirmBtn.setBackground(getResources().getDrawable(R.drawable.login_btn_disable_bg));
        }else {
            confirmBtn.setBackground(getResources().getDrawable(R.drawable.login_btn_bg));
        }
    }

    public void getVerify(View view) {
        if (disableGetVerifyCode){
            return;
        }

        ToolsUtil.getVerifyCode(this, mobile, getVerifyBtn);
    }

    /**
     * Step 2 sends pass and new_pass from the two fields together with the step-1 code and phone;
     * step 1 sends the phone and code with an empty pass, the same request LoginActivity uses for
     * code login.
     */
    public void onBtnClick(View view) {
        OkHttpUtils okHttpUtils = OkHttpUtils.builder(this).customBaseUrl(false);
        String requestUrl;

        if (showReset){
            okHttpUtils.addParam("pass", pwd);
            okHttpUtils.addParam("new_pass", rePwd);
            okHttpUtils.addParam("type", "1");
            okHttpUtils.addParam("code", verifyCode);
            okHttpUtils.addParam("phone", mobile);

            requestUrl = "/addons/sd_135K/core/api.php?s=user/edit_pass";
        }else{
            okHttpUtils.addParam("pass", "");
            okHttpUtils.addParam("code", verifyCode);
            okHttpUtils.addParam("phone", mobile);

            requestUrl = "/addons/sd_135K/core/api.php?s=user/app_login";
        }

        String response = okHttpUtils.url(requestUrl).get().async();
        Map<String, Object> responseMap = JSON.parseObject(response);

        Integer code = (Integer) responseMap.get("code");
        String msg = (String) responseMap.get("msg");

        // The server's msg is shown for every outcome, before the step changes.
        toast.setText(msg);
        toast.show();

        // This step-2 test reads showReset before the step-1 branch below can set it, so one
        // successful step-1 tap only reaches the password form; swapping the two checks would mark
        // the reset finished at once.
        if (showReset && code != null && code == 1){
            resetSuc = true;
        }

        if (!showReset && code != null && code == 1){
            showReset = true;
        }

        // A failed response leaves both flags unchanged, so the current step is redrawn.
        changePage();
    }

    /**
     * Closes this screen and returns to the activity that opened it.
     */
    public void toLogin(View view) {
        finish();
    }
}
