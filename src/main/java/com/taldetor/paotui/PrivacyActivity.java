/*
 * Shows the privacy policy or the user agreement, picked by the "agreementType" extra, using the
 * HTML that LoginActivity's getAgreement stored in AgreementDetails. The text is rendered into a
 * TextView through RichText, and the toolbar's up arrow closes the screen.
 */
package com.taldetor.paotui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import com.taldetor.utils.AgreementDetails;
import com.zzhoujay.richtext.RichText;

import java.util.Objects;

public class PrivacyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        Intent intent = getIntent();
        String agreementType = intent.getStringExtra("agreementType");

        // Reads whatever text the earlier request stored for this type.
        String detail = AgreementDetails.getDetail(agreementType);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setActionBar(toolBar);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Any type other than "agreement", a missing extra included, gets the privacy title.
        if (Objects.equals(agreementType, "agreement")){
            actionBar.setTitle("用户协议");
        }else {
            actionBar.setTitle("隐私条款");
        }

        setAgreementContent(detail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setAgreementContent(String text){
        RichText.initCacheDir(this);
        TextView mTextView = findViewById(R.id.agreementContent);
        RichText.fromHtml(text)
                .bind(this)
                .showBorder(false)
                .size(Integer.MAX_VALUE, Integer.MIN_VALUE)
                .into(mTextView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the RichText state that setAgreementContent bound to this activity.
        RichText.clear(this);
    }
}
