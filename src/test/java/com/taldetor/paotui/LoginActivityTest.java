/*
 * Robolectric tests that drive the login, agreement, privacy and password-reset screens against
 * StubServer, started before each test. The helpers build on each other: launch creates and
 * resumes a LoginActivity, launchAgreed also taps the agreement dialog's positive button, login
 * fills phone and password on a fresh screen and returns the next started intent, and requestCode
 * taps the code button and runs the countdown on the paused main looper. Stored answers persist in
 * ACache across launches within a test and ShadowDialog counts every dialog shown so far, so
 * several assertions depend on the order of earlier steps.
 */
package com.taldetor.paotui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldetor.stub.StubServer;
import com.taldetor.utils.ACache;
import com.taldetor.utils.AgreementDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        StubServer.start();
    }

    private static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Launches the login screen and accepts the agreement dialog. */
    private static LoginActivity launchAgreed() {
        LoginActivity activity = launch();
        // On a first launch the agreement dialog is the latest dialog; accepting it stores the
        // answer, so later launches in the same test show no new dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        return activity;
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A null result means login started no activity; each call launches a new screen, so earlier
     * input does not carry over.
     */
    private static Intent login(String phone, String pass) {
        LoginActivity activity = launchAgreed();
        type(activity, R.id.mobileEdit, phone);
        type(activity, R.id.pwdEdit, pass);
        activity.findViewById(R.id.loginBtn).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps 获取验证码 and runs the 60 s countdown out; returns the code the stub's SMS gateway got. */
    private static String requestCode(TextView button, String phone) {
        button.performClick();
        // The label reads 60s or 59s right after the tap, so the pattern accepts both.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.getText().toString().matches("(60|59)s"));
        // Advancing the looper clock by 61 s runs the whole 60-second countdown, after which the
        // button shows its initial label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取短信验证码", button.getText().toString());
        // The code is read from what the stub received for this phone, not from the UI.
        return StubServer.smsCode(phone);
    }

    @Test
    public void agreementDialogShownUntilAgreed() {
        // Four launches in order: the first shows the dialog and is refused, storing "disagree";
        // the second shows it again and is accepted; the third shows none; after agreeBtn stores
        // "disagree" again, the fourth shows a third dialog. getShownDialogs counts all of them,
        // giving 2, 2 and 3.
        LoginActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negative).performClick();
        assertEquals("disagree", ACache.get(activity).getAsString("agreementDialog"));

        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();

        activity = launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        activity.findViewById(R.id.agreeBtn).performClick();
        assertEquals("disagree", ACache.get(activity).getAsString("agreementDialog"));
        launch();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void passwordLogin() {
        StubServer.addRider("13800138001", "secret1");
        // A wrong password leaves the user on the login screen with a toast.
        Intent next = login("13800138001", "wrong");
        assertNull(next);
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        next = login("13800138001", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Success also caches loginData in the shared ACache file.
        assertNotNull(ACache.get(RuntimeEnvironment.getApplication()).getAsString("loginData"));
    }

    @Test
    public void localChecksStopLogin() {
        LoginActivity activity = launch();
        // Without accepting the agreement, tapping login shows the agreement dialog again instead
        // of checking input; dialog 2 is that one, accepted before the field checks.
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();

        // Checks run in order, phone present, phone format, then password, so each step sets only
        // what gets past the earlier checks; "12345678901" has 11 digits and is still rejected.
        type(activity, R.id.pwdEdit, "secret");
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.mobileEdit, "12345678901");
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.mobileEdit, "13800138000");
        // A password of spaces counts as missing.
        type(activity, R.id.pwdEdit, "  ");
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsCodeLogin() {
        StubServer.addRider("13800138002", "secret2");
        LoginActivity activity = launchAgreed();
        // verifyLogin switches to code login and shows verifyBlock with the code field.
        activity.findViewById(R.id.verifyLogin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verifyBlock).getVisibility());
        type(activity, R.id.mobileEdit, "13800138002");
        String code = requestCode(activity.findViewById(R.id.getVerifyBtn), "13800138002");
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.verifyEdit, code);
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showAndHidePassword() {
        LoginActivity activity = launchAgreed();
        EditText pwd = activity.findViewById(R.id.pwdEdit);
        View eye = activity.findViewById(R.id.hidePwd);
        // Heights are px from dp: at density 2.0 the visible-password eye is (int)(14 × 2.0) = 28
        // px and the hidden one 20 px.
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals((int) (14 * density), eye.getLayoutParams().height);
        assertEquals(R.drawable.show_pwd, shadowOf(eye.getBackground()).getCreatedFromResId());

        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals((int) (10 * density), eye.getLayoutParams().height);
    }

    @Test
    public void agreementTextsShown() throws InterruptedException {
        LoginActivity activity = launchAgreed();
        // Waits up to 100 × 50 ms = 5 s for the background fetch to store the privacy text, ending
        // early once it arrives.
        for (int i = 0; i < 100 && AgreementDetails.getDetail("privacy") == null; i++) {
            Thread.sleep(50);
        }
        // Called directly as the click handler, with a null View.
        activity.showPrivacy(null);
        // Robolectric only records started intents, so PrivacyActivity is built from the recorded
        // intent.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("隐私条款", privacy.getActionBar().getTitle());
        TextView content = privacy.findViewById(R.id.agreementContent);
        assertTrue(content.getText().toString().contains("隐私条款"));

        // The home item finishes the screen.
        privacy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void passwordReset() {
        StubServer.addRider("13800138003", "old");
        LoginActivity login = launchAgreed();
        type(login, R.id.mobileEdit, "13800138003");
        // forgetPwd passes the typed phone, which PwdActivity puts in its own mobileEdit.
        login.forgetPwd(null);
        PwdActivity activity = Robolectric.buildActivity(PwdActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("13800138003", ((EditText) activity.findViewById(R.id.mobileEdit)).getText().toString());

        String code = requestCode(activity.findViewById(R.id.getVerifyBtn), "13800138003");
        type(activity, R.id.verifyEdit, code);
        // With a valid code, confirm moves to the reset step, named by resetTitle.
        activity.findViewById(R.id.confirmBtn).performClick();
        assertEquals("重置密码", ((TextView) activity.findViewById(R.id.resetTitle)).getText().toString());

        type(activity, R.id.pwdEdit, "new1");
        type(activity, R.id.rePwdEdit, "new2");
        activity.findViewById(R.id.confirmBtn).performClick();
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.rePwdEdit, "new1");
        activity.findViewById(R.id.confirmBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resetSucBlock).getVisibility());
        // toLogin closes the reset screen.
        activity.toLogin(null);
        assertTrue(activity.isFinishing());

        // Fresh login screens show that the stub now accepts only the new password.
        assertNull(login("13800138003", "old"));
        assertNotNull(login("13800138003", "new1"));
    }

    @Test
    public void prefilledBadNumberSendsNoCode() {
        LoginActivity login = launchAgreed();
        type(login, R.id.mobileEdit, "138");
        login.forgetPwd(null);
        PwdActivity activity = Robolectric.buildActivity(PwdActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        TextView button = activity.findViewById(R.id.getVerifyBtn);
        // With the prefilled "138" the code button's text colour is 0xFFBDBDBD, and tapping it
        // shows no toast at all, not even an error.
        assertEquals(0xFFBDBDBD, button.getCurrentTextColor());
        button.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
