package com.lanbevio.triple;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.Disposable;

/**
 * The ad-free subscription: whether ads are shown, and a button that starts the purchase.
 */
public class SettingsActivity extends AppCompatActivity {
    Triple app;
    private TextView adsStateText;
    private Button disableAdsButton;
    private Disposable billingSubscription;

    private void showAdsState() {
        adsStateText.setText(Triple.adsEnabled ? R.string.settings_ads_on : R.string.settings_ads_off);
        disableAdsButton.setEnabled(Triple.adsEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Triple) getApplication();
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        adsStateText = findViewById(R.id.settings_ads_state);
        disableAdsButton = findViewById(R.id.settings_disable_ads);
        disableAdsButton.setOnClickListener(v -> app.billing.disableAds(this));
        // Billing reports a bought subscription as SUB_SKU, on which Triple (subscribed first)
        // has already cleared the flag through checkAdsEnabled; a failed flow comes as SKU_ERROR.
        billingSubscription = app.billing.getBillingSubject().subscribe(sku -> {
            if (sku.equals(Billing.SUB_SKU)) {
                showAdsState();
            } else if (sku.equals(Billing.SKU_ERROR)) {
                Toast.makeText(this, R.string.settings_purchase_error, Toast.LENGTH_SHORT).show();
            }
        });
        showAdsState();
    }

    @Override
    protected void onDestroy() {
        billingSubscription.dispose();
        super.onDestroy();
    }
}
