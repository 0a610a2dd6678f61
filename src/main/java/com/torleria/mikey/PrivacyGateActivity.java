package com.torleria.mikey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shown until the user agrees: stores the agreement, then opens MainActivity with the intent this
 * gate received, so shared content survives the detour.
 */
public final class PrivacyGateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_gate);
        findViewById(R.id.privacy_gate_agree).setOnClickListener(view -> {
            getSharedPreferences("mikey_privacy_gate", MODE_PRIVATE).edit()
                .putBoolean("privacy_gate_agreed_v1", true)
                .apply();
            startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
            finish();
        });
    }
}
